/*
 * Runs one flight-controller cycle per update call. RC processing produces stick outputs and
 * throttle, gyro readings are low-passed, the stabilization mode turns sticks into per-axis rate
 * setpoints, three AxisPidController instances compute axis outputs, and the Mixer turns them into
 * four motor commands mapped to signed duties. configure must run before reset or update, since
 * both read the stored profiles; updateProfiles later swaps the rate and PID tables while keeping
 * the loop rate. State carried between cycles includes the filters, the airmode latch, last-cycle
 * saturation, and the 3D direction with its I-term hold.
 */
package de.synetra.propwash.sim;

final class FlightController {
    static final double ANTI_GRAVITY_HZ = 5.0;
    // Bus voltage low-pass for sag compensation.
    static final double SAG_FILTER_HZ = 1.0;
    // I-term freeze after a 3D thrust reversal, in seconds.
    static final double REVERSAL_ITERM_HOLD_S = 0.25;
    final RcProcessor rc = new RcProcessor();
    final AttitudeController attitude = new AttitudeController();

    final AxisPidController[] axes = {new AxisPidController(), new AxisPidController(), new AxisPidController()};
    final Mixer mixer = new Mixer();

    private final Pt1[] gyroFilter = {new Pt1(), new Pt1(), new Pt1()};
    private final Pt1 antiGravityFilter = new Pt1();
    private final Pt1 sagFilter = new Pt1();

    /**
     * Per-cycle outputs read by callers: filtered gyro and setpoints per axis, and duty and
     * linearized output per motor.
     */
    final double[] gyro = new double[3];
    final double[] setpoint = new double[3];
    final double[] setpointFf = new double[3];
    final double[] duty = new double[4];
    final double[] motorOutput = new double[4];

    private AirframeSpec params;
    private FilterSettings filters;
    private RateProfile rates;
    private PidProfile pid;
    /**
     * PID period in seconds, divider / 2000: a divider of 2 gives 0.001 s.
     */
    double dt;
    int divider = 1;
    /**
     * Set once throttle reaches the airmode start level while armed; only reset() clears it, so it
     * survives throttle cuts.
     */
    boolean airmodeLatched;
    boolean airmodeJustLatched;
    /**
     * Saturation from the previous cycle's PID sums or mixer, passed into this cycle's axis
     * updates.
     */
    boolean saturatedPrev;
    double throttleOut;
    StabMode activeMode = StabMode.ACRO;
    // 3D runtime state: thrust direction and the post-reversal I-term hold.
    boolean mode3dActive;
    int direction3d = 1;
    double reversalHoldS;
    // The anti-gravity filter is reseeded with the signed throttle on entering 3D.
    private boolean antiGravity3dPrimed;

    /**
     * Binds the airframe and settings, derives dt from the loop divider, configures every filter
     * and controller at that dt, and applies the gains. The FilterSettings object is kept by
     * reference for later updateProfiles calls.
     */
    void configure(AirframeSpec params, FlightControllerConfig config, FilterSettings filters) {
        this.params = params;
        this.filters = filters;
        this.rates = config.rates;
        this.pid = config.pid;
        divider = filters.pidLoop.divider();
        dt = divider / 2000.0;
        rc.configure(filters.rcSmoothingHz, dt);
        attitude.configure(pid.feedforwardSmoothingHz, dt);
        for (int a = 0; a < 3; a++) {
            gyroFilter[a].configure(filters.gyroLpfHz, dt);
            axes[a].configure(pid.itermRelaxCutoffHz, pid.feedforwardSmoothingHz,
                    filters.dtermLpf1Hz, filters.dtermLpf2Hz, dt);
        }
        antiGravityFilter.configure(ANTI_GRAVITY_HZ, dt);
        sagFilter.configure(SAG_FILTER_HZ, dt);
        applyGains();
    }

