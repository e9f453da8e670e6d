package de.synetra.propwash.sim;

/**
 * Pure steady-state operating-point solver: the static (DC) coupling of the whole power chain.
 *
 * For a given rotor speed, the propeller torque fixes phase current, the ESC sets the duty, and the
 * whole chain sets the battery current; the resistive drops feed back into how much voltage is left
 * for the motor. Iterating that loop to convergence gives the steady operating point together with
 * everything derived from it: back-EMF, the pack voltage sag at its state of charge, the battery
 * current, thrust, flight time and motor temperature. Pure and deterministic; it consumes no
 * random numbers.
 */
final class OperatingPoints {

    // Operating-point bisection depths.
    static final int MOTOR_STEPS = 60;
    /**
     * Each bisection step halves its bracket, so N steps shrink it by 2^N; with 40 steps over 89
     * deg the tilt resolves to about 8e-11 deg.
     */
    static final int BUS_STEPS = 50;
    static final int HOVER_STEPS = 100;
    static final int THRUST_STEPS = 40;
    static final int SPEED_STEPS = 50;
    static final int TILT_STEPS = 40;
    /** Closest the operating-point solvers approach 90 deg tilt, where the thrust and drag terms diverge. */
    static final double MAX_TILT = Math.toRadians(89.0);
    /** Upper bound for the limiting-speed bisection, m/s. */
    static final double MAX_SPEED = 150.0;

    /**
     * Pack load model for {@link #loadedMotor}: {@link #INSTANT} uses the transient internal
     * resistance with a given polarization drop, {@link #SUSTAINED} the held-load resistance with a
     * given polarization drop, {@link #STEADY} the held-load resistance plus the fully-formed slow
     * polarization.
     */
    static final int INSTANT = 0;
    /**
     * Load models are compared by value in loadedMotor: INSTANT selects the transient resistance,
     * STEADY alone adds the slow polarization, anything else takes the held-load resistance with
     * the given drop.
     */
    static final int SUSTAINED = 1;
    static final int STEADY = 2;

    /** Number of state-of-charge segments the motor heat walk splits the discharge into. */
    static final int HEAT_SEGMENTS = 40;

    private OperatingPoints() {
    }

    /** One solved operating point. {@link #busVoltage} is the per-ESC bus voltage. */
    static final class Point {
        double busVoltage;
        double duty;
        double omega;
        double phaseCurrent;
        double batteryCurrent;
        /**
         * Thrust in N of one motor; batteryCurrent is the whole pack, all four ESCs plus the
         * auxiliary load.
         */
        double thrustPerMotor;
        /** {@code false} when the demand needs more than full duty or exceeds the current ceiling. */
        boolean feasible;
    }

    // --- depleting battery --------------------------------------------------------------------

    /**
     * Pack EMF at a state of charge.
     *
     * @param soc state of charge of the pack, 1 = full / 0 = empty
     * @return pack electromotive force in V
     */
    static double emf(AirframeSpec airframe, double soc) {
        return airframe.cells * CellCurve.ocv(airframe.chemistry, soc);
    }

    /**
     * Below 15% SOC the pack weakens.
     * Returns the 0..1 weakening fraction: 0 at or above 15% charge, 1 as the pack empties.
     */
    static double lowSoc(double soc) {
        // Linear ramp below 15% clamped to 0..1, then shaped by the 1.5 power: soc 0.075 gives x =
        // 0.5 and 0.5^1.5 = 0.354. A negative soc stays at 1 and anything at or above 0.15 gives
        // 0.
        double x = Math.min(1.0, Math.max(0.0, 0.15 - soc) / 0.15);
        return StrictMath.pow(x, 1.5);
    }

