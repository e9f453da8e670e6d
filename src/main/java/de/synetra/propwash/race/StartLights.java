package de.synetra.propwash.race;

/**
 * The pure part of the start-of-race count: the lamp arithmetic for the start lights.
 *
 * <p>The lamp count is the countdown length in whole seconds, rounded up and bounded
 * by {@link #MIN_LAMPS} and {@link #MAX_LAMPS}.</p>
 */
public final class StartLights {

    /** The smallest count the board ever draws. */
    public static final int MIN_LAMPS = 3;

    /** The largest count the board ever draws. */
    public static final int MAX_LAMPS = 5;

    private StartLights() {
    }

    /**
     * How many lamps a start runs: the countdown's seconds, rounded up and clamped.
     */
    public static int lamps(final long totalNanos) {
        // Ceiling division. 2.1 s gives 3, and zero or negative gives 0, which the clamp raises to
        // 3.
        final long seconds = (Math.max(0L, totalNanos) + 1000000000L - 1) / 1000000000L;
        return Math.clamp(seconds, MIN_LAMPS, MAX_LAMPS);
    }

    /**
     * How many lamps are lit with {@code remainingNanos} on the clock: one at the start,
     * one more per elapsed second, all of them once the last second begins.
     */
    public static int lit(final long totalNanos, final long remainingNanos) {
        final int lamps = lamps(totalNanos);
        final long seconds = (Math.max(0L, remainingNanos) + 1000000000L - 1) / 1000000000L;
        // With 5 lamps: 5 s left lights 1 lamp, 1 s left lights 5, and 0 s gives 6, clamped to 5.
        // A 3 s total with 5 s left gives -1, clamped to 0.
        return Math.clamp(lamps - seconds + 1, 0, lamps);
    }
}