    // Rebinds controller gains from the PID profile and the airframe authority.
    void applyGains() {
        axes[FcAxes.ROLL].setGains(pid.roll, params.authorityRoll);
        axes[FcAxes.PITCH].setGains(pid.pitch, params.authorityPitch);
        // Yaw gains pair with authorityYawInstant.
        axes[FcAxes.YAW].setGains(pid.yaw, params.authorityYawInstant);
    }

    // Live profile change: swaps rate/PID tables and reconfigures without touching the loop rate
    // or the gyro filters.
    void updateProfiles(FlightControllerConfig config) {
        this.rates = config.rates;
        this.pid = config.pid;
        attitude.configure(pid.feedforwardSmoothingHz, dt);
        for (int a = 0; a < 3; a++) {
            // D-term cutoffs come from the FilterSettings stored by configure.
            axes[a].configure(pid.itermRelaxCutoffHz, pid.feedforwardSmoothingHz,
                    filters.dtermLpf1Hz, filters.dtermLpf2Hz, dt);
        }
        applyGains();
    }

    // Start state: gyro filters and D-term history carry the rest reading so the first
    // armed sample cannot produce a derivative spike.
    void reset(double[] gyroRaw, double voltage, double roll, double pitch, double yaw, double throttle) {
        for (int a = 0; a < 3; a++) {
            gyroFilter[a].reset(gyroRaw[a]);
            gyro[a] = gyroRaw[a];
            axes[a].reset(gyroRaw[a], 0.0);
            setpoint[a] = 0.0;
            setpointFf[a] = 0.0;
        }
        // rc.reset reads the rate and PID profiles, so configure must have run first. The
        // anti-gravity filter is then seeded with the resulting throttle so the first update sees
        // no step.
        rc.reset(roll, pitch, yaw, throttle, rates, pid);
        attitude.reset();
        antiGravityFilter.reset(rc.throttleOut);
        sagFilter.reset(voltage);
        airmodeLatched = false;
        airmodeJustLatched = false;
        saturatedPrev = false;
        throttleOut = 0.0;
        mode3dActive = false;
        direction3d = 1;
        reversalHoldS = 0.0;
        antiGravity3dPrimed = false;
        for (int a = 0; a < 4; a++) {
            duty[a] = 0.0;
            motorOutput[a] = 0.0;
        }
    }

    void update(double roll, double pitch, double yaw, double throttle, StabMode mode,
                boolean armed, RigidBody B, double[] gyroRaw, double voltage) {
        // Non-3D overload: passes mode3d false and the default dead zone.
        update(roll, pitch, yaw, throttle, mode, armed, B, gyroRaw, voltage, false, FlightControllerConfig.DEADBAND_3D);
    }

