package de.synetra.propwash.race;

/**
 * Pause accounting for a race clock.
 *
 * <p>Time read through {@link #now} has every paused interval subtracted, so it
 * stands still during a pause and, after a resume, continues exactly where it
 * stopped.
 */
public final class RaceClock {

    /** The value of {@link #pausedAt} while the clock is running. */
    private static final long RUNNING = Long.MIN_VALUE;

    /** Total time spent paused. */
    private long pausedTotal;

    /**
     * The moment pause began, or {@link #RUNNING} when running.
     *
     * <p>Zero is {@link System#nanoTime()}'s arbitrary origin, and this is a
     * valid nanoTime value, so zero cannot be the not-paused sentinel.
     */
    private long pausedAt = RUNNING;

    /**
     * @return the given real time with all paused time taken out,
     *         standing still while the clock is paused
     */
    public long now(long realNanos) {
        // A pause still running counts up to realNanos. max(0) keeps a realNanos earlier than the
        // pause start from pushing the clock ahead. For example, 2s already paused and a pause
        // from 10s, read at 13s, gives 13 - 5 = 8s.
        long paused = this.pausedTotal
                + (this.pausedAt == RUNNING ? 0L : Math.max(0L, realNanos - this.pausedAt));

        return realNanos - paused;
    }

    /**
     * Transitions into or out of the paused state.
     *
     * <p>Entering a pause while already paused keeps the original pause
     * timestamp; leaving one while running does nothing.
     */
    public void setPaused(boolean paused, long realNanos) {
        if (paused && this.pausedAt == RUNNING) {
            this.pausedAt = realNanos;
        } else if (!paused && this.pausedAt != RUNNING) {
            // The finished interval moves into the total, so now() stays continuous across the
            // resume.
            this.pausedTotal += Math.max(0L, realNanos - this.pausedAt);
            this.pausedAt = RUNNING;
        }
    }

    public boolean paused() {
        return this.pausedAt != RUNNING;
    }
}
