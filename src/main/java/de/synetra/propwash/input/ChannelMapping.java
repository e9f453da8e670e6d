package de.synetra.propwash.input;

/**
 * The mapping of one control channel (throttle, roll, pitch or yaw) to a
 * physical stick axis: which axis carries it, whether its direction is
 * reversed, and where its end points and center lie on that axis.
 */
public final class ChannelMapping {

    /** Highest axis index a mapping may hold. */
    public static final int MAX_AXIS = 63;

    /** Below this the travel is not wide enough to compute a scale from. */
    public static final float MIN_SPAN = 0.05f;

    /**
     * -1 means unassigned.
     */
    public int axis = -1;
    public boolean invert = false;

    /**
     * Where the stick's end points lie on the raw axis, and where a centered
     * channel's center sits between them.
     */
    public float min = -1f, center = 0f, max = 1f;

    public ChannelMapping() {
    }

    public ChannelMapping(int axis, boolean invert) {
        this.axis = axis;
        this.invert = invert;
    }

    public static ChannelMapping unassigned() {
        return new ChannelMapping();
    }

    public boolean assigned() {
        return axis >= 0;
    }

    /** Whether {@link #raw(float[])} can actually read this mapping. */
    public boolean readable(float[] axes) {
        return axis >= 0 && axis < axes.length;
    }

    /** The raw, unprocessed axis value, or 0 when it cannot be read. */
    public float raw(float[] axes) {
        return readable(axes) ? axes[axis] : 0f;
    }

    /**
     * Map a raw value onto -1..1 for a centered channel: the recorded center
     * is reported as 0, the recorded extremes as +/-1, and linearly in
     * between on either side. A side narrower than {@link #MIN_SPAN} reads
     * as 0.
     */
    public float centered(float raw) {
        float v;
        if (raw >= center) {
            float span = max - center;
            // Example with center 0.2 and max 1: raw 0.6 reads (0.6 - 0.2) / 0.8 = 0.5.
            v = span > MIN_SPAN ? (raw - center) / span : 0f;
        } else {
            float span = center - min;
            v = span > MIN_SPAN ? (raw - center) / span : 0f;
        }
        // This also turns a NaN raw value into 0.
        v = clamp(v, -1f, 1f);
        return invert ? -v : v;
    }

    /** Map a raw value onto 0..1 for the throttle; same linear calibration. */
    public float linear(float raw) {
        float span = max - min;
        // Example with min -1 and max 1: raw 0 reads 0.5.
        float t = span > MIN_SPAN ? (raw - min) / span : 0f;
        t = clamp(t, 0f, 1f);
        return invert ? 1f - t : t;
    }

    /** Drop the calibration back to the uncalibrated defaults. */
    public void resetCalibration() {
        min = -1f;
        center = 0f;
        max = 1f;
    }

    /** Whether the calibration differs from the defaults. */
    public boolean calibrated() {
        // Exact float comparison: a recorded range of -1..1 with center 0 counts as uncalibrated.
        return min != -1f || center != 0f || max != 1f;
    }

    public ChannelMapping copy() {
        ChannelMapping copy = new ChannelMapping(axis, invert);
        copy.min = min;
        copy.center = center;
        copy.max = max;
        return copy;
    }

    /**
     * Put an invalid mapping (hand-edited preferences, a corrupted file)
     * back into a usable state: an axis out of range becomes unassigned, a
     * calibration that is not finite, narrower than 0.1 or reaching beyond
     * +/-1.5 falls back to the defaults, and a center at or beyond either
     * end moves to the midpoint.
     */
    public void sanitize() {
        // -1 stays as the unassigned marker; only indexes outside -1..MAX_AXIS are dropped.
        if (axis < -1 || axis > MAX_AXIS) {
            axis = -1;
        }
        if (!Float.isFinite(min) || !Float.isFinite(center) || !Float.isFinite(max)
                || max - min < 0.1f || min < -1.5f || max > 1.5f) {
            resetCalibration();
        }
        // Example: min -1, max 0.5 and center 0.5 moves the center to -0.25.
        if (center <= min || center >= max) {
            center = (min + max) * 0.5f;
        }
    }

    static float clamp(float v, float lo, float hi) {
        if (Float.isNaN(v)) {
            // NaN becomes 0 when the range includes negatives, else the lower bound.
            return lo < 0f ? 0f : lo;
        }
        return v < lo ? lo : Math.min(v, hi);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelMapping m
                && m.axis == axis && m.invert == invert
                && Float.compare(m.min, min) == 0
                && Float.compare(m.center, center) == 0
                && Float.compare(m.max, max) == 0;
    }

    @Override
    public int hashCode() {
        // center is left out. Equal mappings still hash alike, since every hashed field is part of
        // equals.
        return ((axis * 31 + (invert ? 1 : 0)) * 31 + Float.hashCode(min)) * 31 + Float.hashCode(max);
    }
}
