package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.FrameRole;
import de.synetra.propwash.api.part.VideoDefinition;
import de.synetra.propwash.api.part.VideoLink;
import de.synetra.propwash.build.VideoType;

/**
 * Throttle mixes, power profiles and whole-flight energy on top of the operating points in
 * {@link OperatingPoints}: punch, idle and sag, plus flight time, voltage at landing and motor
 * temperature.
 */
public final class EnergyModel {

    private EnergyModel() {
    }

    /** Avionics draw added to the video supply while disarmed: [W]. */
    static final double AVIONICS_BASE_W = 0.6;
    /** Drive-system loss at hover, constant part: [W]. */
    static final double DRIVE_LOSS_W = 1.03;
    /** Drive-system loss at hover, motor mass exponent: []. */
    static final double DRIVE_LOSS_MASS_EXP = 0.5;

    /** Drive-system loss, speed exponent: []. */
    static final double DRIVE_LOSS_SPEED_EXP = 1.0;
    /** Analog video, base draw. See {@link #videoSupplyW}: [W]. */

    static final double ANALOG_BASE_W = 1.2;

    /** Analog video, draw per RF output. See {@link #videoSupplyW}: [W/W]. */

    static final double ANALOG_PER_RF_W = 4.3;

    /** Digital video, base draw [W]. */

    static final double DIGITAL_BASE_W = 4.5;

    /** Digital video, draw per gram of the unit [W/g]. */

    static final double DIGITAL_PER_GRAM_W = 0.1;

    /** Digital video, draw per RF output [W/W]. */

    static final double DIGITAL_PER_RF_W = 2.5;

    /** RF output assumed when the video definition states none: [mW]. */

    static final int DEFAULT_RF_MW = 200;

    /** Usable fraction from which punches are held to the current limit: []. */
    static final double LOW_RATE_USABLE = 0.87;

    /** Practical C rate capping punches in the mixed profile: [1/h]. */
    static final double LOW_RATE_PRACTICAL_C = 6.0;

    /** Bisection steps of the current-limited punch. */
    static final int PUNCH_STEPS = 24;

    /** Segments of a whole-battery run. */
    static final int SEGMENTS = 24;

    /** State of charge at which the idle point is resolved: []. */
    static final double IDLE_SOC = 0.5;

    /** Seconds per minute. */
    static final double MINUTE_S = 60.0;

    /** Segments of the full-throttle heating run. */
    static final int HEAT_STEPS = 40;

    /**
     * Flight profiles, from the calmest to the most demanding; {@link Points#evaluate} relies on
     * this order.
     */

    enum Profile {
        /** One mode held over a whole run. */
        HOVER, CRUISE,
        /** Representative mix of cruise, punches and idle. */
        MIXED,
        /** Mix with harder and longer punches. */
        AGGRESSIVE
    }

    /**
     * Work split of one profile: fraction flown at steady cruise, fraction held punched, fraction
     * flown at idle, and the whole-airframe thrust-to-weight the punches reach.
     */

    record Mix(double cruise, double punch, double idle, double punchThrust) {
    }

    /** Work split of a mixed profile by frame role; small whoops get their own split. */
    static Mix mix(AirframeSpec p, Profile profile) {
        // Every split below sums to 1.0 across cruise, punch and idle. Any profile other than
        // AGGRESSIVE gets the calmer split, HOVER and CRUISE included.
        boolean aggressive = profile == Profile.AGGRESSIVE;
        // The switch has no default, so a new FrameRole does not compile until it gets a split
        // here and a value in the two switches below.
        return switch (p.role) {
            // Same threshold as WHOOP_SMALL_PROP_M, with the diameter in metres.
            case WHOOP -> p.propDiameter <= 0.035
                    ? (aggressive ? new Mix(0.46, 0.49, 0.05, 5.0)
                    : new Mix(0.44, 0.37, 0.19, 5.0))
                    : (aggressive ? new Mix(0.50, 0.40, 0.10, 3.0)
                    : new Mix(0.75, 0.20, 0.05, 3.0));
            case TOOTHPICK -> aggressive ? new Mix(0.65, 0.23, 0.12, 4.5)
                    : new Mix(0.80, 0.12, 0.08, 4.0);
            case CINEWHOOP, CINELIFTER -> aggressive ? new Mix(0.75, 0.17, 0.08, 3.5)
                    : new Mix(0.83, 0.12, 0.05, 2.5);
            case FREESTYLE -> aggressive ? new Mix(0.72, 0.14, 0.14, 7.0)
                    : new Mix(0.80, 0.10, 0.10, 5.5);
            case RACE -> aggressive ? new Mix(0.50, 0.38, 0.12, 7.0) : new Mix(0.58, 0.30, 0.12, 6.5);
            case LONG_RANGE -> aggressive ? new Mix(0.58, 0.32, 0.10, 5.0)
                    : new Mix(0.66, 0.26, 0.08, 3.8);
            case X_CLASS -> aggressive ? new Mix(0.45, 0.45, 0.10, 5.0)
                    : new Mix(0.58, 0.34, 0.08, 4.2);
        };
    }

