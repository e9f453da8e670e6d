package de.synetra.propwash.video.record;

/**
 * A recording's time axis: maps elapsed, pause-adjusted time to frame slots at a fixed fps.
 * {@link #take} carries a phase offset that is nudged toward mid-slot on every claimed slot, so
 * claimed slots stay close to true time.
 */
public final class FrameClock {

    /** Fraction of the rounding error corrected per claimed slot. */
    private static final double PHASE_GAIN = 0.1;

    private final int fps;
    private final long frameNanos;

    private long startNanos;
    private long pausedNanos;
    private long pauseStart = -1L;

    private long lastSlot = -1L;

    /** Bias, in nanoseconds, added before slot selection. Starts at half a frame. */
    private double phaseNanos;
    private boolean started;

    public FrameClock(int fps) {
        this.fps = Math.max(1, fps);
        // Integer division truncates: 30 fps gives 33,333,333 ns. An fps below 1 runs at 1.
        this.frameNanos = 1_000_000_000L / this.fps;
    }

    public void start(long nowNanos) {
        this.startNanos = nowNanos;
        this.pausedNanos = 0L;
        this.pauseStart = -1L;
        this.lastSlot = -1L;
        // Half a frame of phase makes slot selection round to the nearest slot rather than floor.
        this.phaseNanos = frameNanos * 0.5;
        this.started = true;
    }

    public boolean started() {
        return started;
    }

    public boolean paused() {
        return pauseStart >= 0L;
    }

    public void pause(long nowNanos) {
        // Ignored before start. A second pause keeps the first pause's start.
        if (started && pauseStart < 0L) {
            pauseStart = nowNanos;
        }
    }

    public void resume(long nowNanos) {
        if (pauseStart >= 0L) {
            // A resume timestamp earlier than the pause adds nothing instead of a negative span.
            pausedNanos += Math.max(0L, nowNanos - pauseStart);
            pauseStart = -1L;
        }
    }

    /** Recording time: frozen while paused, with paused spans left out. */
    public long elapsedNanos(long nowNanos) {
        if (!started) {
            return 0L;
        }
        // While paused, time freezes at the pause start.
        long effective = pauseStart >= 0L ? pauseStart : nowNanos;
        return Math.max(0L, effective - startNanos - pausedNanos);
    }

    /** The slot the given time belongs to — the same selection {@link #take} uses, without
     * claiming it. */
    public long slotAt(long nowNanos) {
        // At 30 fps with the starting phase, 40 ms elapsed gives (40 + 16.7) × 30 / 1000 ≈ 1.7,
        // which is slot 1.
        return (long) Math.floor((elapsedNanos(nowNanos) + phaseNanos) * fps / 1_000_000_000.0);
    }

    /** Whether a new slot is waiting. Never while paused. */
    public boolean due(long nowNanos) {
        return started && !paused() && slotAt(nowNanos) > lastSlot;
    }

    /** Claims the next slot if due, else {@code -1}, and adjusts the phase toward mid-slot. */
    public long take(long nowNanos) {
        double position = (elapsedNanos(nowNanos) + phaseNanos) * fps / 1_000_000_000.0;
        long slot = (long) Math.floor(position);
        // Slots not past the last claim return -1. After a time jump, the skipped slots are never
        // returned.
        if (slot <= lastSlot) {
            return -1L;
        }
        double fraction = position - slot;
        // A fraction of 0.9 lowers the phase by 0.04 of a frame, pulling later claims toward
        // mid-slot.
        phaseNanos += (0.5 - fraction) * frameNanos * PHASE_GAIN;
        // The phase stays between zero and one frame.
        phaseNanos = Math.max(0.0, Math.min(frameNanos, phaseNanos));
        lastSlot = slot;
        return slot;
    }

    public long lastSlot() {
        return lastSlot;
    }

    /** The slot after the recording's end: past the last claimed slot and no earlier than now. */
    public long endSlot(long nowNanos) {
        // Always past the last claimed slot, so an end right after a claim still leaves room for
        // that frame.
        return Math.max(lastSlot + 1, slotAt(nowNanos));
    }

    public int fps() {
        return fps;
    }
}
