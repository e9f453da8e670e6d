/*
 * A mutable bundle of controller tuning values: three per-axis gain sets, output limits,
 * self-level and horizon settings, I-term relax, TPA, airmode, motor output and throttle-curve
 * settings. axis() maps an Axis value onto one of the three axis objects. copy() builds a fresh
 * profile and copies every field, giving the new profile its own AxisPid objects. sanitize()
 * repairs a profile in place against the private DEFAULTS instance, which is built from the field
 * initializers: null references are replaced, and each number is passed to SimMath.sanitize with
 * its allowed range and its default.
 */
package de.synetra.propwash.sim;

/**
 * All tuning-relevant controller settings.
 */
public final class PidProfile {

    /** Where these values came from: derived automatically (DERIVED) or
     *  hand-edited (CUSTOM). */
    public PidSource source = PidSource.DERIVED;
    /** Build the DERIVED values were computed for. */
    public String derivedForBuild = "";
    /** PID-affecting filter settings the DERIVED values were computed for. */
    public String derivedForFilters = "";

    /**
     * These initializers also act as the per-axis fallbacks, because sanitize() reads them back
     * through DEFAULTS.
     */
    public AxisPid roll  = new AxisPid(42, 49, 31, 120);
    public AxisPid pitch = new AxisPid(43, 51, 32, 120);
    public AxisPid yaw   = new AxisPid(51, 67, 0, 120);

    /** pid_sum_limit (roll/pitch). */
    public double pidSumLimit = 500;
    /** pid_sum_limit_yaw. */
    public double pidSumLimitYaw = 400;
    /** itermLimit: windup clamp on the integral term. */
    public double itermLimit = 400;
    /** Feedforward lowpass cutoff (Hz). */
    public double feedforwardSmoothingHz = 30.0;
    /** feedforward_max_rate_limit, 0..100 (percent). */
    public double ffMaxRateLimitPercent = 90;

    public double angleStrength = 107; // anglerate_gain, 0..200 (percent)
    public double angleLimitDeg = 60;  // 10..85 (degrees)

    public double angleFeedforwardPercent = 100; // anglerate_feedforward, 0..200
    public double angleMaxRateDps = 500;         // anglerate_max, 100..1998

    public double angleEarthRefPercent = 100;    // anglerate_earth_ref, 0..100

    public double horizonStrength = 50;          // horizonrate_gain, 0..200 (percent)
    public double horizonStickTransitionPercent = 75; // horizonrate_stick_transition, 10..100
    public double horizonLimitDeg = 135;         // 10..180

    /**
     * sanitize() only replaces a null mode; any non-null mode is kept as it is.
     */
    public ItermRelaxMode itermRelax = ItermRelaxMode.RP;
    /**
     * sanitize() bounds the cutoff to 1..50 Hz and the threshold on the next line to 5..200 deg/s.
     */
    public double itermRelaxCutoffHz = 15;
    public double itermRelaxThresholdDps = 40;

    public double antiGravityGain = 80; // 0..250

    /**
     * Like itermRelax, a null mode is restored from DEFAULTS and nothing else is checked.
     */
    public TpaMode tpaMode = TpaMode.D;
    /** tpa_rate, 0..100 (percent). */
    public double tpaRatePercent = 65;
    /**
     * Unlike the percent fields, this is a fraction, and sanitize() bounds it to 0..0.95.
     */
    public double tpaBreakpoint = 0.35;

    /**
     * No range applies to a boolean, so sanitize() never touches airmode or propsOut.
     */
    public boolean airmode = true;
    public double airmodeStartThrottlePercent = 25; // 0..50 (airmode_start_throttle)
    /**
     * sanitize() bounds the idle to 0..20 percent.
     */
    public double motorIdlePercent = 5.5;

    /** ESC linearization, 0..100 (percent). */
    public double thrustLinearPercent = 0;
    /** VBAT sag compensation, 0..100 (percent). */
    public double vbatSagCompensationPercent = 0;
    /** Ceiling on the motor output command, 25..100 (percent). */
    public double motorOutputLimitPercent = 100;
    /** true = propellers mounted facing outward. */
    public boolean propsOut = false;

