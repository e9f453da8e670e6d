package de.synetra.propwash.drone.net;

/**
 * Server-side plausibility checks on client-reported flight state.
 */
public final class StateValidation {

    /**
     * Hard ceiling for every rule's maximum speed, in blocks per second. Also the fallback when a
     * non-finite speed reaches refillRate or speedPlausible.
     */
    public static final double PHYSICS_MAX_SPEED = 150.0;

    /** Overshoot allowance on top of the maximum speed for the refill rate. */
    public static final double SPEED_TOLERANCE = 1.10;

    /** Seconds of movement a single burst may catch up. */
    public static final double BURST_SECONDS = 1.0;

    /** Extra distance on top of the rate budget. */
    public static final double DISTANCE_SLACK = 0.5;

    public static final int MAX_PACKETS_PER_TICK = 4;

    /** Allowed deviation of a quaternion's squared length from 1. */
    public static final double ORIENTATION_TOLERANCE = 0.2;

    /** Number of motors packed into a motor signature. */
    public static final int MOTORS = 4;

    private StateValidation() {}

    // --- real-valued inputs -------------------------------------------------

    public static boolean finite(double a, double b, double c) {
        return Double.isFinite(a) && Double.isFinite(b) && Double.isFinite(c);
    }

    public static boolean finite(float a, float b, float c, float d) {
        return Float.isFinite(a) && Float.isFinite(b) && Float.isFinite(c) && Float.isFinite(d);
    }

    // --- speed limit ----------------------------------------------------------

    /**
     * The maximum speed after clamping: NaN falls back to the physics maximum, non-positive
     * values become 0, and nothing may exceed the physics maximum.
     */
    public static double effectiveMaxSpeed(double ruleMaxSpeed) {
        // NaN must be caught first: it fails the comparison below, and Math.min would pass NaN
        // through. Positive infinity clamps to the physics maximum and negative infinity to 0.
        if (Double.isNaN(ruleMaxSpeed)) return PHYSICS_MAX_SPEED;
        if (ruleMaxSpeed <= 0.0) return 0.0;
        return Math.min(ruleMaxSpeed, PHYSICS_MAX_SPEED);
    }

    /** Refill rate in blocks per second for this maximum speed. */
    public static double refillRate(double maxSpeed) {
        // Example: maxSpeed 20 gives 22 blocks per second. NaN or infinity gives 150 * 1.10 = 165.
        double m = Double.isFinite(maxSpeed) ? Math.max(0.0, maxSpeed) : PHYSICS_MAX_SPEED;
        return m * SPEED_TOLERANCE;
    }

    /** The biggest single-packet distance that maximum speed plus burst still covers. */
    public static double burstDistance(double maxSpeed) {
        // Example: maxSpeed 20 gives 22 * 1.0 + 0.5 = 22.5 blocks.
        return refillRate(maxSpeed) * BURST_SECONDS + DISTANCE_SLACK;
    }

    // --- orientation -----------------------------------------------------------

    /** A usable quaternion: finite components and |q| ≈ 1 within tolerance. */
    public static boolean orientationUsable(float x, float y, float z, float w) {
        if (!finite(x, y, z, w)) return false;
        // Components are widened before squaring so float rounding does not eat into the
        // tolerance. The accepted squared length is 0.8 to 1.2.
        double len2 = (double) x * x + (double) y * y + (double) z * z + (double) w * w;
        return Math.abs(len2 - 1.0) <= ORIENTATION_TOLERANCE;
    }

    // --- velocity ------------------------------------------------------------

    /** Whether the reported velocity is finite and within the allowed speed. */
    public static boolean speedPlausible(float vx, float vy, float vz, double maxSpeed) {
        if (!Float.isFinite(vx) || !Float.isFinite(vy) || !Float.isFinite(vz)) return false;
        double m = Double.isFinite(maxSpeed) ? Math.max(0.0, maxSpeed) : PHYSICS_MAX_SPEED;
        // Looser than the refill rate (1.25 rather than 1.10, plus 1 block per second). Squared
        // lengths are compared to avoid a square root. Example: 20 gives 26, so the limit is 676.
        double budget = m * 1.25 + 1.0;     // blocks per second
        return (double) vx * vx + (double) vy * vy + (double) vz * vz <= budget * budget;
    }

    // --- battery ---------------------------------------------------------------

    /**
     * Server-side battery acceptance: the reported charge is never allowed to rise above the
     * previous one.
     */
    public static float acceptBattery(float reported, float previous) {
        // Example: reported 0.9 against previous 0.7 keeps 0.7. A NaN on either side counts as 0,
        // so the result is 0.
        return Math.min(unit(reported), unit(previous));
    }

    public static float unit(float value) {
        if (Float.isNaN(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }

    // --- motor signature ---------------------------------------------------------

    public static int packMotors(float m0, float m1, float m2, float m3) {
        // One byte per motor, m0 in the lowest byte. With m3 at or above about 0.5 the sign bit is
        // set and the packed int is negative.
        return toByte(m0) | toByte(m1) << 8 | toByte(m2) << 16 | toByte(m3) << 24;
    }

    public static float unpackMotor(int packed, int motor) {
        if (motor < 0 || motor >= MOTORS) return 0f;
        // Resolution is 1/255. A motor index outside 0 to 3 reads as 0.
        return ((packed >>> (8 * motor)) & 0xFF) / 255f;
    }

    /** Mean motor load in [0,1]. */
    public static float averageMotor(int packed) {
        float sum = 0f;
        for (int i = 0; i < MOTORS; i++) sum += unpackMotor(packed, i);
        return sum / MOTORS;
    }

    private static int toByte(float value) {
        // Example: 0.5 maps to 127.5, which rounds to 128. Clamping through unit keeps the result
        // within 0 to 255.
        return Math.round(unit(value) * 255f) & 0xFF;
    }
}