    /** Fraction of the top speed a role cruises at. */

    static double cruiseTopFraction(FrameRole role) {
        return switch (role) {
            case FREESTYLE -> 0.40;
            case RACE -> 0.40;
            case TOOTHPICK -> 0.45;
            case CINEWHOOP, CINELIFTER -> 0.50;
            case WHOOP -> 0.55;
            case LONG_RANGE -> 0.55;
            case X_CLASS -> 0.50;
        };
    }

    /** Role-specific cruise speed, the upper bound of the cruise target: [m/s]. */

    static double cruiseSpeed(FrameRole role) {
        // Quotients over 3.6 convert km/h to m/s, e.g. 55 / 3.6 ≈ 15.3 m/s.
        return switch (role) {
            case WHOOP -> 5.138888888888888;
            case TOOTHPICK -> 10.0 / 0.9;
            case CINEWHOOP, CINELIFTER -> 30.0 / 3.6;
            case FREESTYLE -> 55.0 / 3.6;
            case RACE -> 60.0 / 3.6;
            case LONG_RANGE -> 17.5;
            case X_CLASS -> 65.0 / 3.6;
        };
    }

    /** Video-link supply power: [W]. */

    public static double videoSupplyW(VideoType video) {
        return videoPower(video);
    }

    /** Disarmed draw: avionics base plus video supply: [W]. */
    public static double standbyW(VideoType video) {
        return AVIONICS_BASE_W + videoPower(video);
    }

    static double videoPower(VideoType video) {
        VideoDefinition d = video.definition();
        // A stated supply power replaces the RF-based estimate entirely.
        if (d.powerW().isPresent()) {
            return d.powerW().getAsDouble();
        }
        // RF output in watts. Zero or negative output falls back to 200 mW, which gives an analog
        // draw of 1.2 + 4.3 × 0.2 = 2.06 W.
        double rf = (d.vtxPowerMw() > 0 ? d.vtxPowerMw() : DEFAULT_RF_MW) / 1000.0;
        if (d.link() == VideoLink.DIGITAL) {
            // Example: a 30 g digital unit at 200 mW draws 4.5 + 3.0 + 0.5 = 8.0 W.
            return DIGITAL_BASE_W + DIGITAL_PER_GRAM_W * video.massGrams() + DIGITAL_PER_RF_W * rf;
        }
        return ANALOG_BASE_W + ANALOG_PER_RF_W * rf;
    }

    /** Prop diameters at which the factor tables are anchored: [mm]. */

    static final double[] PROP_SIZE_MM = {31.0, 51.0, 76.0, 89.0, 102.0, 130.0,
            178.0, 254.0, 330.0};

    /**
     * Prop efficiency factor indexed like {@link #PROP_SIZE_MM}, linear in log-diameter
     * between the entries.
     */

    static final double[] PROP_SIZE_FACTOR = {0.84, 0.78, 0.72, 0.67, 0.80,
            1.02, 1.00, 0.93, 0.93};

    /** The same factor at full load, indexed like {@link #PROP_SIZE_MM}. */
    static final double[] PROP_FULL_FACTOR = {0.84, 1.05, 1.00, 1.00, 1.00,
            1.02, 1.00, 0.93, 0.93};

    /** Extra loss of each blade beyond the third, relative to hover shaft power. */

    static final double BLADE_LOSS = 0.38;

    /**
     * Diameter below which extra blades start to cost: the penalty fades in over
     * {@link #BLADE_INTERFERENCE_FADE_MM} below it and applies in full further down: [mm].
     */

    static final double BLADE_INTERFERENCE_MM = 45.0;

    /** See {@link #BLADE_INTERFERENCE_MM}: [mm]. */