    /** Throttle curve: mid point (fraction of the throttle range) and expo. */
    public double throttleMid = 0.5;
    /**
     * sanitize() bounds the expo to 0..1 and the mid point to 0.05..0.95, which keeps the mid
     * point off both ends of the range.
     */
    public double throttleExpo = 0.0;

    /** throttle_limit_type. */
    public ThrottleLimitType throttleLimitType = ThrottleLimitType.OFF;
    /** throttle_limit_percent, 25..100. */
    public double throttleLimitPercent = 100;

    /**
     * The switch covers every Axis constant, so no default branch is needed. It returns the live
     * field, so changes made through the result alter this profile. It can return null until
     * sanitize() has filled the axes in.
     */
    public AxisPid axis(Axis axis) {
        return switch (axis) {
            case ROLL -> roll;
            case PITCH -> pitch;
            case YAW -> yaw;
        };
    }

    /**
     * The new profile starts with the initializer values, and each field is then overwritten. A
     * field added to the class without a line here would come out at its default rather than its
     * copied value.
     */
    public PidProfile copy() {
        PidProfile c = new PidProfile();
        c.source = source;
        c.derivedForBuild = derivedForBuild;
        c.derivedForFilters = derivedForFilters;
        // A null axis stays null in the copy, so only sanitize() fills in missing axes.
        c.roll = roll == null ? null : roll.copy();
        c.pitch = pitch == null ? null : pitch.copy();
        c.yaw = yaw == null ? null : yaw.copy();
        c.pidSumLimit = pidSumLimit;
        c.pidSumLimitYaw = pidSumLimitYaw;
        c.itermLimit = itermLimit;
        c.feedforwardSmoothingHz = feedforwardSmoothingHz;
        c.ffMaxRateLimitPercent = ffMaxRateLimitPercent;
        c.angleStrength = angleStrength;
        c.angleLimitDeg = angleLimitDeg;
        c.angleFeedforwardPercent = angleFeedforwardPercent;
        c.angleMaxRateDps = angleMaxRateDps;
        c.angleEarthRefPercent = angleEarthRefPercent;
        c.horizonStrength = horizonStrength;
        c.horizonStickTransitionPercent = horizonStickTransitionPercent;
        c.horizonLimitDeg = horizonLimitDeg;
        c.itermRelax = itermRelax;
        c.itermRelaxCutoffHz = itermRelaxCutoffHz;
        c.itermRelaxThresholdDps = itermRelaxThresholdDps;
        c.antiGravityGain = antiGravityGain;
        c.tpaMode = tpaMode;
        c.tpaRatePercent = tpaRatePercent;
        c.tpaBreakpoint = tpaBreakpoint;
        c.airmode = airmode;
        c.airmodeStartThrottlePercent = airmodeStartThrottlePercent;
        c.motorIdlePercent = motorIdlePercent;
        c.thrustLinearPercent = thrustLinearPercent;
        c.vbatSagCompensationPercent = vbatSagCompensationPercent;
        c.motorOutputLimitPercent = motorOutputLimitPercent;
        c.propsOut = propsOut;
        c.throttleMid = throttleMid;
        c.throttleExpo = throttleExpo;
        c.throttleLimitType = throttleLimitType;
        c.throttleLimitPercent = throttleLimitPercent;
        return c;
    }