    /**
     * Current-rate multiplier: 1 up to the continuous current rating, rising by half the overload
     * ratio beyond it.
     *
     * @param batteryCurrent whole-pack current in A
     * @return dimensionless multiplier
     */
    static double rateFactor(AirframeSpec airframe, double batteryCurrent) {
        // Example: 80 A on a 50 A rating gives 1 + 0.5 * 0.6 = 1.3; at or below the rating it is
        // exactly 1.
        return 1.0 + 0.5 * Math.max(0.0, batteryCurrent / airframe.continuousCurrent - 1.0);
    }

    /**
     * Per-step internal resistance for the transient battery: current-rate scaling plus
     * the extra weakening of a depleted pack.
     *
     * @param batteryCurrent whole-pack current this step in A
     * @param soc            current state of charge, 1 = full / 0 = empty
     * @return internal resistance in Ohm
     */
    static double internalResistance(AirframeSpec airframe, double batteryCurrent, double soc) {
        double low = 1 + 1.5 * lowSoc(soc);
        // The 0.35 offset puts the transient resistance at 0.65 times packResistance within the
        // rating. The low-SOC term raises it to at most 2.5 times that on an empty pack.
        return airframe.packResistance * (rateFactor(airframe, batteryCurrent) - 0.35) * low;
    }

    /**
     * Fast polarization resistance, growing strongly as the pack nears empty.
     *
     * @param soc state of charge, 1 = full / 0 = empty
     * @return fast polarization resistance in Ohm
     */
    static double fastResistance(AirframeSpec airframe, double soc) {
        // 0.35 times packResistance at or above 15% charge, rising to 7 times that (2.45 times
        // packResistance) at empty.
        return 0.35 * airframe.packResistance * (1 + 6.0 * lowSoc(soc));
    }

    /**
     * Slow polarization resistance: the deep low-SOC sag that builds up under a held load.
     *
     * @param soc state of charge, 1 = full / 0 = empty
     * @return slow polarization resistance in Ohm
     */
    static double slowResistance(AirframeSpec airframe, double soc) {
        // Constant down to 15% charge, up to 5 times polarizationResistance at empty.
        return airframe.polarizationResistance * (1 + 4.0 * lowSoc(soc));
    }

    /**
     * Bulk resistance for a held load: the rate-scaled pack resistance with its low-SOC weakening
     * plus the low-SOC part of the fast polarization; what the operating-point solvers use for the
     * IR drop.
     *
     * @param batteryCurrent whole-pack current in A; scales the weakening for the C-rate
     * @param soc            state of charge, 1 = full / 0 = empty
     * @return held-load resistance in Ohm
     */
    static double sustainedResistance(AirframeSpec airframe, double batteryCurrent, double soc) {
        double low = lowSoc(soc);
        // Above 15% charge only the rate-scaled pack resistance remains; the second term adds up
        // to 0.35 * 4.5 = 1.575 times packResistance at empty.
        return airframe.packResistance * rateFactor(airframe, batteryCurrent) * (1 + 1.5 * low)
                + 0.35 * airframe.packResistance * 4.5 * low;
    }

    /**
     * DC resistance: the held-load part plus the slow polarization resistance.
     *
     * @param batteryCurrent whole-pack current in A
     * @param soc            state of charge, 1 = full / 0 = empty
     * @return DC resistance in Ohm
     */
    static double dcResistance(AirframeSpec airframe, double batteryCurrent, double soc) {
        return sustainedResistance(airframe, batteryCurrent, soc) + slowResistance(airframe, soc);
    }

    // --- currents ------------------------------------------------------------------------------

    /**
     * ESC current ceiling at an operating point: the lower of the ESC current limit and the
     * current the input limit allows at this bus voltage and back-EMF.
     *
     * @param busVoltage per-ESC bus voltage in V
     * @param omega      rotor speed in rad/s, sets the back-EMF
     * @return effective current ceiling in A
     */
    static double currentLimit(AirframeSpec airframe, double busVoltage, double omega) {
        return Math.min(airframe.escCurrentLimit,
                PowerSystem.inputLimitedCurrent(airframe.phaseResistance, airframe.kt * omega, busVoltage,
                        airframe.escInputLimit));
    }