    /**
     * Throttle and 3D direction are resolved first because airmode, I-term gating, anti-gravity
     * and TPA all read thr. The mixer needs all three axis outputs, and the duty mapping needs the
     * mixer result.
     */
    void update(double roll, double pitch, double yaw, double throttle, StabMode mode,
                boolean armed, RigidBody B, double[] gyroRaw, double voltage, boolean mode3d, double deadband3d) {
        PidProfile p = pid;
        RateProfile rt = rates;
        double dt = this.dt;

        rc.update(roll, pitch, yaw, throttle, rt, p);
        double thr = rc.throttleOut;
        if (mode3d) {
            // In 3D the throttle comes from the stick's distance from center, not from
            // rc.throttleOut; magnitude3d also updates direction3d.
            thr = ThrottleCurve.apply(p, magnitude3d(rc.throttleStick, deadband3d, armed));
        } else {
            // Leaving 3D resets the direction to forward, reseeds the anti-gravity filter with the
            // processed throttle and re-primes anti-gravity for the next 3D entry.
            if (antiGravity3dPrimed) {
                antiGravityFilter.reset(thr);
            }
            direction3d = 1;
            reversalHoldS = 0.0;
            antiGravity3dPrimed = false;
        }
        mode3dActive = mode3d;
        // Direction-signed throttle, used only for anti-gravity: a flip from forward to reverse at
        // 0.4 steps it from 0.4 to -0.4.
        double signed = (mode3d && direction3d < 0) ? -thr : thr;
        for (int a = 0; a < 3; a++) {
            gyro[a] = gyroFilter[a].apply(gyroRaw[a]);
        }
        double busFiltered = sagFilter.apply(voltage);

        double rs = rc.rollOut;
        double ps = rc.pitchOut;
        double ys = rc.yawOut;

        RatesType type = rt.type;
        activeMode = mode;
        // The default case covers ACRO and any other mode, giving plain rate setpoints, and clears
        // attitude state every cycle.
        switch (mode) {
            case ANGLE: {
                double yawRate = RateCurves.rateDps(type, rt.yaw, ys);
                attitude.angle(B, rs, ps, yawRate, p, dt, setpoint);
                // In ANGLE only the yaw setpoint feeds feedforward.
                setpointFf[FcAxes.ROLL] = 0.0;
                setpointFf[FcAxes.PITCH] = 0.0;
                setpointFf[FcAxes.YAW] = setpoint[FcAxes.YAW];
                break;
            }
            case HORIZON: {
                setpoint[FcAxes.ROLL] = RateCurves.rateDps(type, rt.roll, rs);
                setpoint[FcAxes.PITCH] = RateCurves.rateDps(type, rt.pitch, ps);
                setpoint[FcAxes.YAW] = RateCurves.rateDps(type, rt.yaw, ys);
                for (int a = 0; a < 3; a++) {
                    // Feedforward is copied before attitude.horizon adjusts setpoint, so it keeps
                    // the pure stick rates.
                    setpointFf[a] = setpoint[a];
                }
                attitude.horizon(B, rs, ps, p, setpoint);
                break;
            }
            default: {
                setpoint[FcAxes.ROLL] = RateCurves.rateDps(type, rt.roll, rs);
                setpoint[FcAxes.PITCH] = RateCurves.rateDps(type, rt.pitch, ps);
                setpoint[FcAxes.YAW] = RateCurves.rateDps(type, rt.yaw, ys);
                for (int a = 0; a < 3; a++) {
                    setpointFf[a] = setpoint[a];
                }
                attitude.reset();
                break;
            }
        }

        // Airmode latches once throttle first reaches the configured start level.
        airmodeJustLatched = false;
        if (armed && p.airmode && !airmodeLatched && thr >= p.airmodeStartThrottlePercent / 100.0) {
            airmodeLatched = true;
            airmodeJustLatched = true;
        }
        // The latch takes effect only while armed and with airmode enabled in the profile.
        boolean airmodeActive = armed && p.airmode && airmodeLatched;

        // I-term runs once armed and airmode is latched (or above 5% throttle without airmode);
        // in 3D the post-reversal hold freezes it.
        boolean iActive = armed && (p.airmode ? airmodeLatched : (thr > 0.05));
        // Anti-gravity boost from fast throttle changes; in 3D it follows the direction-signed throttle.
        double ag;
        if (mode3d) {
            if (reversalHoldS > 0.0) {
                reversalHoldS -= dt;
                iActive = false;
            }
            // On the first 3D cycle the filter is seeded with the signed throttle, so entering 3D
            // gives no anti-gravity boost.
            if (!antiGravity3dPrimed) {
                antiGravityFilter.reset(signed);
                antiGravity3dPrimed = true;
            }
            double agSigned = antiGravityFilter.apply(signed);
            ag = 1.0 + p.antiGravityGain / 20.0 * SimMath.clamp01(8.0 * Math.abs(signed - agSigned));
        } else {
            double agThr = antiGravityFilter.apply(thr);
            // The boost grows with the gap between throttle and its 5 Hz low-pass and saturates at
            // a gap of 0.125: gain 10, throttle 0.6 and filtered 0.55 give 1 + 0.5 × 0.4 = 1.2.
            // Yaw gets 1.0.
            ag = 1.0 + p.antiGravityGain / 20.0 * SimMath.clamp01(8.0 * Math.abs(thr - agThr));
        }
        // Gains stay full below the breakpoint and fall linearly to 1 − rate at full throttle:
        // rate 50 %, breakpoint 0.5 and throttle 0.75 give 1 − 0.5 × 0.5 = 0.75. The 1e-6 floor
        // avoids division by zero at breakpoint 1. P is scaled only in PD mode.
        double tpa = 1.0 - p.tpaRatePercent / 100.0
                * SimMath.clamp01((thr - p.tpaBreakpoint) / Math.max(1.0e-6, 1.0 - p.tpaBreakpoint));
        double tpaP = (p.tpaMode == TpaMode.PD) ? tpa : 1.0;

        // The profile stores these limits in thousandths and percent.
        double iLimit = p.itermLimit / 1000.0;
        double ffLimit = p.ffMaxRateLimitPercent / 100.0;
        ItermRelaxMode relaxMode = p.itermRelax;
        boolean anySumSat = false;
        for (int a = 0; a < 3; a++) {
            boolean yawAxis = a == FcAxes.YAW;
            // RP relaxes roll and pitch only; RPY relaxes all three axes.
            boolean relaxOn = relaxMode == ItermRelaxMode.RPY
                    || (relaxMode == ItermRelaxMode.RP && !yawAxis);
            double sumLimit = (yawAxis ? p.pidSumLimitYaw : p.pidSumLimit) / 1000.0;
            RateCurve axisRates = a == FcAxes.ROLL ? rt.roll : a == FcAxes.PITCH ? rt.pitch : rt.yaw;
            // The 1 deg/s floor keeps the maximum rate positive.
            double maxRate = Math.max(1.0, RateCurves.maxRateDps(type, axisRates));
            axes[a].update(setpoint[a], setpointFf[a], gyro[a], dt, relaxOn,
                    p.itermRelaxThresholdDps, yawAxis ? 1.0 : ag, tpaP, tpa, iActive, saturatedPrev,
                    iLimit, sumLimit, maxRate, ffLimit);
            anySumSat |= axes[a].sumSaturated;
        }

        double tl = p.thrustLinearPercent / 100.0;
        boolean reversed = mode3d && direction3d < 0;
        if (reversed) {
            // Reversed thrust flips the sign of all three axis commands.
            mixer.mix(params, -axes[FcAxes.ROLL].output, -axes[FcAxes.PITCH].output,
                    -axes[FcAxes.YAW].output, compensateThrustLinear(thr, tl),
                    airmodeActive, p.propsOut);
        } else {
            mixer.mix(params, axes[FcAxes.ROLL].output, axes[FcAxes.PITCH].output,
                    axes[FcAxes.YAW].output, compensateThrustLinear(thr, tl),
                    airmodeActive, p.propsOut);
        }
        // The combined saturation is used by the next cycle, not this one.
        saturatedPrev = anySumSat || mixer.saturated;
        throttleOut = mixer.throttle;

        double idle = p.motorIdlePercent / 100.0;
        // Duty spans idle to idle + range: idle 5 %, limit 100 % and no sag give range 0.95, so
        // output 0.5 maps to 0.525. Reversed 3D negates the duty, and disarmed gives 0.
        double range = (1.0 - idle) * (p.motorOutputLimitPercent / 100.0)
                * (1.0 - sagAttenuation(busFiltered));
        for (int i = 0; i < 4; i++) {
            double o = linearizeThrust(mixer.output[i], tl);
            motorOutput[i] = o;
            if (reversed) {
                duty[i] = armed ? -(idle + range * o) : 0.0;
            } else {
                duty[i] = armed ? (idle + range * o) : 0.0;
            }
        }
    }

