package de.synetra.propwash.input;

/**
 * What the calibration wizard has seen on each raw axis: its extremes and,
 * once captured, where it rests.
 *
 * <p>Pure state; the wizard feeds it one frame at a time and reads the
 * geometry back when it is time to apply.
 */
public final class CalibrationRecorder {

    /** Below this, an axis is treated as not moved. */
    public static final float MIN_TRAVEL = 0.3f;

    /** How far from either end a centered channel's rest position must stay to be used. */
    public static final float CENTER_MARGIN = 0.1f;

    /** How far a non-centered channel's rest position may sit from the measured midpoint to be used. */
    public static final float THROTTLE_CENTER_TOLERANCE = 0.15f;

    private final float[] min;
    private final float[] max;
    private final float[] center;
    private boolean centerCaptured;

    public CalibrationRecorder(int axisCount) {
        int n = Math.max(0, axisCount);
        min = new float[n];
        max = new float[n];
        center = new float[n];
        for (int i = 0; i < n; i++) {
            // Infinite seeds let the first observed value become both extremes; until then min,
            // max and travel read as 0.
            min[i] = Float.POSITIVE_INFINITY;
            max[i] = Float.NEGATIVE_INFINITY;
        }
    }

    public int axisCount() {
        return min.length;
    }

    /** Record where the sticks were resting; also counts as an observation. */
    public void captureCenter(float[] axes) {
        int n = Math.min(axes.length, center.length);
        for (int i = 0; i < n; i++) {
            center[i] = axes[i];
        }
        centerCaptured = true;
        // The rest position also widens the extremes, so it never lies outside them.
        observe(axes);
    }

    public boolean centerCaptured() {
        return centerCaptured;
    }

    /** Widen the recorded travel to include the current values. */
    public void observe(float[] axes) {
        int n = Math.min(axes.length, min.length);
        for (int i = 0; i < n; i++) {
            float v = axes[i];
            // A NaN would make Math.min/max return NaN and stay there, hiding every later frame.
            if (Float.isNaN(v)) continue;
            min[i] = Math.min(min[i], v);
            max[i] = Math.max(max[i], v);
        }
    }

    public float min(int axis) {
        return axis < 0 || axis >= min.length || !Float.isFinite(min[axis]) ? 0f : min[axis];
    }

    public float max(int axis) {
        return axis < 0 || axis >= max.length || !Float.isFinite(max[axis]) ? 0f : max[axis];
    }

    public float center(int axis) {
        return axis < 0 || axis >= center.length ? 0f : center[axis];
    }

    public float travel(int axis) {
        if (axis < 0 || axis >= min.length || !Float.isFinite(min[axis])
                || !Float.isFinite(max[axis])) {
            return 0f;
        }
        return max[axis] - min[axis];
    }

    /** Whether this axis travelled at least {@link #MIN_TRAVEL}. */
    public boolean moved(int axis) {
        return travel(axis) >= MIN_TRAVEL;
    }

    /**
     * Write the recorded calibration onto a mapping. The captured rest
     * position becomes the center when it is plausible: for centered
     * channels it must keep {@link #CENTER_MARGIN} of the span away from
     * either end, for other channels it must lie within
     * {@link #THROTTLE_CENTER_TOLERANCE} of the span from the travel
     * midpoint. Otherwise the travel midpoint is used.
     *
     * @return whether this axis had moved and was written
     */
    public boolean apply(ChannelMapping mapping, boolean centeredChannel) {
        int axis = mapping.axis;
        // moved() also rejects out-of-range and never-observed axes, so the reads below stay in
        // bounds and see finite values.
        if (!moved(axis)) return false;
        float lo = min[axis];
        float hi = max[axis];
        float span = hi - lo;
        float mid = (lo + hi) * 0.5f;
        float appliedCenter = centerCaptured && !Float.isNaN(center[axis]) ? center[axis] : mid;
        // Example with lo -1 and hi 1: a centered channel keeps a captured center within
        // -0.8..0.8, any other channel within 0 ± 0.3. Without a captured center a non-centered
        // channel always gets the midpoint.
        if ((centeredChannel
                ? (appliedCenter < lo + span * CENTER_MARGIN
                        || appliedCenter > hi - span * CENTER_MARGIN)
                : (!centerCaptured || Math.abs(appliedCenter - mid)
                        > span * THROTTLE_CENTER_TOLERANCE))) {
            appliedCenter = mid;
        }
        mapping.min = round(lo);
        mapping.max = round(hi);
        mapping.center = round(appliedCenter);
        // sanitize may still replace the written range with defaults, for instance one reaching
        // beyond ±1.5; true is returned either way.
        mapping.sanitize();
        return true;
    }

    private static float round(float v) {
        // Three decimals, e.g. 0.12345 becomes 0.123, as near as a float gets.
        return Math.round(v * 1000f) / 1000f;
    }
}