    /**
     * Phase current for a duty command at an operating point, clamped to the current ceiling, the
     * ideal part being {@code (duty * vBus - kt * omega) / R}.
     *
     * @param duty       ESC duty 0..1
     * @param busVoltage per-ESC bus voltage in V
     * @param omega      rotor speed in rad/s
     * @return phase current in A
     */
    static double phaseCurrent(AirframeSpec airframe, double duty, double busVoltage,
                                      double omega) {
        // Only the upper bound is clamped. When back-EMF exceeds duty times bus the result is
        // negative.
        return Math.min((duty * busVoltage - airframe.kt * omega) / airframe.phaseResistance,
                currentLimit(airframe, busVoltage, omega));
    }

    /**
     * Per-ESC battery current from the ESC's DC side: its input power over the bus voltage, so
     * the input current rises as the pack sags.
     *
     * @param busVoltage per-ESC bus voltage in V
     * @param omega      rotor speed in rad/s
     * @param current    phase current in A
     * @return per-ESC battery-side current in A
     */
    static double motorInputCurrent(AirframeSpec airframe, double busVoltage, double omega,
                                            double current) {
        // Numerator is the electrical input power (copper drop plus back-EMF, times current), read
        // back as DC current at the bus. Example: 0.05 Ohm, 20 A, 10 V back-EMF gives 220 W, which
        // is 10 A at 22 V. Callers keep busVoltage at or above 5% of EMF.
        return (airframe.phaseResistance * current + airframe.kt * omega) * current / busVoltage;
    }

    // --- converging operating points ------------------------------------------------------------