    static final double BLADE_INTERFERENCE_FADE_MM = 10.0;

    /** Prop diameter up to which a whoop uses the small-whoop mix: [m]. */

    static final double WHOOP_SMALL_PROP_M = 0.035;

    // Extra motor cooling from airflow at AIRFLOW_REFERENCE_MS, scaled with the square root
    // of flight speed.

    static final double AIRFLOW_COOLING = 0.6;

    /** See {@link #AIRFLOW_COOLING}: [m/s]. */

    static final double AIRFLOW_REFERENCE_MS = 10.0;

    /** Prop efficiency factor at this diameter, interpolated in {@link #PROP_SIZE_FACTOR}. */

    static double sizeFactor(double diameterMm) {
        return interpolate(PROP_SIZE_FACTOR, diameterMm);
    }

    /**
     * Interpolates in log-diameter, so the table must match PROP_SIZE_MM in length and those
     * diameters must rise. Example: 40 mm gives t = ln(40/31) / ln(51/31) ≈ 0.51, and
     * PROP_SIZE_FACTOR then yields 0.84 − 0.06 × 0.51 ≈ 0.81.
     */
    static double interpolate(double[] table, double diameterMm) {
        double[] d = PROP_SIZE_MM;
        if (diameterMm <= d[0]) {
            return table[0];      // clamped below the table
        }
        for (int i = 1; i < d.length; i++) {
            if (diameterMm <= d[i]) {
                double t = StrictMath.log(diameterMm / d[i - 1]) / StrictMath.log(d[i] / d[i - 1]);
                return table[i - 1] + (table[i] - table[i - 1]) * t;
            }
        }
        // Also reached for a NaN diameter, since every comparison above fails.
        return table[table.length - 1];  // and above it
    }

    /** Extra induced-loss fraction for a prop at this diameter: see {@link #BLADE_INTERFERENCE_MM}. */

    static double bladeLoss(int blades, double diameterMm) {
        // The fade runs from 0 at 45 mm to 1 at 35 mm and below. Example: 5 blades at 40 mm cost
        // 0.38 × 2 × 0.5 = 0.38 of hover shaft power. Three blades or fewer never cost anything.
        double small = SimMath.clamp01((BLADE_INTERFERENCE_MM - diameterMm) / BLADE_INTERFERENCE_FADE_MM);
        return BLADE_LOSS * Math.max(0, blades - 3) * small;
    }

    /** Size factor by diameter only. */
    static double propFactor(double diameterMm) {
        return sizeFactor(diameterMm);
    }

    /** Size-factor counterpart at full load. */
    static double propFullFactor(double diameterMm) {
        return interpolate(PROP_FULL_FACTOR, diameterMm);
    }

    /**
     * Load fraction in [0, 1] of a motor at the given angular velocity: zero at or below hover,
     * one at full-load speed, quadratic in between.
     */
    static double fullLoad(AirframeSpec p, double omega) {
        // Works on squared speeds, so the sign of omega does not matter. Example: omega² halfway
        // between hover² and full-load² gives 0.5² = 0.25.
        double hover = p.hoverOmega * p.hoverOmega;
        double span = p.fullLoadOmega * p.fullLoadOmega - hover;
        // When full-load speed is at or below hover, the load is a step at fullLoadOmega. The
        // negated test also catches NaN.
        if (!(span > 0.0)) {
            return Math.abs(omega) >= p.fullLoadOmega ? 1.0 : 0.0;
        }
        double x = SimMath.clamp01((omega * omega - hover) / span);
        return x * x;
    }

