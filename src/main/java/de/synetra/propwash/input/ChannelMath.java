package de.synetra.propwash.input;

/**
 * Conversions between normalized channel values and RC pulse widths in
 * microseconds.
 *
 * <p>Pure functions; NaN inputs map to the neutral pulse.
 */
public final class ChannelMath {

    private ChannelMath() {
    }

    /** Lower end of the normal pulse range... */
    public static final int MIN_US = 1000;

    /** ...its center... */
    public static final int MID_US = 1500;

    /** ...and its upper end. */
    public static final int MAX_US = 2000;

    /**
     * The extended range for the range rows, in microseconds. One step is
     * RANGE_STEP_US.
     */
    public static final int RANGE_MIN_US = 900;
    public static final int RANGE_MAX_US = 2100;
    public static final int RANGE_STEP_US = 25;

    /** RANGE_MIN_US and RANGE_MAX_US expressed as +/-1.2 around center. */
    public static final float RANGE_LIMIT = 1.2f;

    public static int centeredMicros(float value) {
        if (Float.isNaN(value)) return MID_US;
        // Example: 0.5 gives 1750, -1 gives 1000.
        return Math.round(MID_US + 500f * ChannelMapping.clamp(value, -1f, 1f));
    }

    public static int throttleMicros(float throttle) {
        if (Float.isNaN(throttle)) return MIN_US;
        // Example: 0.25 gives 1250.
        return Math.round(MIN_US + 1000f * ChannelMapping.clamp(throttle, 0f, 1f));
    }

    /** 1500us -> 0, upper end -> +1, lower end -> -1. */
    public static float fromMicros(int micros) {
        // Example: 1750 gives 0.5; pulses beyond 1000..2000 clamp to ±1.
        return ChannelMapping.clamp((micros - MID_US) / 500f, -1f, 1f);
    }

    /** 1000us -> 0, upper end -> 1. */
    public static float fraction(int micros) {
        return ChannelMapping.clamp((micros - MIN_US) / 1000f, 0f, 1f);
    }

    /**
     * Center + value * 500 in microseconds, for the range rows. Values
     * outside ±1.2 are clamped to ±1.2. The result is NOT snapped to the
     * 25 µs grid.
     */
    public static int rangeMicros(float value) {
        if (Float.isNaN(value)) return MID_US;
        // Example: 0.3 gives 1650, and 1.5 clamps to 1.2 and gives 2100.
        return clampRange(Math.round(MID_US + 500f * ChannelMapping.clamp(value,
                -RANGE_LIMIT, RANGE_LIMIT)));
    }

    /** Round a range value to the 25 µs grid, clamped to the outer bounds. */
    public static int snapRangeMicros(int micros) {
        // Example: 1637 / 25 = 65.48 rounds to 65, giving 1625; 1638 gives 1650.
        return clampRange(Math.round((float) micros / RANGE_STEP_US) * RANGE_STEP_US);
    }

    /** Inverse to {@link #rangeMicros}: center +/- 1.2 at the extremes. */
    public static float fromRangeMicros(int micros) {
        // Example: 2100 gives 1.2 and 900 gives -1.2. No grid snapping happens here.
        return (clampRange(micros) - MID_US) / 500f;
    }

    /** Snap a range value to the grid, inside the outer bounds. */
    public static float snapRange(float value) {
        // Example: 0.33 -> 1665 µs -> 1675 µs -> 0.35.
        return fromRangeMicros(snapRangeMicros(rangeMicros(value)));
    }

    private static int clampRange(int micros) {
        return Math.max(RANGE_MIN_US, Math.min(RANGE_MAX_US, micros));
    }
}