    /**
     * Steady rotor speed at a fixed duty: the equilibrium of motor torque and the aerodynamic
     * braking torque, bisected over omega.
     *
     * @param duty       ESC duty 0..1
     * @param busVoltage held bus voltage in V
     * @param axialSpeed air speed along the props in m/s
     * @param rhoRatio   density ratio rho/rho0, scales the drag torque
     * @return rotor speed in rad/s
     */
    static double motorOmega(AirframeSpec airframe, double duty, double busVoltage,
                                     double axialSpeed, double rhoRatio) {
        // No net drive torque at standstill means the motor cannot spin up, so the speed is 0.
        if (motorBalance(airframe, duty, busVoltage, axialSpeed, rhoRatio, 0.0) <= 0.0) {
            return 0.0;
        }
        // Relies on the residual being positive below the equilibrium and negative above it. A
        // motor still accelerating at omegaMax returns about omegaMax.
        double lo = 0.0, hi = airframe.omegaMax;
        for (int iter = 0; iter < MOTOR_STEPS; iter++) {
            double mid = 0.5 * (lo + hi);
            if (motorBalance(airframe, duty, busVoltage, axialSpeed, rhoRatio, mid) > 0.0) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    /** Motor-torque minus brake-torque residual at a trial omega, the sign the bisection reads. */
    private static double motorBalance(AirframeSpec airframe, double duty, double busVoltage,
                                      double axialSpeed, double rhoRatio, double omega) {
        double current = phaseCurrent(airframe, duty, busVoltage, omega);
        return airframe.kt * (current - airframe.idleCurrent)
                - RotorAero.airTorque(airframe, omega, axialSpeed, rhoRatio);
    }

    /**
     * Every motor at one duty along the sag-aware bus equilibrium: the bus settles where battery
     * current times bulk resistance plus the polarization drop equals the deficit against EMF,
     * then the motor state is read back off the settled bus.
     *
     * @param duty         held duty 0..1
     * @param soc          held state of charge 0..1
     * @param polarized    whether the slow polarization drop is applied
     * @param axialSpeed   air speed along the props in m/s
     * @param crossSpeed   air speed across the props in m/s
     * @param out          filled operating point
     */
    static void uniformDuty(AirframeSpec airframe, double duty, double soc, boolean polarized,
                                    double axialSpeed, double crossSpeed, Point out) {
        uniformDuty(airframe, duty, soc, polarized, 0.0, axialSpeed, crossSpeed, out);
    }

    /**
     * {@link #uniformDuty(AirframeSpec, double, double, boolean, double, double, Point)} with an
     * explicit polarization drop used when {@code polarized} is not set.
     *
     * @param extraVpol    held polarization voltage in V; unused when {@code polarized} is set
     * @param axialSpeed   air speed along the props in m/s
     * @param crossSpeed   air speed across the props in m/s
     * @param out          filled operating point
     */
    static void uniformDuty(AirframeSpec airframe, double duty, double soc, boolean polarized,
                                    double extraVpol, double axialSpeed, double crossSpeed, Point out) {
        double emfVolts = emf(airframe, soc);
        // The bus is bracketed between 5% of EMF and the unloaded EMF. A positive residual means
        // the pack can still hold more than the trial voltage, so the equilibrium lies higher.
        double lo = 0.05 * emfVolts, hi = emfVolts;
        for (int iter = 0; iter < BUS_STEPS; iter++) {
            double mid = 0.5 * (lo + hi);
            // Density ratio 1.0 here, so the bus solve and the thrust below use sea-level air.
            double omega = motorOmega(airframe, duty, mid, axialSpeed, 1.0);
            double current = phaseCurrent(airframe, duty, mid, omega);
            // Four motors share the pack; the auxiliary load draws constant power, so its current
            // grows as the bus sags.
            double iBat = 4.0 * motorInputCurrent(airframe, mid, omega, current) + airframe.auxPower / mid;
            double resistance = sustainedResistance(airframe, iBat, soc);
            double vPol = polarized ? slowResistance(airframe, soc) * iBat : extraVpol;
            if (emfVolts - vPol - resistance * iBat - mid > 0.0) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double bus = 0.5 * (lo + hi);
        double omega = motorOmega(airframe, duty, bus, axialSpeed, 1.0);
        double current = phaseCurrent(airframe, duty, bus, omega);
        out.busVoltage = bus;
        out.duty = duty;
        out.omega = omega;
        out.phaseCurrent = current;
        out.batteryCurrent = 4.0 * motorInputCurrent(airframe, bus, omega, current) + airframe.auxPower / bus;
        out.thrustPerMotor = RotorAero.thrust(airframe, omega, axialSpeed, crossSpeed, 1.0, 1.0);
        // The current is already clamped inside phaseCurrent, and duty is the caller's value, so
        // this path reports feasible unconditionally.
        out.feasible = true;
    }

    /**
     * Loaded motor at a held rotor speed and phase current: duty, bus sag and battery current
     * stay coupled through the whole power chain.
     *
     * @param omega           rotor speed in rad/s, held
     * @param current         phase current in A, held
     * @param soc             state of charge 0..1
     * @param polarized       whether the slow polarization drop is applied
     * @param extraVpol       held polarization voltage in V; unused when {@code polarized} is set
     * @param sagBattery      passed on to {@link PowerSystem#restingSoc}
     * @param out             filled operating point
     */
    static void steadyMotor(AirframeSpec airframe, double omega, double current, double soc,
                                    boolean polarized, double extraVpol, boolean sagBattery, Point out) {
        loadedMotor(airframe, omega, current, soc, polarized ? STEADY : SUSTAINED, extraVpol,
                sagBattery, out);
    }

    /**
     * The loaded-motor model, one damped bus fixpoint per requested pack load model
     * ({@link #INSTANT}, {@link #SUSTAINED} or {@link #STEADY}).
     */
    static void loadedMotor(AirframeSpec airframe, double omega, double current, double soc,
                                    int load, double transientVpol, boolean sagBattery, Point out) {
        double rested = PowerSystem.restingSoc(soc, sagBattery);
        double emfVolts = emf(airframe, rested);
        // Terminal voltage the held current and speed need; duty is this over the bus.
        double drive = airframe.phaseResistance * current + airframe.kt * omega;
        double busVoltage = emfVolts;
        for (int iter = 0; iter < HOVER_STEPS; iter++) {
            // Keep the bus away from zero so the duty division stays finite.
            double clampedBus = Math.max(busVoltage, 0.05 * emfVolts);
            double duty = drive / clampedBus;
            // duty * current equals motorInputCurrent for this drive voltage, since drive * I /
            // bus = duty * I.
            double iBat = 4.0 * duty * current + airframe.auxPower / clampedBus;
            double resistance = load == INSTANT ? internalResistance(airframe, iBat, rested)
                    : sustainedResistance(airframe, iBat, rested);
            double vPol = load == STEADY ? slowResistance(airframe, rested) * iBat : transientVpol;
            // Averaging old and new halves each correction so the resistance feedback does not
            // overshoot and oscillate. The loop runs a fixed 100 rounds with no convergence test.
            busVoltage = 0.5 * busVoltage + 0.5 * (emfVolts - vPol - resistance * iBat);
        }
        // Same 5% floor as inside the loop, so the duty division stays finite on a collapsed bus.
        busVoltage = Math.max(busVoltage, 0.05 * emfVolts);
        double duty = drive / busVoltage;
        out.busVoltage = busVoltage;
        out.duty = duty;
        out.omega = omega;
        out.phaseCurrent = current;
        out.batteryCurrent = 4.0 * duty * current + airframe.auxPower / busVoltage;
        // Static-thrust model (kThrust times duct gain times omega squared) with no inflow terms,
        // unlike the RotorAero.thrust used by uniformDuty.
        out.thrustPerMotor = airframe.kThrust * airframe.ductGain * omega * omega;
        // The 1e-9 slack lets a current sitting exactly at the ceiling pass despite rounding.
        out.feasible = duty <= 1.0 && current <= currentLimit(airframe, busVoltage, omega) + 1e-9;
    }

    /**
     * Phase current that balances hover torque: aerodynamic plus idle torque over the torque
     * constant, at the setpoint hover speed.
     *
     * @return hover phase current in A
     */
    static double hoverCurrent(AirframeSpec airframe) {
        // Aerodynamic torque kTorque * omega^2 converted to current through kt, plus the no-load
        // current.
        return airframe.kTorque * airframe.hoverOmega * airframe.hoverOmega / airframe.kt + airframe.idleCurrent;
    }

    /**
     * {@link #hoverCurrent(AirframeSpec)} with the aerodynamic torque scaled by a gravity factor.
     *
     * @param gravityScale scale on the aerodynamic hover torque, 1 for plain gravity
     * @return hover phase current in A
     */
    static double hoverCurrent(AirframeSpec airframe, double gravityScale) {
        return airframe.kTorque * airframe.hoverOmega * airframe.hoverOmega * gravityScale / airframe.kt
                + airframe.idleCurrent;
    }

    /** Hover operating point under the supplied pack situation, read off a loaded motor. */
    static void hover(AirframeSpec airframe, double soc, boolean polarized, double extraVpol,
                              boolean sagBattery, Point out) {
        steadyMotor(airframe, airframe.hoverOmega, hoverCurrent(airframe), soc, polarized, extraVpol, sagBattery, out);
    }

    /** The 0..1 collective setpoint for level hover at the given pack state. */
    static double hoverStick(AirframeSpec airframe, double soc) {
        Point point = new Point();
        // Polarized, with battery sag applied, so the stick reflects a held hover at this charge.
        hover(airframe, soc, true, 0.0, true, point);
        // Maps duty 0.055 to stick 0 and duty 1 to stick 1. Duty 0.5 gives 0.445 / 0.945 = 0.471.
        // The result is not clamped.
        return (point.duty - 0.055) / 0.945;
    }

    /**
     * Rotor speed for one prop to produce the given thrust at the given prop-plane flow, the thrust
     * bisected over omega.
     *
     * @param thrust     target per-motor thrust in N
     * @param axialSpeed along-prop air speed in m/s
     * @param crossSpeed across-prop air speed in m/s
     * @return rotor speed in rad/s
     */
    static double omegaForThrust(AirframeSpec airframe, double thrust, double axialSpeed,
                                         double crossSpeed) {
        if (thrust <= 0.0) return 0.0;
        // Bracket to twice omegaMax so thrust targets beyond the motor's own limit still resolve;
        // an unreachable target returns about 2 * omegaMax.
        double lo = 0.0, hi = 2.0 * airframe.omegaMax;
        for (int iter = 0; iter < THRUST_STEPS; iter++) {
            double mid = 0.5 * (lo + hi);
            if (RotorAero.thrust(airframe, mid, axialSpeed, crossSpeed, 1.0, 1.0) < thrust) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    // --- steady flight envelope ----------------------------------------------------------------

    /**
     * Body drag along the thrust axis at a speed and a level-flight tilt theta, scaled by
     * sin theta, with 0.5 * rho = 0.6125 folded in.
     *
     * @param speed       airspeed in m/s
     * @param tiltRad     level-flight nose-down theta in rad
     * @return body drag in N
     */
    static double bodyDragY(AirframeSpec airframe, double speed, double tiltRad) {
        // 0.6125 is half of 1.225 kg/m^3 sea-level air density.
        return 0.6125 * airframe.dragCoefficient * airframe.areaY * speed * speed * StrictMath.sin(tiltRad);
    }

    /**
     * Along-body part of the drag at the level-flight tilt, scaled by cos theta.
     *
     * @param speed       airspeed in m/s
     * @param tiltRad     level-flight theta in rad
     * @return along-body drag in N
     */
    static double bodyDragZ(AirframeSpec airframe, double speed, double tiltRad) {
        return 0.6125 * airframe.dragCoefficient * airframe.areaZ * speed * speed * StrictMath.cos(tiltRad);
    }

    /**
     * Total thrust the airframe must make so the thrust carries the weight and the drag along the
     * thrust axis.
     *
     * @param speed   airspeed in m/s
     * @param tiltRad level-flight theta in rad
     * @return total required thrust in N
     */
    static double requiredThrust(AirframeSpec airframe, double speed, double tiltRad) {
        return airframe.massKg * 9.81 * StrictMath.cos(tiltRad) + bodyDragY(airframe, speed, tiltRad);
    }

    /**
     * The level-flight rotor speed: a quarter of the total required thrust per prop, at the
     * axial and cross flow the tilt produces.
     *
     * @param speed   airspeed in m/s
     * @param tiltRad level-flight theta in rad
     * @return level-flight rotor speed per prop in rad/s
     */
    static double levelFlightOmega(AirframeSpec airframe, double speed, double tiltRad) {
        double sin = StrictMath.sin(tiltRad), cos = StrictMath.cos(tiltRad);
        // Four props share the thrust; the tilt splits airspeed into speed * sin along the props
        // and speed * cos across them.
        return omegaForThrust(airframe, requiredThrust(airframe, speed, tiltRad) / 4.0, speed * sin, speed * cos);
    }

    /**
     * Forward-axis force surplus at a speed and a candidate theta: the gravity component minus
     * the H-force and the along-body drag; zero at trim.
     *
     * @param speed   airspeed in m/s
     * @param tiltRad candidate theta in rad
     * @return force surplus in N
     */
    private static double forwardBalance(AirframeSpec airframe, double speed, double tiltRad) {
        double sin = StrictMath.sin(tiltRad), cos = StrictMath.cos(tiltRad);
        double total = requiredThrust(airframe, speed, tiltRad);
        double omega = omegaForThrust(airframe, total / 4.0, speed * sin, speed * cos);
        double hForce = RotorAero.hForceMagnitude(total, speed * cos, omega, airframe.propRadius);
        // Positive means gravity still pulls forward harder than the drag terms resist, so a
        // higher speed is needed.
        return airframe.massKg * 9.81 * sin - hForce - bodyDragZ(airframe, speed, tiltRad);
    }

    /**
     * The theta that flies a goal speed, bisected over theta up to {@code maxTilt} using
     * {@link #speedAtTilt}.
     *
     * @param speed   goal airspeed in m/s
     * @param maxTilt upper bound for theta in rad
     * @return level-flight nose-down theta in rad
     */
    static double tiltForSpeed(AirframeSpec airframe, double speed, double maxTilt) {
        // Assumes speedAtTilt grows with tilt; a goal faster than maxTilt flies returns about
        // maxTilt.
        double lo = 0.0, hi = maxTilt;
        for (int iter = 0; iter < TILT_STEPS; iter++) {
            double mid = 0.5 * (lo + hi);
            if (speedAtTilt(airframe, mid) < speed) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    /**
     * Total thrust of all motors at full duty for a speed and tilt.
     *
     * @param soc  held state of charge 0..1
     * @param out  scratch operating point, filled with the full-duty state
     * @return total thrust in N
     */
    static double fullThrust(AirframeSpec airframe, double speed, double tiltRad, double soc, Point out) {
        double sin = StrictMath.sin(tiltRad), cos = StrictMath.cos(tiltRad);
        uniformDuty(airframe, 1.0, soc, true, speed * sin, speed * cos, out);
        return 4.0 * out.thrustPerMotor;
    }

    /**
     * The limiting-speed theta for a battery level: the largest theta where full-throttle thrust
     * still covers the thrust level flight requires at the speed that theta flies.
     *
     * @param soc battery state of charge 0..1
     * @return top-speed nose-down theta in rad, 0 when the drone cannot hover
     */
    static double topSpeedTilt(AirframeSpec airframe, double soc) {
        Point scratch = new Point();
        // At zero speed and tilt the required thrust is plain weight, so this is the hover check.
        if (fullThrust(airframe, 0.0, 0.0, soc, scratch) < requiredThrust(airframe, 0.0, 0.0)) {
            return 0.0;
        }
        double lo = 0.0, hi = MAX_TILT;
        for (int iter = 0; iter < TILT_STEPS; iter++) {
            double mid = 0.5 * (lo + hi);
            double speed = speedAtTilt(airframe, mid);
            if (requiredThrust(airframe, speed, mid) <= fullThrust(airframe, speed, mid, soc, scratch)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Returns lo, not the midpoint, so the answer is always a tilt that passed the thrust
        // check (0 passed at the hover check).
        return lo;
    }

    /**
     * Airspeed of the level-flight balance at a candidate theta: the speed where the forward
     * gravity component equals the H-force plus the along-body drag, capped at {@link #MAX_SPEED}.
     *
     * @param tiltRad candidate theta in rad
     * @return airspeed in m/s
     */
    static double speedAtTilt(AirframeSpec airframe, double tiltRad) {
        if (tiltRad <= 0.0) return 0.0;
        double lo = 0.0, hi = MAX_SPEED;
        // Still accelerating at MAX_SPEED means no balance inside the bracket, so the cap is
        // returned.
        if (forwardBalance(airframe, hi, tiltRad) > 0.0) return hi;
        for (int iter = 0; iter < SPEED_STEPS; iter++) {
            double mid = 0.5 * (lo + hi);
            if (forwardBalance(airframe, mid, tiltRad) > 0.0) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    // --- derived predictions ---------------------------------------------------------------------

    /**
     * Rough flight time: the pack drained from full until 80% of its capacity is used,
     * coulomb-counted in one-second steps at a held rotor speed and phase current.
     *
     * @param omega   rotor speed in rad/s
     * @param current phase current in A
     * @return flight time in min
     */
    static double flightTimeMinutes(AirframeSpec airframe, double omega, double current) {
        Point point = new Point();
        double capacity = airframe.capacityMah, limit = 0.8 * capacity, used = 0.0;
        // 360000 one-second steps is 6000 minutes, the value returned if the limit is never
        // reached.
        for (int second = 0; second < 360_000; second++) {
            final double soc = 1 - used / capacity;
            steadyMotor(airframe, omega, current, soc, true, 0.0, true, point);
            // mAh drained in one second is amps * 1000 / 3600, that is A / 3.6. The 1e-6 floor
            // keeps the division below finite and the loop moving at zero draw.
            final double step = Math.max(point.batteryCurrent, 1e-6) / 3.6;
            // The final partial second is interpolated: 0.5 mAh left at a 2 mAh step adds 0.25 s.
            if (used + step >= limit) return (second + (limit - used) / step) / 60.0;
            used += step;
        }
        return 6000.0;
    }

    /**
     * Motor coil temperature over a sustained full-throttle run at a given ambient: the SOC walks
     * in segments along the discharge, each segment relaxes the temperature exponentially towards
     * its equilibrium, and the result is the running maximum of the trajectory.
     *
     * @param ambient ambient temperature in deg C
     * @return peak coil temperature in deg C
     */
    static double fullThrottleMotorTemp(AirframeSpec airframe, double ambient) {
        return heatRun(airframe, ambient, true);
    }

    /**
     * Motor coil temperature over a sustained hover at a given ambient, the same walk as
     * {@link #fullThrottleMotorTemp}.
     *
     * @param ambient ambient temperature in deg C
     * @return peak coil temperature in deg C
     */
    static double hoverMotorTemp(AirframeSpec airframe, double ambient) {
        return heatRun(airframe, ambient, false);
    }

    /** The coulomb-counted heat walk behind the two snapshots above. */
    private static double heatRun(AirframeSpec airframe, double ambient, boolean full) {
        Point point = new Point();
        // Hover current is held fixed over the whole discharge; only the pack state changes.
        double temp = ambient, max = ambient, current = hoverCurrent(airframe);
        for (int iter = 0; iter < HEAT_SEGMENTS; iter++) {
            // Each segment is sampled at its midpoint SOC: segment 0 uses 1 - 0.5 / 40 = 0.9875.
            final double soc = 1 - (iter + 0.5) / HEAT_SEGMENTS;
            if (full) {
                // Full duty at zero airspeed, polarized; extraVpol is unused here.
                uniformDuty(airframe, 1.0, soc, true, 0.0, 0.0, point);
            } else {
                steadyMotor(airframe, airframe.hoverOmega, current, soc, true, 0.0, true, point);
            }
            // Segment duration is capacity / 40 mAh over the draw: 1500 mAh at 30 A gives 37.5 *
            // 3.6 / 30 = 4.5 s. The 1e-3 A floor keeps it finite.
            final double seconds = airframe.capacityMah / HEAT_SEGMENTS * 3.6
                    / Math.max(point.batteryCurrent, 1e-3);
            // Copper loss plus the idle-current loss at this speed.
            final double power = point.phaseCurrent * point.phaseCurrent * airframe.motorResistance
                    + airframe.kt * airframe.idleCurrent * point.omega;
            final double g = (airframe.motorCoolingBase + airframe.motorCoolingPerOmega * point.omega)
                    * airframe.motorCoolingScale;
            final double inf = ambient + power / g;
            // Exact exponential solution over the segment, so segment length cannot make it
            // unstable.
            temp = inf + (temp - inf) * StrictMath.exp(-seconds * g / airframe.motorHeatCapacity);
            // Zero cooling or heat capacity makes the temperature non-finite; NaN then stands for
            // no finite peak.
            if (!Double.isFinite(temp)) {
                return Double.NaN; // no finite peak
            }
            max = Math.max(max, temp);
        }
        return max;
    }
}
