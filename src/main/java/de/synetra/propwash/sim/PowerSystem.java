package de.synetra.propwash.sim;

/**
 * Motor electrical dynamics, ESC current limiting, and the battery: solves
 * the bus voltage against the motor currents ({@code solveBus}), steps the
 * rotor speeds ({@code stepRotors}), and integrates the battery state
 * ({@code integrateBattery}).
 */

final class PowerSystem {
    /**
     * If the limit classification still changes after this many passes, the last pass's voltage is
     * used as is.
     */
    static final int MAX_PASSES = 6;
    /**
     * Values of mode[]. FREE currents follow the bus voltage; both limit modes pin the current.
     */
    static final int FREE = 0;
    static final int PHASE_LIMIT = 1;
    static final int INPUT_LIMIT = 2;
    /** Volts; below this the solver treats the bus as collapsed. */
    static final double MIN_BUS_VOLTAGE = 1e-6;

    // Per-motor dynamic state
    /** Rotor speeds, rad/s. */
    final double[] omega = new double[4];
    /** Phase currents, A (negative when driven in reverse). */
    final double[] current = new double[4];
    /** Signed aerodynamic load torque per motor, N*m. */
    final double[] airTorque = new double[4];
    /** Signed reaction torque the rotor transmits back to the frame, N*m. */
    final double[] reactionTorque = new double[4];
    /**
     * Seeded from phaseResistance in configure().
     */
    final double[] resistance = new double[4];
    final boolean[] limited = new boolean[4];
    final double[] limit = new double[4];
    final int[] mode = new int[4];
    /** ESC input-side current per motor, A. */
    final double[] inputCurrent = new double[4];
    /**
     * Multipliers on aerodynamic torque, where 1.0 leaves it unchanged.
     */
    final double[] loadScale = {1.0, 1.0, 1.0, 1.0};
    final double[] snagLoad = {1.0, 1.0, 1.0, 1.0};
    final double[] fluidLoad = {1.0, 1.0, 1.0, 1.0};
    /**
     * Set to +1 or -1 only by classifyReversible(), and reset to +1 by stopRotors().
     */
    final double[] driveSign = {1.0, 1.0, 1.0, 1.0};
    /** Scale on the battery's internal resistance. */
    double batteryResistanceScale = 1.0;
    /** Reversible (3D) drive. */
    boolean reversible;

    // Airframe parameters
    private AirframeSpec p;

    // Per-step filter coefficients, derived in configure()
    private double polarizationCoeff;
    private double fastCoeff;
    private double heatCoeff;

    // Battery dynamic state
    /** Pack state of charge (1 = full). */
    double soc = 1.0;
    double mAhUsed;
    /** Slow polarization voltage, V. */
    double polarization;
    /** Fast polarization voltage, V. */
    double fastPolarization;
    double resistanceSoc = 1.0;
    double lastBatteryCurrent;
    /** Smoothed |current| feeding the internal resistance model. */
    double heatCurrent;
    double lastBusVoltage;
    /** Bus (terminal) voltage, V. */
    double busVoltage;
    double batteryCurrent;
    double emf;
    double internalResistance;
    /** True when any motor was current-limited in the last solve. */
    boolean anyLimited;
    /** Ignores internal resistance and transients when set. */
    boolean stiffBus;
    /** Extra power passed to EnergyModel.packCurrent. */
    double extraPower;
    /** Full-load reference passed to EnergyModel.packCurrent. */
    double fullLoad;

    // Pack state, tracked via EnergyModel.packCurrent
    double packSoc = 1.0;
    double packMah;
    double packCurrent;

    /** The battery's filter coefficients scale with dt. */
    void configure(AirframeSpec params, double dt) {
        p = params;
        // Exact discrete first-order lag with time constants of 5 s, 0.5 s and 2 s. For example,
        // dt = 0.001 gives 1 - exp(-0.0002), about 0.0002 per step. StrictMath gives identical
        // results on every JVM.
        polarizationCoeff = 1.0 - StrictMath.exp(-dt / 5.0);
        fastCoeff = 1.0 - StrictMath.exp(-dt / 0.5);
        heatCoeff = 1.0 - StrictMath.exp(-dt / 2.0);
        // Seed each motor's phase resistance.
        java.util.Arrays.fill(resistance, p.phaseResistance);
    }

