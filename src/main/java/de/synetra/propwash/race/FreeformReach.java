package de.synetra.propwash.race;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared reach bookkeeping for freeform gates.
 *
 * <p>Callers that scan for gate geometry need to know how far away a placed freeform gate might poke
 * into reach, so the answer lives in one place and every callsite asks it.
 */
public final class FreeformReach {

    /** The starting reach before any freeform gate has widened it. */
    public static final double MIN_REACH = 2.0;

    /** The upper bound any reach is clamped to. */
    public static final double MAX_REACH = 97.0;

    /**
     * There is no atomic double, so the reach is stored as its raw long bits and compare-and-set
     * works on those bits.
     */
    private static final AtomicLong REACH = new AtomicLong(Double.doubleToLongBits(MIN_REACH));

    private FreeformReach() {}

    /** How far away a placed gate might poke any geometry into reach. */
    public static double reach() {
        return Double.longBitsToDouble(REACH.get());
    }

    /**
     * How far a single freeform region can poke geometry into reach from its own anchor.
     *
     * <p>Half the bounding-box diagonal, plus a one block margin.
     */
    public static double of(FreeformRegion region) {
        // A 3x4 region has half-diagonal 2.5, so its reach is 3.5.
        return region.halfDiagonal() + 1.0;
    }

    /**
     * Widen the reach so geometry centred up to {@code reach} blocks away gets scanned.
     *
     * <p>Monotonic: the reach only ever grows, up to {@link #MAX_REACH}.  Non-finite values are ignored.
     */
    public static void extend(double reach) {
        // Skipping NaN and infinities keeps the stored reach finite.
        if (!Double.isFinite(reach)) {
            return;
        }
        double wanted = Math.min(MAX_REACH, reach);
        long current;
        // Retry only while the stored reach is below the wanted value. If another thread raised it
        // to at least that, the loop ends without writing, so the reach never shrinks.
        do {
            current = REACH.get();
        } while (Double.longBitsToDouble(current) < wanted
                && !REACH.compareAndSet(current, Double.doubleToLongBits(wanted)));
    }
}
