package de.synetra.propwash.drone;

/**
 * Line-of-sight aim: turns the pilot's view toward the drone. Yaw faces the drone's horizontal
 * bearing, pitch its elevation, both eased with a first-order lag rather than snapped.
 *
 * <p>Pure, so it is testable without a frame loop. Yaw follows the entity convention
 * forward = (-sin yaw, 0, cos yaw).
 */
public final class LosAim {

    /**
     * Time constant of the aim's first-order lag, in seconds.
     */
    public static final double TAU_SECONDS = 0.025;

    /**
     * Below this distance the direction to the drone is unreliable, so the aim holds.
     */
    public static final double HOLD_DISTANCE = 0.75;

    /** Pitch clamp in degrees, kept away from the poles. */
    public static final float MAX_PITCH = 89.0F;

    private LosAim() {
    }

    /** A view orientation: yaw and pitch in degrees. */
    public record Angles(float yaw, float pitch) {
    }

    /** The entity yaw that puts forward at horizontal offset (dx, dz). */
    public static float yawTo(double dx, double dz) {
        // Inverts forward = (-sin yaw, 0, cos yaw). Example: (0, 1) gives 0°, and (-1, 0) gives
        // 90°.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Pitch that faces the offset (dx, dy, dz), clamped. Positive dy = the drone is above
     *  = negative pitch. */
    public static float pitchTo(double dx, double dy, double dz) {
        // Uses horizontal distance against dy. A drone straight above gives -90°, clamped to -89°.
        return clampPitch((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    public static float clampPitch(float pitch) {
        // NaN falls back to level, so it cannot spread into the view angles.
        if (Float.isNaN(pitch)) {
            return 0.0F;
        }
        return Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
    }

    /** Wraps an angle into [-180, 180) degrees, so a difference of angles becomes the signed
     *  shortest arc. */
    public static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so both corrections are needed. Example: 190 → -170,
        // and -190 → 170.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * Moves {@code current} toward {@code target} along the shortest arc by the first-order
     * lag's share for {@code dtSeconds}. A long step settles without overshooting;
     * {@code tau <= 0} snaps; a non-finite or non-positive step leaves {@code current}.
     */
    public static float approach(float current, float target, double dtSeconds, double tau) {
        if (!Double.isFinite(dtSeconds) || dtSeconds <= 0.0) {
            return current;
        }
        // Example: dt 0.05 s with tau 0.025 s gives alpha = 1 − e^-2 ≈ 0.865. Alpha never exceeds
        // 1, so a long step cannot overshoot.
        double alpha = tau <= 0.0 ? 1.0 : 1.0 - Math.exp(-dtSeconds / tau);
        // The wrapped difference turns from 350° to 10° by +20°, not -340°.
        return (float) (current + wrapDegrees(target - current) * alpha);
    }

    /**
     * One frame of the aim: eases the current angles toward the drone's offset. Closer than
     * {@link #HOLD_DISTANCE} the current angles come back untouched.
     */
    public static Angles aim(float currentYaw, float currentPitch,
                             double dx, double dy, double dz, double dtSeconds) {
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated comparison also holds the aim on a NaN distance.
        if (!(d >= HOLD_DISTANCE)) {
            return new Angles(currentYaw, currentPitch);
        }
        float yaw = approach(currentYaw, yawTo(dx, dz), dtSeconds, TAU_SECONDS);
        // Clamped again after easing, since easing from an out-of-range current pitch can end
        // outside the clamp.
        float pitch = clampPitch(approach(currentPitch, pitchTo(dx, dy, dz), dtSeconds, TAU_SECONDS));
        return new Angles(yaw, pitch);
    }
}
