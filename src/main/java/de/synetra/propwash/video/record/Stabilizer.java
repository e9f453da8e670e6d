package de.synetra.propwash.video.record;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Smooths a per-frame camera orientation and turns the difference into a warp for the recorded
 * frame.
 *
 * <ul>
 *   <li>{@link Mode#OFF} resets and leaves {@link #warp()} at the identity.</li>
 *   <li>{@link Mode#SMOOTH} follows the orientation with a time-constant lag.</li>
 *   <li>{@link Mode#HORIZON} additionally removes the roll of the smoothed orientation.</li>
 * </ul>
 *
 * <p>The correction is backed off toward the identity just far enough that the output view's
 * corners and edge midpoints stay inside the source view; {@link #applied()} reports how much
 * of it was kept.</p>
 */
public final class Stabilizer {

    public enum Mode {
        OFF("off"),
        SMOOTH("smooth"),
        HORIZON("horizon");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        public String key() {
            return this.key;
        }

        public String translationKey() {
            return "propwash.video.record.stabilization." + this.key;
        }
    }

    /** The strength used when none is given. */
    public static final float DEFAULT_STRENGTH = 0.5F;

    /** The zoom the smooth mode applies at the default strength. */
    public static final float SMOOTH_ZOOM = zoom(Mode.SMOOTH, DEFAULT_STRENGTH);

    /** The zoom the horizon mode applies at the default strength. */
    public static final float HORIZON_ZOOM = zoom(Mode.HORIZON, DEFAULT_STRENGTH);

    /** The smoothing time constant at the default strength. */
    public static final double SMOOTH_SECONDS = smoothSeconds(DEFAULT_STRENGTH);

    /** How much zoom full strength adds in the smooth mode. */
    private static final float SMOOTH_ZOOM_RANGE = 0.30F;

    /** The horizon mode's zoom at zero strength. */
    private static final float HORIZON_ZOOM_BASE = 1.25F;

    /** How much zoom full strength adds over {@link #HORIZON_ZOOM_BASE}. */
    private static final float HORIZON_ZOOM_RANGE = 0.70F;

    /** The smoothing time constant at zero strength, in seconds. */
    private static final double SMOOTH_SECONDS_BASE = 0.040D;

    /** How much full strength adds to {@link #SMOOTH_SECONDS_BASE}. */
    private static final double SMOOTH_SECONDS_RANGE = 0.2D;

    /** Bisection steps when backing the correction off. */
    private static final int SEARCH_STEPS = 12;

    /** Output-view points, in units of the view's half-extent, that must stay inside the source. */
    private static final float[][] PROBES = {{-1.0F, -1.0F}, {1.0F, -1.0F}, {-1.0F, 1.0F}, {1.0F, 1.0F},
            {0.0F, -1.0F}, {0.0F, 1.0F}, {-1.0F, 0.0F}, {1.0F, 0.0F}};

    private final Quaternionf smoothed = new Quaternionf();
    private final Quaternionf target = new Quaternionf();

    /** Scratch for fits() and update(). */
    private final Quaternionf output = new Quaternionf();
    private final Quaternionf relative = new Quaternionf();
    /** The rotation from the tracked orientation to the stabilized one. */
    private final Matrix3f warp = new Matrix3f();

    /** Per-probe reprojection scratch. */
    private final Vector3f ray = new Vector3f();
    private boolean primed;
    private float zoom = 1.0F;
    /** The fraction of the correction requested last frame that is actually in it. */
    private float applied;

    /**
     * The zoom a mode applies at a strength.
     */
    public static float zoom(Mode mode, float strength) {
        // This runs during static initialisation for SMOOTH_ZOOM and HORIZON_ZOOM, ahead of the
        // range fields declared after them. That only works while those fields stay compile-time
        // constants. With them, SMOOTH_ZOOM is 1.15 and HORIZON_ZOOM is 1.6.
        final float t = clamp(strength);

        return switch (mode) {
            case OFF -> 1.0F;
            case SMOOTH -> 1.0F + SMOOTH_ZOOM_RANGE * t;
            case HORIZON -> HORIZON_ZOOM_BASE + HORIZON_ZOOM_RANGE * t;
        };
    }

    /** Clamps a strength to [0, 1]; a non-finite one falls back to {@link #DEFAULT_STRENGTH}. */
    private static float clamp(float strength) {
        // NaN and infinities fall back to the default rather than to an end of the range.
        return Float.isFinite(strength) ? Math.clamp(strength, 0.0F, 1.0F) : DEFAULT_STRENGTH;
    }

    /** The smoothing time constant, in seconds, for a strength. */
    public static double smoothSeconds(float strength) {
        return SMOOTH_SECONDS_BASE + SMOOTH_SECONDS_RANGE * clamp(strength);
    }

    /**
     * The largest roll, in degrees (at most 45), for which {@code cos + aspect * sin} stays within
     * {@code zoom}, found by bisection.
     */
    public static float horizonHoldDegrees(float zoom, float aspect) {
        float lo = 0.0F;
        float hi = 45.0F;

        // 24 halvings of 45 degrees leave under 3e-6 degrees of error. lo always satisfies the
        // bound, and stays 0 when even no roll does (zoom below 1). E.g. zoom 1.6 with aspect 16/9
        // gives about 22 degrees.
        for (int i = 0; i < 24; i++) {
            final float mid = (lo + hi) * 0.5F;
            final double r = Math.toRadians(mid);

            if (Math.cos(r) + aspect * Math.sin(r) <= zoom) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        return lo;
    }

    /** Drops everything; the next sample re-centres on the tracked orientation and warps nothing. */
    public void reset() {
        this.primed = false;
        this.warp.identity();
        this.zoom = 1.0F;
        this.applied = 0.0F;
    }

    /** The rotation the output frame is reprojected with. */
    public Matrix3f warp() {
        return this.warp;
    }

    /** The zoom the current mode and strength apply. */
    public float zoom() {
        return this.zoom;
    }

    /**
     * The fraction [0..1] of the correction that was applied last update. Below 1 the full
     * correction would have left the source view.
     */
    public float applied() {
        return this.applied;
    }

    public void update(Mode mode, Quaternionfc actual, double seconds, float tanSourceX, float tanSourceY,
            float tanOutX, float tanOutY) {
        update(mode, DEFAULT_STRENGTH, actual, seconds, tanSourceX, tanSourceY, tanOutX, tanOutY);
    }

    /**
     * @param actual     the tracked orientation this frame
     * @param seconds    time since the last update
     * @param tanSourceX half-width tangent of the source view
     * @param tanSourceY half-height tangent of the source view
     * @param tanOutX    half-width tangent of the output view
     * @param tanOutY    half-height tangent of the output view
     */
    public void update(Mode mode, float strength, Quaternionfc actual, double seconds,
            float tanSourceX, float tanSourceY, float tanOutX, float tanOutY) {
        if (mode == Mode.OFF) {
            // Resetting here makes a switch back to SMOOTH or HORIZON snap to the tracked
            // orientation instead of easing from a stale one.
            reset();

            return;
        }

        this.zoom = zoom(mode, strength);

        if (!this.primed) {
            this.smoothed.set(actual);
            this.primed = true;
        } else {
            // Exponential smoothing along the great arc toward the tracked orientation.
            final double alpha = 1.0 - Math.exp(-Math.max(0.0, seconds) / smoothSeconds(strength));

            // E.g. 1/60 s at the default 0.14 s constant gives alpha of about 0.112. A negative
            // interval gives 0, leaving smoothed unchanged. The normalize keeps float drift from
            // accumulating across frames.
            this.smoothed.slerp(actual, (float) alpha).normalize();
        }

        this.target.set(this.smoothed);

        if (mode == Mode.HORIZON) {
            // Only target is levelled. smoothed keeps its roll, so the smoothing itself still
            // follows roll.
            level(this.smoothed, this.target);
        }

        // Only when the full correction fails is it backed off by bisection.
        if (!fits(actual, this.target, 1.0F, tanSourceX, tanSourceY, tanOutX, tanOutY)) {
            float lo = 0.0F, hi = 1.0F;

            // 12 steps fix the fraction to within 1/4096. lo is always a fraction that fits, or 0.
            for (int i = 0; i < SEARCH_STEPS; i++) {
                final float mid = (lo + hi) * 0.5F;

                if (fits(actual, this.target, mid, tanSourceX, tanSourceY, tanOutX, tanOutY)) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }

            this.applied = lo;

            // Pull the smoothed orientation back toward the tracked one by the same amount.
            final Quaternionf backed = new Quaternionf(actual).slerp(this.smoothed, lo);

            // With lo at 0 this makes smoothed equal to the tracked orientation, so the lag
            // restarts from nothing.
            this.smoothed.set(backed);
        } else {
            this.applied = 1.0F;
        }

        // The output orientation lies the applied fraction of the way to target. The warp is the
        // rotation from the tracked orientation to it.
        new Quaternionf(actual).slerp(this.target, this.applied, this.output);
        this.relative.set(actual).conjugate().mul(this.output);
        this.warp.set(this.relative);
    }

    private boolean fits(Quaternionfc actual, Quaternionfc target, float fraction,
            float tanSourceX, float tanSourceY, float tanOutX, float tanOutY) {
        // Built the same way as in update, so a fraction accepted here yields exactly the warp
        // update then sets.
        new Quaternionf(actual).slerp(target, fraction, this.output);
        this.relative.set(actual).conjugate().mul(this.output);

        final Matrix3f m = new Matrix3f().set(this.relative);

        for (float[] p : PROBES) {
            // The probe as a ray in camera space, looking down -Z through the output view's image
            // plane at distance 1.
            this.ray.set(p[0] * tanOutX, p[1] * tanOutY, -1.0F);
            m.transform(this.ray);

            // A ray at or behind the image plane cannot be projected. The margin also keeps the
            // division below away from zero.
            if (this.ray.z >= -1.0e-4F) {
                return false;
            }

            // Projected back onto the plane z = -1, so the coordinates compare directly with the
            // source tangents.
            final float sx = this.ray.x / -this.ray.z;
            final float sy = this.ray.y / -this.ray.z;

            // A sliver of slack so a point exactly on the edge is not rejected by rounding.
            if (Math.abs(sx) > tanSourceX * 1.0001F || Math.abs(sy) > tanSourceY * 1.0001F) {
                return false;
            }
        }

        return true;
    }

    /**
     * The orientation with its roll about the forward direction removed. Looking nearly straight
     * up or down, the orientation is returned unchanged.
     */
    public static Quaternionf level(Quaternionfc orientation, Quaternionf dest) {
        final Vector3f forward = orientation.transform(new Vector3f(0.0F, 0.0F, -1.0F));

        // 0.98 is within about 11.5 degrees of straight up or down, where the cross product with
        // world up below degenerates.
        if (Math.abs(forward.y) > 0.98F) {
            return dest.set(orientation);
        }

        // The right vector is horizontal by construction, and up is rebuilt perpendicular to it.
        // As columns, right, up and back form a rotation with no roll.
        final Vector3f right = new Vector3f(forward).cross(0.0F, 1.0F, 0.0F).normalize();
        final Vector3f up = new Vector3f(right).cross(forward).normalize();
        final Vector3f back = new Vector3f(forward).negate();
        final Matrix3f basis = new Matrix3f(right, up, back);

        return dest.setFromNormalized(basis).normalize();
    }

    /**
     * The roll of an orientation, in degrees, relative to a level one with the same forward
     * direction. Looking straight up or down it is reported as level.
     */
    public static float rollDegrees(Quaternionfc orientation) {
        final Vector3f forward = orientation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        final Vector3f up = orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        final Vector3f levelRight = new Vector3f(forward).cross(0.0F, 1.0F, 0.0F);

        // The forward direction is parallel to world up, so no level reference exists.
        if (levelRight.lengthSquared() < 1.0e-8F) {
            return 0.0F;
        }

        levelRight.normalize();

        final Vector3f levelUp = new Vector3f(levelRight).cross(forward).normalize();

        final float cos = up.dot(levelUp);
        final float sin = up.dot(levelRight);

        // atan2 keeps the sign of the roll and covers the full circle.
        return (float) Math.toDegrees(Math.atan2(sin, cos));
    }
}
