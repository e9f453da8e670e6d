package de.synetra.propwash.race;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Bounded record of observed assist reasons, coalesced into spans, so a finish can be judged over
 * its {@code [lapStart, finish]} window.
 *
 * <p>At most {@link #MAX_SPANS} spans are kept; a sample extends the last span while the reason
 * set is unchanged and the gap stays within {@link #JOIN_GAP_NANOS}. Consumed spans are
 * {@link #forgetBefore pruned}.
 */
public final class AssistTimeline {
    /** Hard span cap. */
    public static final int MAX_SPANS = 64;

    /** Gaps wider than this never join into one span and restart the observed window. */
    public static final long JOIN_GAP_NANOS = 1_000_000_000L;

    /** Unset-time sentinel. */
    public static final long NO_TIME = Long.MIN_VALUE;

    private record Span(long from, long to, AssistReasons reasons) {
    }

    private final java.util.ArrayDeque<Span> spans = new java.util.ArrayDeque<>();
    private long firstObserved = NO_TIME;
    private long lastObserved = NO_TIME;

    /** Records the reasons in force at {@code now}. Coalesces with the tail when possible. */
    public void observe(long now, AssistReasons reasons) {
        // A backwards clock or a long gap starts a fresh observed window at this sample.
        if (lastObserved == NO_TIME || now < lastObserved || now - lastObserved > JOIN_GAP_NANOS) {
            // The window restarts here; spans from before the gap stay until pruned or evicted.
            firstObserved = now;
        }
        lastObserved = now;
        // An empty sample still extends the observed window, so a clean stretch counts as coverage
        // but adds no span.
        if (reasons.none()) {
            return;
        }
        Span last = spans.peekLast();
        // Joining needs equal reason sets (mask and details) and a forward gap within
        // JOIN_GAP_NANOS.
        if (last != null && last.reasons().equals(reasons) && now >= last.to()
                && now - last.to() <= JOIN_GAP_NANOS) {
            // Spans are immutable records, so the tail is replaced with a longer copy.
            spans.pollLast();
            spans.addLast(new Span(last.from(), now, reasons));
        } else {
            spans.addLast(new Span(now, now, reasons));
            // The oldest spans go first; covers() can still report overlap after the early spans
            // have been evicted.
            while (spans.size() > MAX_SPANS) {
                spans.pollFirst();
            }
        }
    }

    /**
     * Whether the current observed window overlaps {@code [from, to]}.
     */
    public boolean covers(long from, long to) {
        // Overlap only: a window observed from 5 s to 8 s covers a lap from 0 s to 10 s.
        return firstObserved != NO_TIME && firstObserved <= to && lastObserved >= from;
    }

    /** Union of every recorded span overlapping {@code [from, to]}. */
    public AssistReasons between(long from, long to) {
        AssistReasons out = AssistReasons.NONE;
        for (Span span : spans) {
            // Both ends are inclusive, so a span touching {@code from} or {@code to} counts.
            if (span.to() >= from && span.from() <= to) {
                out = out.plus(span.reasons());
            }
        }
        return out;
    }

    /** Drops spans that end before {@code time}. */
    public void forgetBefore(long time) {
        java.util.Iterator<Span> it = spans.iterator();
        while (it.hasNext()) {
            // A span ending exactly at {@code time} is kept.
            if (it.next().to() < time) {
                it.remove();
            }
        }
    }

    /** The current span count. */
    public int spans() {
        return spans.size();
    }

    public void clear() {
        spans.clear();
        // Resetting the times as well means covers() is false until the next observe call.
        firstObserved = NO_TIME;
        lastObserved = NO_TIME;
    }
}