    /**
     * Mean over the four motors, so omega needs at least four entries. Zero when not active.
     */
    static double fullLoad(AirframeSpec p, double[] omega, boolean active) {
        if (!active) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = 0; i < 4; i++) {
            sum += fullLoad(p, omega[i]);
        }
        return sum / 4.0;
    }

    static double loadFactor(AirframeSpec p, double fullLoad) {
        // Blends linearly from propFactor at no load to propFullFactor at full load.
        return p.propFactor + (p.propFullFactor - p.propFactor) * fullLoad;
    }

    /** Friction addend plus blade-interference part of hover power: [W]. */
    static double driveLossAtHover(double motorGrams, int blades, double diameterMm, double shaftPowerHover) {
        // Motor mass is floored at 0.1 g so the power stays defined. Example: a 16 g motor gives
        // 1.03 × √16 = 4.12 W before the blade part.
        return DRIVE_LOSS_W * StrictMath.pow(Math.max(motorGrams, 0.1), DRIVE_LOSS_MASS_EXP)
                + bladeLoss(blades, diameterMm) * shaftPowerHover;
    }

    /** Drive-system loss at the given angular velocity: [W]. */
    static double driveLoss(AirframeSpec p, double omega) {
        double w = Math.abs(omega);
        // Zero or NaN speed costs nothing. Otherwise the loss scales with speed relative to hover,
        // linearly while the exponent is 1, so hoverOmega must be non-zero.
        if (!(w > 0.0)) {
            return 0.0;
        }
        return p.driveLossHover * StrictMath.pow(w / p.hoverOmega, DRIVE_LOSS_SPEED_EXP);
    }

    /** Extra power of the avionics and the drive system beyond the motors: [W]. */
    static double extraPower(AirframeSpec p, double[] omega, boolean active) {
        // auxPower is removed here and from the motor current in packCurrent, so it is never
        // scaled by the load factor.
        double sum = p.avionicsPower - p.auxPower;
        if (active) {
            for (int i = 0; i < 4; i++) {
                sum += driveLoss(p, omega[i]);
            }
        }
        return sum;
    }

    /** {@link #extraPower} with all four motors at the same angular velocity: [W]. */

    static double uniformExtraPower(AirframeSpec p, double omega) {
        return p.avionicsPower - p.auxPower + 4.0 * driveLoss(p, omega);
    }

    /** Pack current: motor current scaled by the load factor plus the extra power at bus voltage. */

    static double packCurrent(AirframeSpec p, double batteryCurrent, double busVoltage,
                              double extraPower, double fullLoad) {
        // Voltage is floored at 5 % of full pack voltage so that converting power to current stays
        // finite when the bus collapses.
        double v = Math.max(busVoltage, 0.05 * p.fullPackVoltage);
        double motors = Math.max(0.0, batteryCurrent - p.auxPower / v);
        // Only the motor share is scaled by the load factor. The result is never negative.
        return Math.max(0.0, batteryCurrent + (loadFactor(p, fullLoad) - 1.0) * motors + extraPower / v);
    }

    /** Pack current at an operating point with all motors alike. */

    static double packCurrent(AirframeSpec p, OperatingPoints.Point pt) {
        return packCurrent(p, pt.batteryCurrent, pt.busVoltage, uniformExtraPower(p, pt.omega), fullLoad(p, pt.omega));
    }

    /** Bus voltage under the given current draw, after resistive sag. */

    static double loadedVoltage(AirframeSpec p, double soc, double current) {
        double r = OperatingPoints.dcResistance(p, current, soc);
        return OperatingPoints.emf(p, soc) - r * current;
    }

    /** Operating points of one airframe, evaluated per profile and state of charge. */

    static final class Points {
        final AirframeSpec p;
        final double cruiseOmega;
        final double cruiseCurrent;
        final double cruiseSpeed;
        /**
         * One point is reused by every evaluation and each call overwrites it. Anything reading it
         * must come right after the call whose result it wants.
         */
        final OperatingPoints.Point scratch = new OperatingPoints.Point();
        // accumulators for the current segment (weighted sums over the mix)
        double pack, motion, calm, heat;

        Points(AirframeSpec p, double topSpeed, double topTilt) {
            this.p = p;
            if (topSpeed > 0.0 && topTilt > 0.0) {
                // The cruise target is the lower of the role speed and the role's fraction of top
                // speed. Example: freestyle with a 40 m/s top gives min(15.3, 16.0) = 15.3 m/s.
                double target = Math.min(cruiseSpeed(p.role), cruiseTopFraction(p.role) * topSpeed);
                double tilt = OperatingPoints.tiltForSpeed(p, target, topTilt);
                double speed = OperatingPoints.speedAtTilt(p, tilt);
                double omega = OperatingPoints.levelFlightOmega(p, speed, tilt);
                this.cruiseOmega = omega;
                this.cruiseCurrent = RotorAero.airTorque(p, omega, speed * StrictMath.sin(tilt), 1.0) / p.kt
                        + p.idleCurrent;
                this.cruiseSpeed = speed;
            } else {
                // Without a top speed or tilt, the cruise point is hover and no airflow cooling
                // applies.
                this.cruiseOmega = p.hoverOmega;
                this.cruiseCurrent = OperatingPoints.hoverCurrent(p);
                this.cruiseSpeed = 0.0;
            }
        }

        double hover(double soc) {
            OperatingPoints.hover(p, soc, true, 0.0, true, scratch);
            return packCurrent(p, scratch);
        }

        double cruise(double soc) {
            OperatingPoints.steadyMotor(p, cruiseOmega, cruiseCurrent, soc, true, 0.0, true, scratch);
            return packCurrent(p, scratch);
        }

        double full(double soc) {
            OperatingPoints.uniformDuty(p, 1.0, soc, true, 0.0, 0.0, scratch);
            return packCurrent(p, scratch);
        }

        void punchPoint(double thrustToWeight, double soc) {
            // Per-motor thrust in newtons. Example: 0.5 kg at 5.0 gives 5 × 0.5 × 9.81 / 4 ≈ 6.13
            // N.
            double thrust = thrustToWeight * p.massKg * 9.81 / 4.0;
            double omega = OperatingPoints.omegaForThrust(p, thrust, 0.0, 0.0);
            double current = RotorAero.airTorque(p, omega, 0.0, 1.0) / p.kt + p.idleCurrent;
            OperatingPoints.steadyMotor(p, omega, current, soc, true, 0.0, true, scratch);
            // A thrust the motor cannot reach falls back to full throttle.
            if (!scratch.feasible) {
                OperatingPoints.uniformDuty(p, 1.0, soc, true, 0.0, 0.0, scratch);
            }
        }

        /**
         * Example: a 1500 mAh pack in the mixed profile is capped at 6 × 1.5 = 9 A, or at the
         * continuous current if that is lower.
         */
        double punchLimit(Profile profile) {
            if (profile != Profile.MIXED) {
                return p.continuousCurrent;
            }
            // mixed flying also caps punches at a practical C rate
            return Math.min(p.continuousCurrent, LOW_RATE_PRACTICAL_C * p.capacityMah / 1000.0);
        }

        double punch(double thrustToWeight, double soc, Profile profile) {
            punchPoint(thrustToWeight, soc);
            double current = packCurrent(p, scratch);
            double limit = punchLimit(profile);
            // Packs below 0.87 usable fraction, and punches already within the limit, keep the
            // requested thrust unchanged.
            if (p.usableFraction < LOW_RATE_USABLE || current <= limit) {
                return current;
            }
            // bisect for the highest thrust-to-weight within the current limit
            double lo = 1.0;
            // The lower bound is hover thrust, and the result never goes below it, even if hover
            // itself exceeds the limit. 24 halvings narrow the interval to (thrustToWeight − 1) /
            // 2^24.
            double hi = thrustToWeight;
            for (int k = 0; k < PUNCH_STEPS; k++) {
                double mid = 0.5 * (lo + hi);
                punchPoint(mid, soc);
                if (packCurrent(p, scratch) > limit) {
                    hi = mid;
                } else {
                    lo = mid;
                }
            }
            // Re-evaluated at lo because scratch still holds the last midpoint, which may be over
            // the limit.
            punchPoint(lo, soc);
            return packCurrent(p, scratch);
        }

        double idle(double soc) {
            // Fixed 5.5 % duty on all motors.
            OperatingPoints.uniformDuty(p, 0.055, soc, true, 0.0, 0.0, scratch);
            return packCurrent(p, scratch);
        }

        /** Idle point, resolved once at {@link #IDLE_SOC}. */
        private double idlePack = Double.NaN;
        /**
         * The cache is shared by all profiles and states of charge. NaN in idlePack marks it
         * unresolved.
         */
        private double idleMotion, idleHeat;

        private void add(double weight, double packCurrent) {
            pack += weight * packCurrent;
            motion += weight * scratch.batteryCurrent; // filled by the call that produced packCurrent
            heat += weight * motorHeat(p, scratch);
        }

        /** Evaluates the profile at this state of charge, keeping the worst of it and every calmer profile. */

        void evaluate(Profile profile, double soc) {
            single(profile, soc);
            if (profile == Profile.HOVER) {
                return;
            }
            // The recursion overwrites the accumulators, so they are saved first. It walks down by
            // ordinal to HOVER.
            double pack = this.pack, motion = this.motion, calm = this.calm, heat = this.heat;
            evaluate(Profile.values()[profile.ordinal() - 1], soc);
            // Each total is maximised on its own, so the four may come from different profiles.
            // Scratch is left at the hover point.
            this.pack = Math.max(pack, this.pack);
            this.motion = Math.max(motion, this.motion);
            this.calm = Math.max(calm, this.calm);
            this.heat = Math.max(heat, this.heat);
        }

        void single(Profile profile, double soc) {
            // calm is not cleared here, because every branch sets it.
            pack = 0.0;
            motion = 0.0;
            heat = 0.0;
            switch (profile) {
                case HOVER -> {
                    add(1.0, hover(soc));
                    calm = scratch.batteryCurrent;
                }
                case CRUISE -> {
                    add(1.0, cruise(soc));
                    calm = scratch.batteryCurrent;
                }
                default -> {
                    Mix m = mix(p, profile);
                    if (m.cruise() > 0.0) {
                        add(m.cruise(), cruise(soc));
                    }
                    // This is the cruise battery current, read before the punch overwrites
                    // scratch.
                    calm = scratch.batteryCurrent;
                    if (m.punch() > 0.0) {
                        add(m.punch(), punch(m.punchThrust(), soc, profile));
                    }
                    if (m.idle() > 0.0) {
                        if (Double.isNaN(idlePack)) {
                            idlePack = idle(IDLE_SOC);
                            idleMotion = scratch.batteryCurrent;
                            idleHeat = motorHeat(p, scratch);
                        }
                        // Cached idle values are added directly, because add() would read scratch,
                        // which holds the punch point here.
                        pack += m.idle() * idlePack;
                        motion += m.idle() * idleMotion;
                        heat += m.idle() * idleHeat;
                    }
                }
            }
        }

        /** Motor cooling at the profile's mean rotor speed and flight airflow. */

        double cooling(Profile profile) {
            double omega = switch (profile) {
                case HOVER -> p.hoverOmega;
                case CRUISE -> cruiseOmega;
                case MIXED, AGGRESSIVE -> {
                    Mix m = mix(p, profile);
                    // Mean speed: the cruise share at cruise speed, the rest at hover speed.
                    yield m.cruise() * cruiseOmega + (1.0 - m.cruise()) * p.hoverOmega;
                }
            };
            double speed = profile == Profile.HOVER ? 0.0 : cruiseSpeed;
            // Example: cooling rises by a factor of 1.6 at 10 m/s and 1.3 at 2.5 m/s.
            double airflow = 1.0 + AIRFLOW_COOLING * StrictMath.sqrt(speed / AIRFLOW_REFERENCE_MS);
            return (p.motorCoolingBase + p.motorCoolingPerOmega * omega) * p.motorCoolingScale * airflow;
        }
    }

    /** Motor heat: copper loss plus no-load loss: [W]. */

    static double motorHeat(AirframeSpec p, OperatingPoints.Point pt) {
        // The second term is no-load torque times speed.
        return pt.phaseCurrent * pt.phaseCurrent * p.motorResistance + p.kt * p.idleCurrent * pt.omega;
    }

    /** Result of a whole-battery run in one profile. */
    record Flight(double minutes, double averageCurrent, double landingCellVoltage, double motorTempC) {

        /** Sentinel for a run that produced no segment. */
        static final Flight NONE = new Flight(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /** Motor temperature at the end of the window and the highest over the full-throttle run. */
    record Heat(double minute, double sustained) {
    }

    /**
     * Flies the usable capacity in {@link #SEGMENTS} steps until the landing or cutoff voltage is
     * reached, with lumped motor heating.
     */
    static Flight fly(Points pts, Profile profile, double ambient) {
        AirframeSpec p = pts.p;
        double capacity = p.capacityMah;
        double usable = p.usableFraction * capacity;
        // The step is in mAh. One mAh is 3.6 coulombs, hence the 3.6 in the time below.
        double step = usable / SEGMENTS;
        double landing = p.landingCellVoltage * p.cells;
        double cutoff = p.chemistry.cutoffCellVoltage * p.cells;
        double seconds = 0.0;
        double used = 0.0;
        double landed = Double.NaN;
        double temp = ambient;
        double cooling = pts.cooling(profile);

        for (int k = 0; k < SEGMENTS; k++) {
            double start = 1.0 - used / capacity;
            double end = 1.0 - (used + step) / capacity;
            // Each segment is evaluated at its mid state of charge.
            pts.evaluate(profile, 0.5 * (start + end));
            // Floored so that dt stays finite at zero draw.
            double current = Math.max(pts.pack, 1.0e-6);
            // fraction of the step before the landing voltage (calm draw) or the cutoff (motion draw) is reached
            double part = Math.min(
                    reach(loadedVoltage(p, start, pts.calm), loadedVoltage(p, end, pts.calm), landing),
                    reach(loadedVoltage(p, start, pts.motion), loadedVoltage(p, end, pts.motion), cutoff));
            // Only the reached part of the step counts. Example: a 33.3 mAh step at 20 A lasts
            // 33.3 × 3.6 / 20 ≈ 6 s.
            double dt = part * step * 3.6 / current;
            // exponential relaxation towards the steady-state motor temperature
            double inf = ambient + pts.heat / cooling;
            // Exact solution of the lumped model over dt at constant heat, with time constant
            // motorHeatCapacity / cooling.
            temp = inf + (temp - inf) * StrictMath.exp(-dt * cooling / p.motorHeatCapacity);
            seconds += dt;
            used += part * step;
            // The landing voltage is reported under the motion draw, whichever threshold ended the
            // run.
            landed = loadedVoltage(p, 1.0 - used / capacity, pts.motion);
            // A partial step means a threshold was reached.
            if (part < 1.0) {
                break;
            }
        }
        // A NaN voltage leaves no result.
        if (Double.isNaN(landed)) {
            return Flight.NONE;
        }
        if (seconds > 0.0) {
            // Average current in amps: mAh × 3.6 / s.
            return new Flight(seconds / MINUTE_S, used * 3.6 / seconds, landed / p.cells, temp);
        }
        // The threshold was already reached at the start: zero minutes, the first segment's draw
        // and ambient temperature.
        return new Flight(0.0, pts.pack, landed / p.cells, ambient);
    }

    /**
     * Fraction of a step, linear between its end voltages, before the voltage falls to
     * {@code threshold}.
     */
    static double reach(double vStart, double vEnd, double threshold) {
        if (vEnd >= threshold) {
            return 1.0;
        }
        if (vStart <= threshold) {
            return 0.0;
        }
        // Example: 15.0 V falling to 14.0 V against 14.4 V gives 0.6 / 1.0 = 0.6. The divisor is
        // floored for a flat step.
        return SimMath.clamp01((vStart - threshold) / Math.max(vStart - vEnd, 1.0e-9));
    }

    /** Motor temperature of a full-throttle run over the whole pack, at the end of the window and at its highest. */
    static Heat fullThrottleMotorTemp(AirframeSpec p, double ambient, double windowSeconds) {
        OperatingPoints.Point pt = new OperatingPoints.Point();
        double capacity = p.capacityMah;
        double temp = ambient;
        double max = ambient;
        double minute = Double.NaN;
        double seconds = 0.0;
        // Runs the whole capacity, not the usable fraction, in 40 equal steps, each at its mid
        // state of charge.
        double step = capacity / HEAT_STEPS;
        for (int k = 0; k < HEAT_STEPS; k++) {
            double soc = 1.0 - (k + 0.5) / HEAT_STEPS;
            OperatingPoints.uniformDuty(p, 1.0, soc, true, 0.0, 0.0, pt);
            double current = Math.max(packCurrent(p, pt), 1.0e-3);
            double dt = step * 3.6 / current;
            double power = motorHeat(p, pt);
            double g = (p.motorCoolingBase + p.motorCoolingPerOmega * pt.omega) * p.motorCoolingScale;
            double inf = ambient + power / g;
            // The window ends inside this step, so the temperature is taken at its exact time, but
            // never below the maximum so far.
            if (Double.isNaN(minute) && seconds + dt >= windowSeconds) {
                double partial = inf + (temp - inf)
                        * StrictMath.exp(-(windowSeconds - seconds) * g / p.motorHeatCapacity);
                minute = Math.max(max, partial);
            }
            temp = inf + (temp - inf) * StrictMath.exp(-dt * g / p.motorHeatCapacity);
            if (!Double.isFinite(temp)) {
                // no usable result once the temperature diverges
                return new Heat(Double.NaN, Double.NaN);
            }
            max = Math.max(max, temp);
            seconds += dt;
        }
        // A run shorter than the window reports its maximum.
        return new Heat(Double.isNaN(minute) ? max : minute, max);
    }
}
