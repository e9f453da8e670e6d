/*
 * Holds a pilot's rescue settings as mutable public fields, together with each numeric field's
 * allowed range and default. copy duplicates every field into a new instance. sanitize restores
 * missing enums and brings every ranged number back within its bounds.
 */
package de.synetra.propwash.rescue;

public final class RescueSettings {
    public static final double MIN_ALTITUDE = 3;
    public static final double MAX_ALTITUDE = 100;
    public static final double MIN_SPEED = 2;
    public static final double MAX_SPEED = 25;
    public static final double MIN_DESCENT = 0.5;
    public static final double MAX_DESCENT = 5;
    public static final double MIN_CLEARANCE = 0.5;
    public static final double MAX_CLEARANCE = 4;

    /**
     * A minDistance of 0 is within range.
     */
    public static final double MIN_DISTANCE_LIMIT = 0;
    public static final double MAX_DISTANCE_LIMIT = 50;

    /**
     * Bounds for stickOverrideThreshold.
     */
    public static final double MIN_OVERRIDE = 0.1;
    public static final double MAX_OVERRIDE = 0.9;

    public FailsafeAction failsafeAction = FailsafeAction.RETURN_HOME;
    public HomeMode homeMode = HomeMode.FIRST_ARM;

    public double altitude = 15;

    public double speed = 8;

    public double descentRate = 2;

    public boolean obstacleAvoidance = true;

    public double clearance = 1;

    public double minDistance = 8;

    public boolean autoLand = true;

    public boolean stickOverride = true;
    public double stickOverrideThreshold = 0.3;

    public RescueSettings copy() {
        RescueSettings c = new RescueSettings();
        // Every field is copied here by hand, so a new field needs its own line, and one in
        // sanitize if it has a range.
        c.failsafeAction = failsafeAction;
        c.homeMode = homeMode;
        c.altitude = altitude;
        c.speed = speed;
        c.descentRate = descentRate;
        c.obstacleAvoidance = obstacleAvoidance;
        c.clearance = clearance;
        c.minDistance = minDistance;
        c.autoLand = autoLand;
        c.stickOverride = stickOverride;
        c.stickOverrideThreshold = stickOverrideThreshold;
        return c;
    }

    // Replaces missing values with defaults, non-finite numbers with defaults, and clamps the rest to their ranges.
    public void sanitize() {
        if (failsafeAction == null) {
            failsafeAction = FailsafeAction.RETURN_HOME;
        }
        if (homeMode == null) {
            homeMode = HomeMode.FIRST_ARM;
        }
        // Each fallback matches the field's initializer, so a non-finite value returns to what a
        // new instance holds.
        altitude = clamp(altitude, MIN_ALTITUDE, MAX_ALTITUDE, 15);
        speed = clamp(speed, MIN_SPEED, MAX_SPEED, 8);
        descentRate = clamp(descentRate, MIN_DESCENT, MAX_DESCENT, 2);
        clearance = clamp(clearance, MIN_CLEARANCE, MAX_CLEARANCE, 1);
        minDistance = clamp(minDistance, MIN_DISTANCE_LIMIT, MAX_DISTANCE_LIMIT, 8);
        stickOverrideThreshold = clamp(stickOverrideThreshold, MIN_OVERRIDE, MAX_OVERRIDE, 0.3);
    }

    private static double clamp(double value, double min, double max, double fallback) {
        // NaN would survive Math.max and Math.min, so non-finite values take the fallback instead.
        // Positive infinity therefore becomes the default, not the maximum.
        if (!Double.isFinite(value)) {
            return fallback;
        }
        // For example, with altitude bounds 3 and 100, an altitude of 150 becomes 100 and an
        // altitude of 1 becomes 3.
        return Math.max(min, Math.min(max, value));
    }
}
