package de.synetra.propwash.drone.trail;

/**
 * Pure, Minecraft-free logic of the drone trail: sample emission,
 * speed-dependent lifetime, fade and ribbon width.
 *
 * @see TrailBuffer
 * @see TrailEmitter
 */
public final class TrailModel {

    /** Capacity of one trail — the newest {@code SAMPLES_PER_TRAIL} samples are kept. */
    public static final int SAMPLES_PER_TRAIL = 100;

    /** Upper bound of drones with a live trail. */
    public static final int MAX_TRAILS = 64;

    /** Minimum seconds between emitted samples. */
    public static final double SAMPLE_INTERVAL = 0.025;

    /** No sample is laid at less distance (blocks) — keeps idle hovering from piling up. */
    public static final double MIN_SPACING = 0.03;

    /**
     * Plausible speed ceiling in blocks per second.
     * Gaps implying more are treated as a jump: the trail restarts.
     */
    public static final double MAX_SPEED = 100.0;

    /** Jumps up to this distance always count as movement. */
    public static final double MIN_JUMP = 4.0;

    /** Time constant (seconds) of the speed smoothing. */
    public static final double SPEED_TAU = 0.25;

    /** Lifetime of a slow piece, in seconds. */
    public static final float MIN_LIFE = 1.0f;

    /** Lifetime of a fast piece, in seconds. */
    public static final float MAX_LIFE = 2.0f;

    /** Speed (blocks/s) below which a piece gets {@link #MIN_LIFE}. */
    public static final double SLOW_SPEED = 4.0;

    /** Speed (blocks/s) at which lifetime tops out. */
    public static final double FAST_SPEED = 24.0;

    /** Below this speed (blocks/s) a drone standing on the ground counts as landed. */
    public static final double LANDED_SPEED = 1.0;

    /**
     * Same value as the backward clock step TrailEmitter.update ignores. The two are not linked,
     * so changing one leaves the other.
     */
    public static final double MAX_REWIND = 1.0;

    /** Core half-width in blocks at full freshness (3&nbsp;cm). */
    public static final float CORE_HALF_WIDTH = 0.03f;

    /** Glow half-width in blocks at full freshness (8&nbsp;cm). */
    public static final float GLOW_HALF_WIDTH = 0.08f;

    /** Minimum angular width of the core. */
    public static final double CORE_MIN_ANGLE = 0.0014;

    /** Minimum angular width of the glow. */
    public static final double GLOW_MIN_ANGLE = 0.0036;

    /** Width multiplier of a piece at the end of its life. */
    public static final float TAIL_WIDTH = 0.3f;

    /** Center alpha of the core ribbon at full freshness. */
    public static final float CORE_ALPHA = 0.9f;

    /** Center alpha of the glow ribbon at full freshness. */
    public static final float GLOW_ALPHA = 0.45f;

    private TrailModel() {
    }

    /** Trail lifetime in seconds for a given speed; non-finite speeds get {@link #MIN_LIFE}. */
    public static float life(double speed) {
        if (!Double.isFinite(speed)) {
            return MIN_LIFE;
        }
        // Example: speed 14 gives t = 0.5 and a life of 1.5 s. Speeds at or below 4, including
        // negative ones, give 1.0; at or above 24 they give 2.0.
        double t = clamp01((speed - SLOW_SPEED) / (FAST_SPEED - SLOW_SPEED));
        return (float) (MIN_LIFE + (MAX_LIFE - MIN_LIFE) * t);
    }

    /**
     * Exponentially smoothed speed; invalid measurements keep the previous value, a non-finite
     * previous value or non-positive {@code dt} takes the measurement directly.
     */
    public static double smoothSpeed(double previous, double measured, double dt) {
        if (!Double.isFinite(measured) || measured < 0.0) {
            return previous;
        }
        if (!Double.isFinite(previous) || dt <= 0.0) {
            return measured;
        }
        // The weight depends on elapsed time, not on the call count. Example: dt 0.05 gives k = 1
        // - e^-0.2 ≈ 0.18.
        double k = 1.0 - Math.exp(-dt / SPEED_TAU);
        return previous + (measured - previous) * k;
    }

    /**
     * Whether a jump between two samples counts as a teleport: beyond {@link #MIN_JUMP} and
     * faster than {@link #MAX_SPEED}.
     */
    public static boolean isJump(double distance, double dt) {
        // Both conditions must hold: hops up to 4 blocks never count as a jump. Example: at dt 0.1
        // a jump needs more than 10 blocks. A negative dt is treated as 0.
        return distance > MIN_JUMP && distance > MAX_SPEED * Math.max(0.0, dt);
    }