    /** Restore state of charge with no polarization or heat history. */
    void setStateOfCharge(double chargeFraction) {
        // Non-finite input means a full pack, then the value is clamped to 0..1. configure() must
        // have run, since p is read. For example, c = 0.8 with 1500 mAh gives 300 mAh used.
        double c = SimMath.clamp01(SimMath.finiteOr(chargeFraction, 1.0));
        soc = c;
        mAhUsed = (1.0 - c) * p.capacityMah;
        polarization = 0.0;
        fastPolarization = 0.0;
        resistanceSoc = c;
        lastBatteryCurrent = 0.0;
        heatCurrent = 0.0;
        emf = OperatingPoints.emf(p, soc);
        lastBusVoltage = emf;
        busVoltage = emf;
        batteryCurrent = 0.0;
        packSoc = c;
        packMah = (1.0 - c) * p.capacityMah;
        packCurrent = 0.0;
    }

    /** Recompute consumed charge from the current states of charge. */
    void keepCharge() {
        mAhUsed = (1.0 - soc) * p.capacityMah;
        packMah = (1.0 - packSoc) * p.capacityMah;
    }

    /** Every rotor at rest with clean electrical limits. */
    void stopRotors() {
        for (int i = 0; i < 4; i++) {
            omega[i] = 0;
            current[i] = 0;
            airTorque[i] = 0;
            reactionTorque[i] = 0;
            limited[i] = false;
            mode[i] = FREE;
            inputCurrent[i] = 0;
            driveSign[i] = 1;
        }
    }

    double transientVoltage() {
        return polarization + fastPolarization;
    }

    /** The actual state of charge when sag is enabled, else a full pack. */
    static double restingSoc(double soc, boolean sag) {
        return sag ? soc : 1.0;
    }

    /** Phase current at which the motor's input power reaches
     *  busVoltage * inputLimit. */
    static double inputLimitedCurrent(double r, double backEmf, double busVoltage, double inputLimit) {
        // The negated test also returns 0 for NaN inputs.
        if (!(busVoltage > 0.0 && inputLimit > 0.0)) return 0.0;
        double e = Math.max(0.0, backEmf);
        // Root of r*c^2 + e*c = V*L, written as 2VL / (e + sqrt(e^2 + 4rVL)) to avoid cancellation
        // and to stay finite at r = 0. For example, V = 16, L = 30, r = 0.1 and e = 0 give 69.3 A,
        // and 0.1 * 69.3^2 = 480 = 16 * 30.
        return 2.0 * busVoltage * inputLimit / (e + Math.sqrt(e * e + 4.0 * r * busVoltage * inputLimit));
    }

