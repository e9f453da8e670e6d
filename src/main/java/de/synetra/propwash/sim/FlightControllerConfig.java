/*
 * Bundles the rate, PID, filter and hold settings with the arming and failsafe limits and the 3D
 * dead zone. defaultsFor fills the PID gains from the airframe, copy makes a deep copy, and
 * sanitize repairs nulls and out-of-range values.
 */
package de.synetra.propwash.sim;

public final class FlightControllerConfig {
    // Default 3D throttle dead zone around mid stick.
    public static final double DEADBAND_3D = 0.05;
    public static final double ARM_ANGLE_MIN = 0.0;
    public static final double ARM_ANGLE_MAX = 180.0;
    public static final double ARM_ANGLE_DEFAULT = 25.0;

    public int version = 1;
    public RateProfile rates = new RateProfile();
    public PidProfile pid = new PidProfile();
    public FilterSettings filters = new FilterSettings();
    public HoldSettings hold = new HoldSettings();
    public double armMaxTiltDeg = 25.0;
    public double armThrottleMax = 0.05;
    public double failsafeDelayS = 0.3;
    public double failsafeLandingS = 1.5;
    // 3D dead zone, 0.0..0.2 of stick range.
    public double deadband3d = DEADBAND_3D;

    public static FlightControllerConfig defaultsFor(AirframeSpec params) {
        FlightControllerConfig c = new FlightControllerConfig();
        // Gains are derived against the default filter settings created with this config.
        c.pid = PidAutoTune.derive(params, c.filters, c.pid);
        return c;
    }

    public FlightControllerConfig copy() {
        FlightControllerConfig c = new FlightControllerConfig();
        c.version = version;
        // Sub-objects are copied, not shared; a null stays null.
        c.rates = rates == null ? null : rates.copy();
        c.pid = pid == null ? null : pid.copy();
        c.filters = filters == null ? null : filters.copy();
        c.hold = hold == null ? null : hold.copy();
        c.armMaxTiltDeg = armMaxTiltDeg;
        c.armThrottleMax = armThrottleMax;
        c.failsafeDelayS = failsafeDelayS;
        c.failsafeLandingS = failsafeLandingS;
        c.deadband3d = deadband3d;
        return c;
    }

    /**
     * Nulls are replaced before each part is sanitized, so every sub-object is non-null
     * afterwards. Scalars go to SimMath.sanitize with a range and fallback; arm tilt, for example,
     * uses 0..180 degrees with fallback 25.
     */
    public void sanitize() {
        if (version <= 0) {
            version = 1;
        }
        if (rates == null) {
            rates = new RateProfile();
        }
        if (pid == null) {
            pid = new PidProfile();
        }
        if (filters == null) {
            filters = new FilterSettings();
        }
        if (hold == null) {
            hold = new HoldSettings();
        }
        rates.sanitize();
        pid.sanitize();
        filters.sanitize();
        hold.sanitize();
        armMaxTiltDeg = SimMath.sanitize(armMaxTiltDeg, ARM_ANGLE_MIN, ARM_ANGLE_MAX, ARM_ANGLE_DEFAULT);
        armThrottleMax = SimMath.sanitize(armThrottleMax, 0.0, 0.3, 0.05);
        // Failsafe delay uses 0.05..10 s, landing 0..60 s, and arm throttle 0..0.3.
        failsafeDelayS = SimMath.sanitize(failsafeDelayS, 0.05, 10.0, 0.3);
        failsafeLandingS = SimMath.sanitize(failsafeLandingS, 0.0, 60.0, 1.5);
        deadband3d = SimMath.sanitize(
                deadband3d, 0.0, 0.2, FlightControllerConfig.DEADBAND_3D);
    }
}