    // |stick - 0.5| beyond the dead zone, normalized to 0..1; also sets the thrust direction
    // (reset to forward inside the dead zone while disarmed). A direction change while armed
    // starts the post-reversal I-term hold.
    double magnitude3d(double stick, double deadband, boolean armed) {
        // With dead zone 0.05 the bounds are 0.45 and 0.55: stick 0.2 gives reverse with (0.45 −
        // 0.2) / 0.45 ≈ 0.56, and stick 0.775 gives forward with 0.5. Inside the zone an armed
        // craft keeps its last direction. The 1.0 branches cover bounds at 0 or 1.
        double low = 0.5 - deadband;
        double high = 0.5 + deadband;
        int previous = direction3d;
        double magnitude;
        if (stick <= low) {
            direction3d = -1;
            magnitude = low > 0.0 ? (low - stick) / low : 1.0;
        } else if (stick >= high) {
            direction3d = 1;
            magnitude = high < 1.0 ? (stick - high) / (1.0 - high) : 1.0;
        } else {
            if (!armed) {
                direction3d = 1;
            }
            magnitude = 0.0;
        }
        // This runs after the direction update, so only an actual flip while armed restarts the
        // hold.
        if (armed && previous != direction3d) {
            reversalHoldS = REVERSAL_ITERM_HOLD_S;
        }
        return SimMath.clamp01(magnitude);
    }