    /** Solves the bus voltage against the battery's internal resistance,
     *  re-classifying each motor's current limit until the classification
     *  settles (at most MAX_PASSES passes), then totals the battery current. */
    void solveBus(double[] duty, boolean active, boolean sag) {
        AirframeSpec params = p;
        resistanceSoc = restingSoc(soc, sag);
        // stiffBus removes both the transient voltage and the internal resistance.
        double e = OperatingPoints.emf(params, resistanceSoc) - (stiffBus ? 0.0 : transientVoltage());
        double rInt = stiffBus ? 0.0
                : OperatingPoints.internalResistance(params, heatCurrent, resistanceSoc) * batteryResistanceScale;
        emf = e;
        internalResistance = rInt;
        // Aux current uses the previous step's bus voltage, floored at 1 V, so a collapsed bus
        // does not blow it up.
        double aux = params.auxPower / Math.max(lastBusVoltage, 1.0);
        double ke = params.kt;
        double inLimit = params.escInputLimit;
        anyLimited = false;
        for (int i = 0; i < 4; ++i) {
            limited[i] = false;
            mode[i] = FREE;
            limit[i] = params.escCurrentLimit;
        }
        // With v = e - rInt*I, the currents add up as follows. Free motors draw v*freeSq -
        // freeEmf. Input-limited motors draw the fixed inLimit each. Phase-limited motors draw
        // power / v. Multiplying through by v gives the quadratic passed to busRoot.
        double v;
        if (active) {
            v = e;
            for (int pass = 0; pass < MAX_PASSES; ++pass) {
                double fixed = aux;
                double power = 0;
                double freeEmf = 0;
                double freeSq = 0;
                for (int i = 0; i < 4; ++i) {
                    int m = mode[i];
                    if (m == FREE) {
                        double d = duty[i];
                        freeEmf += d * ke * omega[i] / resistance[i];
                        freeSq += d * d / resistance[i];
                    } else if (m == INPUT_LIMIT) {
                        fixed += inLimit;
                    } else {
                        double c = current[i];
                        power += (resistance[i] * c + ke * omega[i]) * c;
                    }
                }
                v = busRoot(1.0 + rInt * freeSq, e - rInt * fixed + rInt * freeEmf,
                        rInt * power);
                boolean changed = false;
                for (int i = 0; i < 4; ++i) {
                    // Reclassifies against this pass's v. A change in any mode means the sums
                    // above are stale, so another pass runs.
                    int m = classify(i, duty[i], v, ke);
                    if (m != mode[i]) changed = true;
                    mode[i] = m;
                }
                if (!changed) break;
            }
            // The ceiling is 0.1 V per cell above the emf, and NaN becomes 0. After clamping, the
            // modes are reclassified so the currents match the clamped v.
            double vMax = e + 0.1 * params.cells;
            if (!(v >= 0.0) || v > vMax) {
                v = SimMath.clamp(SimMath.finiteOr(v, 0.0), 0.0, vMax);
                for (int i = 0; i < 4; ++i) mode[i] = classify(i, duty[i], v, ke);
            }
            double total = aux;
            for (int i = 0; i < 4; ++i) {
                double c = current[i];
                // A free motor's input current is duty times phase current. A limited motor's is
                // its electrical power over v, or 0 on a collapsed bus.
                double in = mode[i] == FREE ? duty[i] * c
                        : (v > MIN_BUS_VOLTAGE ? (resistance[i] * c + ke * omega[i]) * c / v : 0.0);
                inputCurrent[i] = in;
                limited[i] = mode[i] != FREE;
                anyLimited |= limited[i];
                total += in;
            }
            batteryCurrent = total;
        } else {
            // Inactive: only the aux load flows and motor currents are zeroed.
            v = SimMath.clamp(e - rInt * aux, 0.0, e + 0.1 * params.cells);
            for (int i = 0; i < 4; ++i) {
                current[i] = 0;
                inputCurrent[i] = 0;
            }
            batteryCurrent = aux;
        }
        busVoltage = v;
    }

    /** Larger root of a*v^2 - b*v + q = 0; q = 0 gives the linear root and a
     *  negative discriminant falls back to b / (2a). */
    static double busRoot(double a, double b, double q) {
        // q = 0 is the linear case. A negative discriminant gives the vertex instead of NaN.
        if (q == 0.0) return b / a;
        double disc = b * b - 4.0 * a * q;
        return disc >= 0.0 ? (b + Math.sqrt(disc)) / (2.0 * a)
                : b / (2.0 * a);
    }

    /** Sets the motor's current for bus voltage v and returns its limit mode. */
    private int classify(int i, double duty, double v, double ke) {
        if (reversible) return classifyReversible(i, duty, v, ke);
        AirframeSpec params = p;
        double r = resistance[i];
        double backEmf = ke * omega[i];
        // Only positive current is subject to the input limit. Regenerative current is clipped at
        // -phaseLimit alone.
        double c = (duty * v - backEmf) / r;
        double phaseLimit = params.escCurrentLimit;
        double inLimited = inputLimitedCurrent(r, backEmf, v, params.escInputLimit);
        double lim = Math.min(phaseLimit, inLimited);
        limit[i] = lim;
        if (c > lim) {
            current[i] = lim;
            // INPUT_LIMIT is reported when the input limit is the tighter of the two.
            return inLimited < phaseLimit ? INPUT_LIMIT : PHASE_LIMIT;
        }
        if (c < -phaseLimit) {
            current[i] = -phaseLimit;
            return PHASE_LIMIT;
        }
        current[i] = c;
        return FREE;
    }

