package de.synetra.propwash.input;

/**
 * Converts raw controller axes into the four stick values. Keeps the only runtime state of
 * incremental throttle.
 *
 * <p>Everything here is pure: it consults no GLFW or Minecraft state, so it can be driven from
 * tests. The per-tick caller passes the elapsed real time in seconds.
 */
public final class StickMapper {
    /**
     * Throttle readings this close to either end of travel snap to exactly 0 or 1.
     */
    public static final float THROTTLE_SNAP = 0.005F;

    private final ThrottleCentering centering = new ThrottleCentering();
    private float integratedThrottle;
    /** The current 3D throttle, as computed by the last {@link #map} call. */
    private float throttle3d = 0.5f;

    public void reset() {
        integratedThrottle = 0f;
        centering.reset();
        throttle3d = 0.5f;
    }

    /** The integrated value of incremental throttle. */
    public float integratedThrottle() {
        return integratedThrottle;
    }

    /**
     * The throttle over its full travel mapped to [0..1], with 0.5 at centre. For incremental
     * throttle this is the integrated value instead.
     */
    public float throttle3d() {
        return throttle3d;
    }

    /** Maps raw axes using {@code profile}; {@code dtSeconds} times incremental throttle. */
    public StickPositions map(DeviceProfile profile, float[] axes, float dtSeconds) {
        return map(profile, axes, dtSeconds, false, false);
    }

    /**
     * Maps raw axes using {@code profile}; {@code dtSeconds} times incremental throttle.
     * {@code centered} and {@code armed} are passed on to the incremental throttle's centering.
     */
    public StickPositions map(DeviceProfile profile, float[] axes, float dtSeconds, boolean centered, boolean armed) {
        float roll = centered(profile.roll, axes, profile.deadband);
        float pitch = centered(profile.pitch, axes, profile.deadband);
        float yaw = centered(profile.yaw, axes, profile.deadband);
        float throttle = throttle(profile, axes, dtSeconds, centered, armed);
        // With incremental throttle on a readable axis, throttle3d mirrors the integrated value.
        // Otherwise it is recomputed from the raw axis.
        throttle3d = profile.throttleMode == ThrottleMode.INCREMENTAL
                && profile.throttle.readable(axes) ? throttle : throttle3d(profile, axes);
        // NaN channels become 0 and every channel is clamped to its range.
        return new StickPositions(roll, pitch, yaw, throttle).clamped();
    }

    /**
     * The throttle axis' full travel mapped to [0..1], 0.5 when unreadable. In upper-half mode
     * the deadband is applied first.
     */
    public static float throttle3d(DeviceProfile profile, float[] axes) {
        ChannelMapping m = profile.throttle;
        if (!m.readable(axes)) {
            return 0.5f;
        }
        float centered = profile.throttleMode == ThrottleMode.UPPER_HALF
                ? applyDeadband(m.centered(axes[m.axis]), profile.deadband)
                : m.centered(axes[m.axis]);

        if (Float.isNaN(centered)) {
            return 0.5f;
        }
        // Maps centred [-1..1] onto [0..1]: -1 gives 0, 0 gives 0.5, 0.6 gives 0.8.
        return snapThrottle(0.5f + 0.5f * centered);
    }

    public static float centered(ChannelMapping mapping, float[] axes, float deadband) {
        if (!mapping.readable(axes)) {
            return 0f;
        }
        return applyDeadband(mapping.centered(axes[mapping.axis]), deadband);
    }

    /**
     * Zeroes values inside the deadband and rescales the rest, so the output still reaches ±1.
     */
    public static float applyDeadband(float value, float deadband) {
        if (Float.isNaN(value)) {
            return 0f;
        }
        float magnitude = Math.abs(value);
        if (magnitude <= deadband) {
            return 0f;
        }
        // A deadband of 1 or more would divide by zero or a negative number below, e.g. for a
        // reading of 1.2.
        if (deadband >= 1f) {
            return 0f;
        }
        // Example: deadband 0.1 and value 0.55 give (0.55 - 0.1) / 0.9 = 0.5.
        float scaled = Math.min(1f, (magnitude - deadband) / (1f - deadband));
        return Math.copySign(scaled, value);
    }

    /**
     * Snaps throttle noise at both ends of travel to exactly {@code 0} and {@code 1}; NaN reads as
     * {@code 0}.
     */
    public static float snapThrottle(float t) {
        if (Float.isNaN(t)) {
            return 0f;
        }
        // With THROTTLE_SNAP 0.005, 0.004 gives 0 and 0.996 gives 1.
        if (t <= THROTTLE_SNAP) {
            return 0f;
        }
        if (t >= 1f - THROTTLE_SNAP) {
            return 1f;
        }
        return t;
    }

    public static float staticThrottle(DeviceProfile profile, float[] axes) {
        ChannelMapping m = profile.throttle;
        if (!m.readable(axes)) {
            return 0f;
        }
        return switch (profile.throttleMode) {
            // Full range and incremental both read the whole travel linearly here. The integrated
            // rate is applied only in map.
            case FULL_RANGE, INCREMENTAL -> snapThrottle(m.linear(axes[m.axis]));
            // Only the upper half of travel gives throttle; the lower half reads as zero.
            case UPPER_HALF -> snapThrottle(Math.max(0f,
                    applyDeadband(m.centered(axes[m.axis]), profile.deadband)));
        };
    }

    private float throttle(DeviceProfile profile, float[] axes, float dtSeconds, boolean centered, boolean armed) {
        ChannelMapping m = profile.throttle;
        if (!m.readable(axes)) {
            // Losing the throttle axis drops the integrated value to zero, so throttle resumes
            // from idle when the axis returns.
            integratedThrottle = 0f;
            return 0f;
        }
        if (profile.throttleMode != ThrottleMode.INCREMENTAL) {
            return staticThrottle(profile, axes);
        }
        // A long frame or pause adds at most 0.1 s of integration. A non-finite dt adds nothing.
        float dt = Float.isFinite(dtSeconds) ? ChannelMapping.clamp(dtSeconds, 0f, 0.1f) : 0f;
        // Incremental rate always needs a neutral zone. Use at least five percent, or the user's
        // general deadband when that is larger.
        float rate = applyDeadband(m.centered(axes[m.axis]), Math.max(profile.deadband, 0.05f));
        float previous = integratedThrottle;
        // Example: rate 0.5, throttleRate 2 and dt 0.05 add 0.05 this tick, clamped to [0..1].
        float next = ChannelMapping.clamp(previous + rate * profile.throttleRate * dt, 0f, 1f);
        // The centering step receives the clamped step and whether the stick is outside the
        // neutral zone. Its result becomes the stored value.
        integratedThrottle = centering.apply(previous, next, rate != 0f, centered, armed);
        return integratedThrottle;
    }
}
