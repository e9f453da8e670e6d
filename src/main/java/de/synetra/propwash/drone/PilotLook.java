package de.synetra.propwash.drone;

/**
 * How the pilot's own view and head behave while flying. In line-of-sight mode the view turns
 * toward the drone ({@link LosAim}). In FPV the view is left alone and only the head pitch is
 * blended toward {@link #FPV_HEAD_PITCH}, eased over {@link #HEAD_SETTLE_SECONDS}.
 *
 * <p>Pure, so it is testable without a frame loop.
 */
public final class PilotLook {

    /** Head pitch in FPV, in degrees (positive = looking down); negated when upside down. */
    public static final float FPV_HEAD_PITCH = 20.0F;

    /** Time constant of the head blend, in seconds. */
    public static final double HEAD_SETTLE_SECONDS = 0.25;

    /** Longest step the head blend takes in one call, in seconds. */
    public static final double MAX_HEAD_STEP_SECONDS = 0.1;

    /** Closer than this to its target, the weight snaps to the target. */
    private static final float SETTLED = 1.0e-3F;

    private PilotLook() {
    }

    /** Does the view follow the drone in this mode? Only in line of sight. */
    public static boolean viewFollowsDrone(PilotMode mode) {
        return mode == PilotMode.LINE_OF_SIGHT;
    }

    /**
     * The view's angles this frame: aimed at the drone in line-of-sight mode, unchanged
     * otherwise.
     */
    public static LosAim.Angles view(PilotMode mode, float yaw, float pitch,
                                     double dx, double dy, double dz, double dtSeconds) {
        if (!viewFollowsDrone(mode)) {
            return new LosAim.Angles(yaw, pitch);
        }
        return LosAim.aim(yaw, pitch, dx, dy, dz, dtSeconds);
    }

    /**
     * The head blend weight after one frame: eases exponentially toward 1 in FPV and toward 0
     * otherwise, with the step capped at {@link #MAX_HEAD_STEP_SECONDS}. A non-finite or
     * non-positive {@code dtSeconds} leaves the (clamped) weight unchanged.
     */
    public static float headWeight(float weight, boolean fpv, double dtSeconds) {
        // Clamped first, so even a rejected dt returns a weight in [0, 1].
        float current = clamp01(weight);
        if (!Double.isFinite(dtSeconds) || dtSeconds <= 0.0) {
            return current;
        }
        float target = fpv ? 1.0F : 0.0F;
        // The cap bounds one step after a long frame at alpha = 1 − e^-0.4 ≈ 0.33.
        double dt = Math.min(dtSeconds, MAX_HEAD_STEP_SECONDS);
        double alpha = 1.0 - Math.exp(-dt / HEAD_SETTLE_SECONDS);
        float next = (float) (current + (target - current) * alpha);
        // Snaps to exactly 0 or 1, so a settled weight reaches its end value instead of
        // approaching it forever.
        return Math.abs(target - next) < SETTLED ? target : clamp01(next);
    }

    /**
     * The pitch to draw this frame: the authored pitch blended by {@code weight} toward
     * {@link #FPV_HEAD_PITCH}, or its negation when upside down.
     */
    public static float headPitch(float authoredPitch, float weight, boolean upsideDown) {
        float target = upsideDown ? -FPV_HEAD_PITCH : FPV_HEAD_PITCH;
        // Weight 0 keeps the authored pitch and weight 1 gives ±20°. Example: authored 0 at weight
        // 0.5 gives 10°.
        return authoredPitch + (target - authoredPitch) * clamp01(weight);
    }

    private static float clamp01(float value) {
        // A NaN input fails the comparison and returns 0.
        return value > 0.0F ? Math.min(1.0F, value) : 0.0F;
    }
}
