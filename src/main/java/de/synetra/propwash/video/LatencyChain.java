package de.synetra.propwash.video;

import java.util.Locale;

/**
 * Per-frame latency budget, kept as count, sum, maximum and last value per part.
 *
 * <p>Negative inputs are clamped to zero. Two totals are kept: {@link Part#TOTAL} counts the
 * larger of sim-pending and applied-pose age and leaves out the video-system age, while
 * {@link Part#TOTAL_UNCOMPENSATED} adds the video-system age instead of the applied-pose age.
 */
public final class LatencyChain {
    /** The parts of the chain. */
    public enum Part {
        INPUT_AGE,
        SIM_PENDING,
        VIDEO_SYSTEM,
        VIDEO_APPLIED,
        PIPELINE,
        SCANOUT,
        /** Input + max(sim-pending, video-applied) + pipeline + scanout. */
        TOTAL,
        /** Input + sim-pending + video-system + pipeline + scanout. */
        TOTAL_UNCOMPENSATED
    }

    private static final Part[] PARTS = Part.values();

    /**
     * All four arrays are indexed by Part ordinal, so adding a Part resizes them.
     */
    private final long[] count = new long[PARTS.length];
    private final double[] sum = new double[PARTS.length];
    private final long[] max = new long[PARTS.length];
    private final long[] last = new long[PARTS.length];

    public void reset() {
        for (int i = 0; i < PARTS.length; i++) {
            count[i] = 0;
            sum[i] = 0;
            // Resetting max to 0 is enough because every recorded value is clamped to at least 0.
            max[i] = 0;
            last[i] = 0;
        }
    }

    /**
     * Records one frame into every part and both totals. Negative values count as 0.
     */
    public void frame(long inputAgeNanos,
                      long simPendingNanos,
                      long videoSystemNanos,
                      long videoAppliedNanos,
                      long pipelineNanos,
                      long scanoutNanos) {
        // The clamped locals feed both the per-part stats and the totals, so no total ever
        // includes a negative term.
        inputAgeNanos = Math.max(0L, inputAgeNanos);
        simPendingNanos = Math.max(0L, simPendingNanos);
        videoAppliedNanos = Math.max(0L, videoAppliedNanos);
        pipelineNanos = Math.max(0L, pipelineNanos);
        scanoutNanos = Math.max(0L, scanoutNanos);

        add(Part.INPUT_AGE, inputAgeNanos);
        add(Part.SIM_PENDING, simPendingNanos);
        add(Part.VIDEO_SYSTEM, Math.max(0L, videoSystemNanos));
        add(Part.VIDEO_APPLIED, videoAppliedNanos);
        add(Part.PIPELINE, pipelineNanos);
        add(Part.SCANOUT, scanoutNanos);

        // videoSystemNanos itself is not reassigned above, so it is clamped again here for the
        // uncompensated total.
        long systemNanos = Math.max(0L, videoSystemNanos);
        add(Part.TOTAL, total(
                inputAgeNanos,
                simPendingNanos,
                videoAppliedNanos,
                pipelineNanos,
                scanoutNanos));

        // Uses the video-system age in place of the applied-pose age and adds sim-pending in full.
        add(Part.TOTAL_UNCOMPENSATED, inputAgeNanos + simPendingNanos + systemNanos + pipelineNanos + scanoutNanos);
    }

    /**
     * Sum of the terms, negatives clamped to 0, using only the larger of sim-pending and
     * applied-pose age since their durations overlap.
     */
    public static long total(long inputAgeNanos,
                             long simPendingNanos,
                             long videoAppliedNanos,
                             long pipelineNanos,
                             long scanoutNanos) {
        // Example in ms: input 5, sim-pending 8, applied 12, pipeline 4, scanout 6 gives 5+12+4+6
        // = 27. With video-system 20 the uncompensated total is 5+8+20+4+6 = 43.
        return Math.max(0L, inputAgeNanos) +
                Math.max(Math.max(0L, simPendingNanos), Math.max(0L, videoAppliedNanos)) +
                Math.max(0L, pipelineNanos) +
                Math.max(0L, scanoutNanos);
    }

    private void add(Part part, long nanos) {
        int i = part.ordinal();
        count[i]++;
        // The sum is kept as a double so that long runs keep accumulating without long wraparound.
        sum[i] += nanos;
        max[i] = Math.max(max[i], nanos);
        last[i] = nanos;
    }

    public long frames() {
        // frame() adds to every part exactly once, so TOTAL's count equals the number of frames.
        return count[Part.TOTAL.ordinal()];
    }

    /** Average over the recorded frames, in milliseconds. */
    public double meanMs(Part part) {
        int i = part.ordinal();
        // The mean is in nanoseconds; multiplying by 1e-6 converts it to milliseconds.
        return count[i] == 0 ? 0.0 : sum[i] / count[i] * 1e-6;
    }

    public double maxMs(Part part) {
        return max[part.ordinal()] * 1e-6;
    }

    public double lastMs(Part part) {
        return last[part.ordinal()] * 1e-6;
    }

    /** One line with frame count and mean/max per part, in milliseconds. */
    public String summary() {
        StringBuilder out = new StringBuilder();
        out.append("frames=").append(frames());
        for (Part part : PARTS) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
            out.append(String.format(Locale.ROOT, " %s=%.2f/%.2f",
                    part.name().toLowerCase(Locale.ROOT),
                    meanMs(part),
                    maxMs(part)));
        }
        return out.toString();
    }
}