    /** Reversible variant: the drive direction follows the command sign, or
     *  the rotation direction when the command is zero. */
    private int classifyReversible(int i, double duty, double v, double ke) {
        // Everything below works in drive-direction magnitudes, and the sign s is reapplied to
        // current[].
        double s = duty < 0.0 || (duty == 0.0 && omega[i] < 0.0) ? -1.0 : 1.0;
        driveSign[i] = s;
        AirframeSpec params = p;
        double r = resistance[i];
        double backEmf = s * ke * omega[i];
        double c = (s * duty * v - backEmf) / r;
        double phaseLimit = params.escCurrentLimit;
        double inLimited = inputLimitedCurrent(r, backEmf, v, params.escInputLimit);
        double lim = Math.min(phaseLimit, inLimited);
        limit[i] = lim;
        if (c > lim) {
            current[i] = s * lim;
            return inLimited < phaseLimit ? INPUT_LIMIT : PHASE_LIMIT;
        }
        if (c < -phaseLimit) {
            current[i] = -s * phaseLimit;
            return PHASE_LIMIT;
        }
        current[i] = s * c;
        return FREE;
    }

    boolean atHardLimit(int i) {
        return mode[i] == PHASE_LIMIT;
    }

    /** Semi-implicit rotor speed step against shaft and aerodynamic torque. */
    void stepRotors(double dt, double[] lambda, double rhoRatio, boolean active) {
        if (reversible) {
            stepRotorsReversible(dt, lambda, rhoRatio, active);
            return;
        }
        AirframeSpec params = p;
        double j = params.rotorInertiaEff;
        double kt = params.kt;
        double kq = params.kTorque * rhoRatio;
        double i0 = params.idleCurrent;
        double omegaMax = params.omegaMax;
        for (int i = 0; i < 4; ++i) {
            double w = omega[i];
            double fq = RotorAero.torqueFactor(lambda[i]) * loadScale[i] * fluidLoad[i];
            if (snagLoad[i] != 1.0) fq *= snagLoad[i];
            double q = kq * fq * w * w;
            double shaft;
            double slope;
            if (active) {
                // The idle-current term acts against the direction smoothSign gives for w.
                shaft = kt * (current[i] - i0 * SimMath.smoothSign(w));
                int m = mode[i];
                // slope is df/dw. Free motors give -kt^2/r. Input-limited motors give -kt^2*c/(2rc
                // + kt*w), from differentiating r*c^2 + kt*w*c = const. Phase-limited motors give
                // 0. Aerodynamic torque adds 2*kq*fq*w.
                double electrical = m == FREE ? kt * kt / resistance[i]
                        : (m == INPUT_LIMIT ? kt * kt * current[i]
                        / Math.max(2.0 * resistance[i] * current[i] + kt * w, 1e-9) : 0.0);
                slope = -(electrical + 2.0 * kq * fq * w) / j;
            } else {
                shaft = -kt * i0 * SimMath.smoothSign(w);
                slope = -2.0 * kq * fq * w / j;
            }
            double f = (shaft - q) / j;
            // Semi-implicit step w + dt*f/(1 - dt*slope) stays stable for stiff slopes. A
            // non-reversible rotor is clamped to 0..omegaMax and never turns backward.
            double next = SimMath.clamp(w + dt * f / (1.0 - dt * slope), 0, omegaMax);
            airTorque[i] = q;
            // Aerodynamic torque plus inertial torque from the step actually taken, after
            // clamping.
            reactionTorque[i] = q + j * (next - w) / dt;
            omega[i] = next;
        }
    }

    /** The same step with signed speed and torque; reverse rotation uses
     *  AirframeSpec.reverseTorque on the aerodynamic torque. */
    private void stepRotorsReversible(double dt, double[] lambda, double rhoRatio, boolean active) {
        AirframeSpec params = p;
        double j = params.rotorInertiaEff;
        double kt = params.kt;
        double kq = params.kTorque * rhoRatio;
        double i0 = params.idleCurrent;
        double omegaMax = params.omegaMax;
        // Below 4% of omegaMax the drive torque ramps from 40% at standstill to 100%. For example,
        // at half that speed it is 0.4 + 0.3 = 0.7.
        double sync = 0.04 * omegaMax;
        for (int i = 0; i < 4; ++i) {
            double w = omega[i];
            double aw = Math.abs(w);
            // reverseTorque scales the aerodynamic coefficient only while w < 0.
            double kqDir = w < 0.0 ? kq * params.reverseTorque : kq;
            double fq = RotorAero.torqueFactor(lambda[i]) * loadScale[i] * fluidLoad[i];
            if (snagLoad[i] != 1.0) fq *= snagLoad[i];
            double q = (w < 0.0 ? -1.0 : 1.0) * kqDir * fq * aw * aw;
            double shaft;
            double slope;
            if (active) {
                // Reduced drive torque below the sync speed, ramping from 40%.
                double startup = aw < sync ? 0.4 + 0.6 * aw / sync : 1.0;
                shaft = startup * kt * current[i] - kt * i0 * SimMath.smoothSign(w);
                int m = mode[i];
                double electrical = m == FREE ? kt * kt / resistance[i]
                        : (m == INPUT_LIMIT ? kt * kt * (driveSign[i] * current[i])
                        / Math.max(2.0 * resistance[i] * (driveSign[i] * current[i])
                        + kt * driveSign[i] * w, 1e-9) : 0.0);
                slope = -(startup * electrical + 2.0 * kqDir * fq * aw) / j;
            } else {
                shaft = -kt * i0 * SimMath.smoothSign(w);
                slope = -2.0 * kqDir * fq * aw / j;
            }
            double f = (shaft - q) / j;
            double next = SimMath.clamp(w + dt * f / (1.0 - dt * slope), -omegaMax, omegaMax);
            airTorque[i] = q;
            reactionTorque[i] = q + j * (next - w) / dt;
            omega[i] = next;
        }
    }

