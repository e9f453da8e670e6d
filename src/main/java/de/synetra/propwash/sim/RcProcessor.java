package de.synetra.propwash.sim;

/**
 * The RC front end: deadband and a {@link Pt2} setpoint filter on the three stick axes, a
 * {@link Pt2} on the throttle stick followed by the throttle curve.
 *
 * <p>Deadband is applied to the filter's input; expo/super-rate shaping lives in {@link RateCurves}
 * downstream.
 */
final class RcProcessor {

    private final Pt2 roll = new Pt2();
    private final Pt2 pitch = new Pt2();
    private final Pt2 yaw = new Pt2();
    private final Pt2 throttle = new Pt2();

    double rollOut;
    double pitchOut;
    double yawOut;
    double throttleStick;
    double throttleOut;

    /**
     * Re-derives the coefficients of all four channel filters for the given cutoff and timestep.
     */
    void configure(double cutoffHz, double dt) {
        roll.configure(cutoffHz, dt);
        pitch.configure(cutoffHz, dt);
        yaw.configure(cutoffHz, dt);
        throttle.configure(cutoffHz, dt);
    }

    /**
     * Stick deadband: the travel around center maps to zero, and the remaining travel is re-based
     * so full stick still reaches +-1. 0 is off.
     */
    static double deadband(double x, double band) {
        // A zero or negative band passes the input through unchanged.
        if (band <= 0.0) {
            return x;
        }
        double a = Math.abs(x) - band;
        if (a <= 0.0) {
            return 0.0;
        }
        // With band 0.1, a stick of 0.55 gives 0.45 / 0.9 = 0.5, and full stick still gives 1.0. A
        // band of 1 would divide by zero.
        return Math.signum(x) * a / (1.0 - band);
    }

    /** Seeds the filters and outputs with the given sticks, so a start begins at the commanded condition. */
    void reset(double rollIn, double pitchIn, double yawIn, double throttleIn, RateProfile rates, PidProfile pid) {
        roll.reset(deadband(rollIn, rates.rcDeadband));
        pitch.reset(deadband(pitchIn, rates.rcDeadband));
        yaw.reset(deadband(yawIn, rates.yawDeadband));
        // Throttle gets no deadband.
        throttle.reset(throttleIn);
        rollOut = roll.value();
        pitchOut = pitch.value();
        yawOut = yaw.value();
        throttleStick = throttleIn;
        // The curve is applied to the raw throttle here. Update applies it to the filtered,
        // clamped stick instead.
        throttleOut = ThrottleCurve.apply(pid, throttleIn);
    }

    /** Filters the four raw controls and updates the RC outputs. */
    void update(double rollIn, double pitchIn, double yawIn, double throttleIn, RateProfile rates, PidProfile pid) {
        // The output is bounded to ±1 whatever the input range, since the deadband only rescales.
        rollOut = SimMath.clamp(roll.apply(deadband(rollIn, rates.rcDeadband)), -1.0, 1.0);
        pitchOut = SimMath.clamp(pitch.apply(deadband(pitchIn, rates.rcDeadband)), -1.0, 1.0);
        yawOut = SimMath.clamp(yaw.apply(deadband(yawIn, rates.yawDeadband)), -1.0, 1.0);
        // Throttle is bounded to 0..1 before the curve sees it.
        throttleStick = SimMath.clamp01(throttle.apply(throttleIn));
        throttleOut = ThrottleCurve.apply(pid, throttleStick);
    }
}