    /**
     * The nulls are filled before the per-axis calls, because roll.sanitize(...) on a null roll
     * would throw.
     */
    public void sanitize() {
        PidProfile d = DEFAULTS;
        if (source == null) source = PidSource.DERIVED;
        if (derivedForBuild == null) derivedForBuild = "";
        if (derivedForFilters == null) derivedForFilters = "";
        // This is a copy rather than the DEFAULTS object itself. Sharing it would let later edits
        // to this profile change the fallback for every profile.
        if (roll == null) roll = d.roll.copy();
        if (pitch == null) pitch = d.pitch.copy();
        if (yaw == null) yaw = d.yaw.copy();
        // Each axis is checked against its own default, so yaw falls back to yaw's values and not
        // roll's.
        roll.sanitize(d.roll);
        pitch.sanitize(d.pitch);
        yaw.sanitize(d.yaw);
        // Roll/pitch and yaw share the 100..1000 range, but each falls back to its own default of
        // 500 or 400.
        pidSumLimit = SimMath.sanitize(pidSumLimit, 100, 1000, d.pidSumLimit);
        pidSumLimitYaw = SimMath.sanitize(pidSumLimitYaw, 100, 1000, d.pidSumLimitYaw);
        // A limit of 0 is inside the range here, unlike the 100 minimum for the sum limits.
        itermLimit = SimMath.sanitize(itermLimit, 0, 1000, d.itermLimit);
        feedforwardSmoothingHz = SimMath.sanitize(feedforwardSmoothingHz, 5, 200, d.feedforwardSmoothingHz);
        ffMaxRateLimitPercent = SimMath.sanitize(ffMaxRateLimitPercent, 0, 100, d.ffMaxRateLimitPercent);
        angleStrength = SimMath.sanitize(angleStrength, 0, 200, d.angleStrength);
        angleLimitDeg = SimMath.sanitize(angleLimitDeg, 10, 85, d.angleLimitDeg);
        angleFeedforwardPercent = SimMath.sanitize(angleFeedforwardPercent, 0, 200, d.angleFeedforwardPercent);
        angleMaxRateDps = SimMath.sanitize(angleMaxRateDps, 100, 1998, d.angleMaxRateDps);
        angleEarthRefPercent = SimMath.sanitize(angleEarthRefPercent, 0, 100, d.angleEarthRefPercent);
        horizonStrength = SimMath.sanitize(horizonStrength, 0, 200, d.horizonStrength);
        horizonStickTransitionPercent = SimMath.sanitize(horizonStickTransitionPercent, 10, 100, d.horizonStickTransitionPercent);
        horizonLimitDeg = SimMath.sanitize(horizonLimitDeg, 10, 180, d.horizonLimitDeg);
        if (itermRelax == null) itermRelax = d.itermRelax;
        itermRelaxCutoffHz = SimMath.sanitize(itermRelaxCutoffHz, 1, 50, d.itermRelaxCutoffHz);
        itermRelaxThresholdDps = SimMath.sanitize(itermRelaxThresholdDps, 5, 200, d.itermRelaxThresholdDps);
        antiGravityGain = SimMath.sanitize(antiGravityGain, 0, 250, d.antiGravityGain);
        if (tpaMode == null) tpaMode = d.tpaMode;
        tpaRatePercent = SimMath.sanitize(tpaRatePercent, 0, 100, d.tpaRatePercent);
        tpaBreakpoint = SimMath.sanitize(tpaBreakpoint, 0, 0.95, d.tpaBreakpoint);
        airmodeStartThrottlePercent = SimMath.sanitize(airmodeStartThrottlePercent, 0, 50, d.airmodeStartThrottlePercent);
        motorIdlePercent = SimMath.sanitize(motorIdlePercent, 0, 20, d.motorIdlePercent);
        thrustLinearPercent = SimMath.sanitize(thrustLinearPercent, 0, 100, d.thrustLinearPercent);
        vbatSagCompensationPercent = SimMath.sanitize(vbatSagCompensationPercent, 0, 100, d.vbatSagCompensationPercent);
        // The motor output ceiling and the throttle limit below share the range 25..100.
        motorOutputLimitPercent = SimMath.sanitize(motorOutputLimitPercent, 25, 100, d.motorOutputLimitPercent);
        throttleMid = SimMath.sanitize(throttleMid, 0.05, 0.95, d.throttleMid);
        throttleExpo = SimMath.sanitize(throttleExpo, 0, 1, d.throttleExpo);
        if (throttleLimitType == null) throttleLimitType = d.throttleLimitType;
        throttleLimitPercent = SimMath.sanitize(throttleLimitPercent, 25, 100, d.throttleLimitPercent);
    }

    /**
     * New instances never read this field, so creating it during class initialization is fine. It
     * is private and sanitize() only reads it or copies its axes, so it keeps the initializer
     * values.
     */
    private static final PidProfile DEFAULTS = new PidProfile();
}