    double signedThrottleOut() {
        // Mixer throttle, negated when 3D is active in reverse.
        return (mode3dActive && direction3d < 0) ? -throttleOut : throttleOut;
    }

    // Thrust-linear compensation: blends the throttle with its square by tl.
    static double compensateThrustLinear(double throttle, double tl) {
        // For tl 0.25 and throttle 0.5 the result is 0.0625 + 0.375 = 0.4375; tl of zero or below
        // leaves the throttle unchanged.
        return tl > 0.0 ? tl * throttle * throttle + (1.0 - tl) * throttle : throttle;
    }

    // Inverse of compensateThrustLinear for non-negative commands.
    static double linearizeThrust(double output, double tl) {
        if (tl <= 0.0) {
            return output;
        }
        // Solves tl·x² + (1 − tl)·x = output for x: tl 0.25 gives b = 1.5, and output 0.4375 gives
        // √4 − 1.5 = 0.5.
        double b = (1.0 - tl) / (2.0 * tl);
        return Math.sqrt(output / tl + b * b) - b;
    }

    // Output range reduction for sag compensation: largest on a full pack, zero at the empty
    // cell voltage.
    double sagAttenuation(double busVoltage) {
        double comp = pid.vbatSagCompensationPercent / 100.0;
        // The negated comparison also returns 0 for a NaN voltage.
        if (comp <= 0.0 || !(busVoltage > 0.5)) {
            return 0.0;
        }
        double full = params.chemistry.fullCellVoltage;
        double span = full - params.chemistry.emptyCellVoltage;
        if (span <= 0.0) {
            return 0.0;
        }
        double goodness = SimMath.clamp01(
                (busVoltage / params.cells - params.chemistry.emptyCellVoltage) / span);
        // Example with full 4.2 V, empty 3.5 V, four cells at 16.8 V and 100 % compensation:
        // goodness is 1, so 0.7 / 4.2 ≈ 0.167 of the range is removed.
        return comp * span / full * goodness;
    }

    // Inverse of the duty mapping in update() for the given bus voltage.
    double outputForDuty(double duty, double voltage) {
        PidProfile p = pid;
        double idle = p.motorIdlePercent / 100.0;
        // The voltage is used as given, whereas update() passes the sag-filtered bus voltage.
        double range = (1.0 - idle) * (p.motorOutputLimitPercent / 100.0)
                * (1.0 - sagAttenuation(voltage));
        return (duty - idle) / range;
    }

    PidProfile pid() {
        return pid;
    }

    RateProfile rates() {
        return rates;
    }
}
