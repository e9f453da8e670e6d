package de.synetra.propwash.input;

/**
 * The client-side mouse input options. Defaults are the calm end of each range.
 *
 * <p>Missing fields keep their defaults; {@link #sanitize()} repairs out-of-range values.
 */
public final class MouseSettings {
    public static final float DEFAULT_SENSITIVITY = 1.0f;
    /* Counts per inch used to convert mouse counts into centimeters. */
    public static final int DEFAULT_DPI = 800;
    /**
     * 20 ms is wider than a 60 Hz frame (about 16.7 ms), so by default the kernel path in
     * MouseSticks is used. A value of 0 always takes the direct per-frame path.
     */
    public static final float DEFAULT_SMOOTHING_MS = 20.0f;
    public static final float DEFAULT_DEADZONE = 0.03f;
    public static final float DEFAULT_EXPO = 0.25f;

    public static final float DEFAULT_RETURN_SPEED = 0.4f;
    public static final float DEFAULT_WHEEL_STEP = 0.05f;

    public static final float MIN_SENSITIVITY = 0.1f;
    public static final float MAX_SENSITIVITY = 5.0f;
    public static final int MIN_DPI = 100;
    public static final int MAX_DPI = 32000;
    /**
     * Smoothing is capped at 50 ms. Wider windows add more delay, since the kernel peaks at half
     * the window.
     */
    public static final float MAX_SMOOTHING_MS = 50.0f;
    /**
     * Deadzone is capped at 0.25. MouseSticks.shape caps it again at 0.95.
     */
    public static final float MAX_DEADZONE = 0.25f;

    public static final float MAX_RETURN_SPEED = 3.0f;

    public static final float MAX_WHEEL_STEP = 0.2f;

    public MouseMode mode = MouseMode.AUTO;
    public MouseAxis xAxis = MouseAxis.ROLL;
    /** Stick sensitivity multiplier: higher means less movement per deflection. */
    public float sensitivity = MouseSettings.DEFAULT_SENSITIVITY;
    public int dpi = MouseSettings.DEFAULT_DPI;
    /** Time-window width over which recent motion is averaged into the rate (see {@link MouseSticks}). */
    public float smoothingMs = MouseSettings.DEFAULT_SMOOTHING_MS;
    public float deadzone = MouseSettings.DEFAULT_DEADZONE;
    public float expo = MouseSettings.DEFAULT_EXPO;
    /* Return-to-center of a held axis while the mouse is still, in stick-widths per second (0 = hold forever). */
    public float returnSpeed = MouseSettings.DEFAULT_RETURN_SPEED;
    /* Throttle step per wheel click; 0 turns wheel throttle off. */
    public float wheelStep = MouseSettings.DEFAULT_WHEEL_STEP;

    /** Deep enough to keep editing state and saved state isolated. */
    public MouseSettings copy() {
        MouseSettings copy = new MouseSettings();
        copy.mode = this.mode;
        copy.xAxis = this.xAxis;
        copy.sensitivity = this.sensitivity;
        copy.dpi = this.dpi;
        copy.smoothingMs = this.smoothingMs;
        copy.deadzone = this.deadzone;
        copy.expo = this.expo;
        copy.returnSpeed = this.returnSpeed;
        copy.wheelStep = this.wheelStep;
        return copy;
    }

    /** Clamps values into safe ranges (non-finite numbers fall back to the defaults). */
    public void sanitize() {
        // A null enum, as left by a missing or unreadable saved value, takes its default.
        if (this.mode == null) {
            this.mode = MouseMode.AUTO;
        }
        if (this.xAxis == null) {
            this.xAxis = MouseAxis.ROLL;
        }
        // Sensitivity is kept within 0.1-5, smoothing 0-50 ms, deadzone 0-0.25, expo 0-1, return
        // speed 0-3 and wheel step 0-0.2.
        this.sensitivity = MouseSettings.finite(this.sensitivity, MouseSettings.DEFAULT_SENSITIVITY,
                MouseSettings.MIN_SENSITIVITY, MouseSettings.MAX_SENSITIVITY);
        // Zero or negative DPI gets the default 800 instead of the minimum of 100. Positive values
        // are clamped to 100-32000. DPI is a divisor in rate and travel, so it must never be 0.
        this.dpi = this.dpi <= 0 ? MouseSettings.DEFAULT_DPI
                : Math.clamp(this.dpi, MouseSettings.MIN_DPI, MouseSettings.MAX_DPI);
        this.smoothingMs = MouseSettings.finite(this.smoothingMs, MouseSettings.DEFAULT_SMOOTHING_MS, 0.0f,
                MouseSettings.MAX_SMOOTHING_MS);
        this.deadzone = MouseSettings.finite(this.deadzone, MouseSettings.DEFAULT_DEADZONE, 0.0f,
                MouseSettings.MAX_DEADZONE);
        this.expo = MouseSettings.finite(this.expo, MouseSettings.DEFAULT_EXPO, 0.0f, 1.0f);
        this.returnSpeed = MouseSettings.finite(this.returnSpeed, MouseSettings.DEFAULT_RETURN_SPEED, 0.0f,
                MouseSettings.MAX_RETURN_SPEED);
        this.wheelStep = MouseSettings.finite(this.wheelStep, MouseSettings.DEFAULT_WHEEL_STEP, 0.0f,
                MouseSettings.MAX_WHEEL_STEP);
    }

    /** Whether the wheel drives the throttle (off when wheelStep is 0). */
    public boolean wheelThrottle() {
        return this.wheelStep > 0.0f;
    }

    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? ChannelMapping.clamp(value, min, max) : fallback;
    }
}