    boolean anyReversed() {
        for (int i = 0; i < 4; ++i) if (omega[i] < 0.0) return true;
        return false;
    }

    /** Advance the battery by one step. */
    void integrateBattery(double dt, boolean infinite) {
        integrateBattery(dt, infinite, 1.0);
    }

    /** Advance the battery by one step, dividing the consumed charge by
     *  currentDivisor. */
    void integrateBattery(double dt, boolean infinite, double currentDivisor) {
        // 1 mAh = 3.6 A*s, so 36 A for 0.1 s adds 1 mAh.
        mAhUsed += batteryCurrent * dt / 3.6 / currentDivisor;
        // With infinite set, charge is still counted but soc stays put. soc never drops below
        // -0.1.
        if (!infinite) soc = Math.max(-0.1, 1.0 - mAhUsed / p.capacityMah);
        // Only the fast term is scaled by batteryResistanceScale.
        fastPolarization += (OperatingPoints.fastResistance(p, resistanceSoc)
                * batteryResistanceScale * batteryCurrent - fastPolarization) * fastCoeff;
        polarization += (OperatingPoints.slowResistance(p, resistanceSoc)
                * batteryCurrent - polarization) * polarizationCoeff;
        heatCurrent += (Math.abs(batteryCurrent) - heatCurrent) * heatCoeff;
        lastBatteryCurrent = batteryCurrent;
        // Read by the next solveBus() for the aux current.
        lastBusVoltage = busVoltage;
        integratePack(dt, infinite, currentDivisor);
    }

    /** Advance the pack's own charge accounting. */
    void integratePack(double dt, boolean infinite, double currentDivisor) {
        AirframeSpec params = p;
        // Separate accounting from soc and mAhUsed, with its own current from EnergyModel.
        double current = EnergyModel.packCurrent(params, batteryCurrent, busVoltage, extraPower, fullLoad);
        packCurrent = current;
        packMah += current * dt / 3.6 / currentDivisor;
        if (!infinite) packSoc = Math.max(-0.1, 1.0 - packMah / params.capacityMah);
    }

    /** Bus voltage corrected by the open-circuit difference between the
     *  battery and pack states of charge. */
    double packVoltage(boolean sag) {
        AirframeSpec params = p;
        // Zero when both states of charge match or sag is off.
        double shift = OperatingPoints.emf(params, restingSoc(soc, sag))
                - OperatingPoints.emf(params, restingSoc(packSoc, sag));
        return Math.max(0.0, busVoltage - shift);
    }

    /** Impose a fixed battery current and advance the battery. */
    void forceBatteryCurrent(double amps, double dt, boolean sag, boolean infinite) {
        AirframeSpec params = p;
        resistanceSoc = restingSoc(soc, sag);
        // Unlike solveBus(), this ignores stiffBus and evaluates internal resistance at amps
        // rather than heatCurrent.
        double e = OperatingPoints.emf(params, resistanceSoc) - transientVoltage();
        double rInt = OperatingPoints.internalResistance(params, amps, resistanceSoc)
                * batteryResistanceScale;
        emf = e;
        internalResistance = rInt;
        batteryCurrent = amps;
        busVoltage = e - rInt * amps;
        integrateBattery(dt, infinite);
    }
}