    /** A trail is emitted only while armed and not landed. */
    public static boolean emits(boolean armed, boolean landed) {
        return armed && !landed;
    }

    /** A drone counts as landed when it stands on the ground and no longer moves. */
    public static boolean landed(boolean onGround, double speed) {
        return onGround && speed < LANDED_SPEED;
    }

    /**
     * Whether this side's on-ground flag can be trusted: when simulated here, or when not
     * flown by a client.
     */
    public static boolean groundFlagKnown(boolean flownByClient, boolean simulatedHere) {
        return simulatedHere || !flownByClient;
    }

    /** Remaining fraction of a piece's life in [0, 1]; 0 for invalid input. */
    public static float freshness(double elapsedSeconds, float segmentLife) {
        // A negative elapsed time clamps to full freshness 1.
        if (segmentLife <= 0f || !Double.isFinite(elapsedSeconds)) return 0f;
        return (float) clamp01(1.0 - elapsedSeconds / segmentLife);
    }

    /** Alpha ramp over a piece's life: full at birth, zero at death. */
    public static float alpha(float freshness) {
        // Quadratic fade-out: the trail holds its solidity over most of its life and
        // dissipates in the last stretch.
        float rest = 1f - (float) clamp01(freshness);
        // Example: freshness 0.5 gives rest 0.5 and alpha 0.75.
        return 1f - rest * rest;
    }

    /** Width multiplier over a piece's life: 1 at birth, then a taper down to the tail width. */
    public static float widthScale(float freshness) {
        // 0.3 is the literal value of TAIL_WIDTH, and the two must be kept in step. Example:
        // freshness 0 gives 0.3, freshness 1 gives 1.
        return 0.3f + 0.7f * (float) clamp01(freshness);
    }

    /**
     * Ribbon half-width at {@code distance}: the larger of the freshness-scaled base width and
     * a constant-angle floor that keeps distant ribbons from vanishing.
     */
    public static float halfWidth(float proportionalBlocks, double floorAngle,
                                  double distance, float freshness) {
        // Example, core at 20 blocks: the floor is 20 * 0.0014 = 0.028 against a base of 0.03
        // scaled by freshness. The floor wins once freshness drops.
        return (float) Math.max(proportionalBlocks * widthScale(freshness),
                Math.max(0.0, distance) * floorAngle);
    }

    /** Proximity fade multiplier: 0 up to {@link #NEAR_CAMERA}, rising to 1 over {@link #NEAR_FADE} more. */
    public static float nearFade(double distance) {
        // Example: distance 0.5 gives 0, 1.25 gives 0.5, and 2.0 or more gives 1.
        return (float) smooth((distance - NEAR_CAMERA) / NEAR_FADE);
    }

    /** Upper bound of the far fade band's length. */
    public static final double FAR_FADE = 24.0;

    /** Far fade multiplier: 1 before the fade band, 0 at {@code range}; 0 for non-positive ranges. */
    public static float farFade(double distance, double range) {
        // Written as a negation so that NaN ranges also return 0.
        if (!(range > 0)) {
            return 0f;
        }
        // The band is half the range, capped at 24 blocks. Example: range 100 fades from 76 to
        // 100; range 10 fades from 5 to 10.
        double fade = Math.min(FAR_FADE, range * 0.5);
        return (float) (1.0 - smooth(
                (distance - (range - fade)) / fade));
    }

    /** Core-ribbon pull for a piece at {@code distance}, capped at {@link #MAX_CORE_PULL}. */
    public static double corePull(double distance) {
        // Example: 25 blocks gives 0.1. The cap is reached at 50 blocks.
        return Math.min(MAX_CORE_PULL, Math.max(0.0, distance) * CORE_PULL);
    }

    public static final double NEAR_CAMERA = 0.5;

    public static final double NEAR_FADE = 1.5;

    public static final double CORE_PULL = 0.004;

    public static final double MAX_CORE_PULL = 0.2;

    /** Smoothstep on [0, 1]; inputs outside are clamped. */
    static double smooth(double t) {
        double c = clamp01(t);
        // Slope is zero at both ends, so fades start and stop without a kink.
        return c * c * (3 - 2 * c);
    }

    static double clamp01(double value) {
        // NaN maps to 0, so a NaN input to smooth or clamp01 yields 0.
        if (Double.isNaN(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }
}
