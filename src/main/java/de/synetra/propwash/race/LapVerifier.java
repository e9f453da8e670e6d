package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Buffers recent forward crossings so laps can be checked independently of
 * {@link LapTracker}: a lap counts when every gate was crossed in order between
 * two gate-0 crossings.
 */
public final class LapVerifier {

    /** Oldest crossings are dropped beyond this many. */
    public static final int MAX_CROSSINGS = 4096;

    /** {@link #lastSequence} before anything was recorded. */
    public static final long NO_SEQUENCE = -1;

    /** One forward crossing; {@code sequence} increases with every recorded crossing. */
    public record Crossing(long sequence, int course, int gate, long nanos) {
    }

    /** A complete lap from one gate-0 crossing to the next. */
    public record VerifiedLap(long startNanos, long endNanos, long endSequence) {
        public long nanos() {
            // Raw end minus start; no penalty is included.
            return endNanos - startNanos;
        }
    }

    private final List<Crossing> crossings = new ArrayList<>();
    private long nextSequence;

    public void record(int course, int gate, long nanos) {
        // The sequence keeps counting across drops and prunes, so numbers never repeat and
        // lastSequence stays correct.
        crossings.add(new Crossing(nextSequence++, course, gate, nanos));
        if (crossings.size() > MAX_CROSSINGS) {
            // Drops the oldest entries, keeping at most MAX_CROSSINGS.
            crossings.subList(0, crossings.size() - MAX_CROSSINGS).clear();
        }
    }

    /** Drops crossings older than {@code olderThanNanos}. */
    public void prune(long olderThanNanos) {
        crossings.removeIf(crossing -> crossing.nanos() < olderThanNanos);
    }

    public int size() {
        return crossings.size();
    }

    /** Sequence of the newest crossing, {@link #NO_SEQUENCE} when nothing was recorded. */
    public long lastSequence() {
        // -1 before the first record, which equals NO_SEQUENCE.
        return nextSequence - 1;
    }

    /**
     * Finds the earliest complete lap whose end crossing sequence is greater than
     * {@code afterSequence}.
     *
     * <p>All crossings of the lap must lie at or after {@code notBeforeNanos};
     * the intermediate gates must have sequences greater than
     * {@code afterSequence}, while the start crossing may be the one at
     * {@code afterSequence} itself.
     */
    public @Nullable VerifiedLap find(int course, int gateCount, long afterSequence, long notBeforeNanos) {
        if (gateCount <= 0) {
            return null;
        }
        // Oldest end crossing first, so the earliest qualifying lap wins.
        for (int end = 0; end < crossings.size(); end++) {
            Crossing last = crossings.get(end);
            if (last.course() != course || last.gate() != 0 || last.sequence() <= afterSequence) {
                continue;
            }
            // walk back from the end crossing through gates n-1 down to 1
            int cursor = end;
            boolean complete = true;
            // With gateCount 1 this loop is skipped, and two gate-0 crossings form the lap.
            for (int gate = gateCount - 1; gate >= 1 && complete; gate--) {
                // Takes the newest matching crossing before the cursor; crossings of other gates
                // or courses in between are skipped.
                cursor = previous(course, gate, cursor, afterSequence, notBeforeNanos);
                complete = cursor >= 0;
            }
            int start = complete
                    ? previous(course, 0, cursor, afterSequence - 1, notBeforeNanos) : -1;
            if (start >= 0) {
                return new VerifiedLap(crossings.get(start).nanos(), last.nanos(), last.sequence());
            }
        }
        return null;
    }

    /**
     * The newest matching crossing before {@code before}, or -1 when the chain
     * runs off its earliest allowed point first.
     */
    private int previous(int course, int gate, int before, long afterSequence, long notBeforeNanos) {
        for (int i = before - 1; i >= 0; i--) {
            Crossing crossing = crossings.get(i);
            // Scanning backwards, the first crossing at or below the sequence bound, or earlier
            // than notBeforeNanos, ends the search.
            if (crossing.sequence() <= afterSequence || crossing.nanos() < notBeforeNanos) {
                return -1;
            }
            if (crossing.course() == course && crossing.gate() == gate) {
                return i;
            }
        }
        return -1;
    }
}
