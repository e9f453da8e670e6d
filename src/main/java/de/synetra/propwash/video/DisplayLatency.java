package de.synetra.propwash.video;

/**
 * Estimates the part of frame latency spent waiting to be shown: rendering,
 * presentation handoff, and display scanout. The estimate is subtracted from
 * the configured video latency so the display's own delay isn't counted twice.
 */
public final class DisplayLatency {

    /** Cap on one sample, so isolated pauses don't skew the estimate. */
    public static final long MAX_SAMPLE_NANOS = 50_000_000L;
    public static final double SMOOTHING_SECONDS = 1.0;
    public static final double DEFAULT_REFRESH_HZ = 60.0;
    /** Lowest accepted refresh rate; lower values fall back to the default. */
    public static final double MIN_REFRESH_HZ = 24.0;
    /** Upper clamp for malformed platform display queries. */
    public static final double MAX_REFRESH_HZ = 1000.0;

    /**
     * Sentinel for "no timestamp yet".
     */
    private static final long NONE = Long.MIN_VALUE;

    private long frameStartNanos = NONE;
    private long lastFrameNanos = NONE;
    private long lastPresentNanos = NONE;
    private long frameCompensationNanos;
    private double pipelineNanos;
    private boolean primed;
    private double refreshHz = DEFAULT_REFRESH_HZ;

    public void reset() {
        frameStartNanos = NONE;
        lastFrameNanos = NONE;
        lastPresentNanos = NONE;
        frameCompensationNanos = 0L;
        pipelineNanos = 0.0;
        primed = false;
        // The refresh rate is display state and survives a reset.
    }

    /** Start timing a rendered frame; repeated calls with the same time are
     *  ignored so the frame keeps its first compensation estimate. */
    public void frameStart(long nanos) {
        // Only an exact repeat of the previous start time is ignored; any other time starts a new
        // frame.
        if (nanos == lastFrameNanos) {
            return;
        }
        lastFrameNanos = nanos;
        frameStartNanos = nanos;
        // Capturing the compensation here keeps one frame's value fixed, even if a presentation
        // updates the estimate mid-frame.
        frameCompensationNanos = compensationNanos();
    }

    /** Compensation captured at the current frame's start. */
    public long frameCompensationNanos() {
        // Before the first frame start, the live estimate is returned.
        return lastFrameNanos == NONE ? compensationNanos() : frameCompensationNanos;
    }

    /**
     * Update the estimate from one completed presentation. The first
     * observation seeds the average directly; later ones are smoothed.
     */
    public void presented(long nanos) {
        long start = frameStartNanos;
        // A presentation with no pending start, or one earlier than the start, is dropped.
        // Clearing the start below means each start yields at most one sample.
        if (start == NONE || nanos < start) {
            return;
        }
        frameStartNanos = NONE;
        // An 80 ms stall counts as 50 ms.
        double sample = Math.min(nanos - start, MAX_SAMPLE_NANOS);
        if (!primed) {
            pipelineNanos = sample;
            primed = true;
        } else {
            double dt = lastPresentNanos == NONE
                    ? 0.0 : Math.max(0L, nanos - lastPresentNanos) * 1e-9;
            // At a 60 Hz cadence, alpha is about 0.0165. The 0.25 s cap limits alpha to about 0.22
            // after a long gap. A first smoothed sample with no previous presentation gets alpha
            // 0.
            double alpha = 1.0 - Math.exp(-Math.min(dt, 0.25) / SMOOTHING_SECONDS);
            pipelineNanos += (sample - pipelineNanos) * alpha;
        }
        lastPresentNanos = nanos;
    }

    /** Provide the current panel refresh rate. Invalid or too low inputs fall back
     *  to the default; huge ones are clamped to {@link #MAX_REFRESH_HZ}. */
    public void refreshHz(double hz) {
        // NaN, infinite and sub-24 Hz inputs all fall back to 60 Hz.
        refreshHz = Double.isFinite(hz) && hz >= MIN_REFRESH_HZ
                ? Math.min(hz, MAX_REFRESH_HZ) : DEFAULT_REFRESH_HZ;
    }

    public double refreshHz() {
        return refreshHz;
    }

    public boolean primed() {
        return primed;
    }

    /** Measured handoff from frame start to presentation, in nanoseconds. */
    public long pipelineNanos() {
        return primed ? Math.round(pipelineNanos) : 0L;
    }

    /** Half the refresh period: an event is mid-panel on average. */
    public long scanoutNanos() {
        // At 60 Hz this is 8,333,333 ns.
        return Math.round(0.5 * 1.0e9 / refreshHz);
    }

    /** Estimated delay between rendering a frame and the midpoint of panel scanout. */
    public long compensationNanos() {
        return pipelineNanos() + scanoutNanos();
    }

    /** Subtract the compensation from a video latency, never going below zero. */
    public long applied(long videoLatencyNanos) {
        return appliedLatency(videoLatencyNanos, frameCompensationNanos());
    }

    public static long appliedLatency(long videoLatencyNanos, long compensationNanos) {
        // A negative compensation counts as 0, and the result never goes below 0. For example, 30
        // ms of video latency with 12 ms of compensation applies 18 ms.
        return Math.max(0L, videoLatencyNanos - Math.max(0L, compensationNanos));
    }
}
