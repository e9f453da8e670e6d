/*
 * Holds the parameters derived from one drone build: frame geometry and mass, motor and ESC,
 * rotor, battery, drag, contact, control authority, camera, motor thermal and prop values. of()
 * hands the build to ParamDerivation.derive and returns its result. The package-private
 * constructor takes a filled ParamDerivation.Draft and copies each value, but it computes
 * phaseResistance, inducedPerOmega and escOvervoltage itself instead. Per-motor, hull and
 * ground-contact geometry sits in private fixed-size arrays read through index accessors. Static
 * helpers supply a default brownout voltage and default drag areas from simple formulas.
 */
package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.FrameRole;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;

/**
 * Abgeleitete, konstante Airframe-Parameter eines Builds. Reine Daten.
 *
 * <p>Berechnung: {@link ParamDerivation}.
 */
public final class AirframeSpec {
    /**
     * Sets the length of every per-motor table and of the mixer. hoverThrust() divides by a
     * literal 4.0 rather than by this constant, so changing it alone leaves hoverThrust() as is.
     */
    public static final int MOTORS = 4;
    public static final int HULL_POINTS = 12;
    /**
     * groundUsed() tests one bit of the int groundMask per point, so this count can't grow past 32
     * unless the mask type changes.
     */
    public static final int GROUND_POINTS = 20;
    /** Legacy-Vertikalversatz der Linse. */
    public static final double LEGACY_LENS_UP = 0.015;
    /** Legacy-Vorwaertsanteil der Linse. */
    public static final double LEGACY_LENS_FORWARD_FACTOR = 0.7;

    // ── Build / Rahmen ──
    public final DroneBuild build;
    public final String buildKey;
    public final boolean buildable;
    public final boolean assemblable;
    public final double massKg;
    public final double armLength;
    public final double motorOffset;
    public final double motorSpacing;
    public final double propDiameter;
    public final double propRadius;
    public final double discArea;
    /** Propeller-Steigung. */
    public final double propPitch;
    /** Ummantelter Rotor. */
    public final boolean ducted;
    public final double comHeight;
    /** Schwerpunktversatz in X. */
    public final double comX;
    /** Schwerpunktversatz in Z. */
    public final double comZ;
    public final double rotorPlaneOffset;
    public final double inertiaXx;
    public final double inertiaYy;
    public final double inertiaZz;

    // ── Motor + ESC ──
    public final double kv;
    public final double kt;
    public final double motorResistance;
    public final double escResistance;
    public final double phaseResistance;
    public final double idleCurrent;
    public final double escCurrentLimit;
    public final double escInputLimit;
    /** Rotortraegheit (Prop-Traegheit). */
    public final double rotorInertia;
    /** Effektive Rotortraegheit. */
    public final double rotorInertiaEff;
    public final double omegaMax;
    public final double hoverOmega;
    /** Physikalische Motor-Zeitkonstante. */
    public final double motorTauPhys;
    /** Effektive Motor-Zeitkonstante. */
    public final double motorTau;

    // ── Rotor ──
    public final double kThrust;
    public final double kTorque;
    public final double ductGain;
    public final double ductClearance;
    public final double zeroThrustPerOmega;
    public final double inducedPerOmega;
    public final double translationalLiftGain;
    public final double hoverInducedVelocity;
    /** Frequenz des Prop-Wash-Rauschens [Hz]. */
    public final double washNoiseHz;

    // ── Battery ──
    public final int cells;
    public final double capacityMah;
    public final BatteryType.Chemistry chemistry;
    public final double packResistance;
    /** Polarisationswiderstand des Packs. */
    public final double polarizationResistance;
    public final double continuousCurrent;
    public final double fullPackVoltage;
    public final double auxPower;
    public final double accessoryPower;
    public final double accessoryMassKg;
    public final double brownoutVoltage;

    public final int escMinCells;
    public final int escMaxCells;
    /** Pack hat mehr Zellen, als der ESC vertraegt. */
    public final boolean escOvervoltage;

    // ── Luftwiderstand ──
    public final double areaX;
    public final double areaY;
    public final double areaZ;
    public final double dragCoefficient;
    public final double rotationalDamping;

    // ── Crash / Kontakt ──
    public final double impactTolerance;
    public final double restitution;
    public final double friction;
    public final double hitboxWidth;
    public final double hitboxHeight;
    public final double hitboxFootOffset;

    // ── Steuerautoritaet ──
    public final double authorityRoll;
    public final double authorityPitch;
    public final double authorityYawSteady;
    public final double authorityYawInstant;

    public final double hoverVoltage;

    // ── Kamera ──
    public final double lensRight;
    public final double lensUp;
    public final double lensForward;
    public final double cameraTiltDeg;
    public final double cameraFovDeg;

    // ── Motor-Thermik ──
    /** Waermekapazitaet des Motors. */
    public final double motorHeatCapacity;
    public final double motorCoolingBase;
    public final double motorCoolingPerOmega;
    public final double motorCoolingScale;
    /** Temperatur, ab der die Leistung reduziert wird [°C]. */
    public final double motorDerateStartC;
    public final double motorMaxTempC;
    public final double motorHeatWearPerSecond;

    // ── Propeller-Biegung ──
    public final double propStiffness;
    public final double propFlex;
    public final double propBrittleness;

    // ── Reversierbare Rotoren ──
    public final double reverseThrust;
    public final double reverseTorque;
    public final double reversePitch;

    /** Elektronik-Grundlast. */
    public final double avionicsPower;
    /** Antriebsverluste im Schwebeflug. */
    public final double driveLossHover;

    // ── Prop-Effizienz ──
    public final double propFactor;
    public final double propFullFactor;
    public final double fullLoadOmega;

    // ── Entladegrenze + Landungsschwelle ──
    public final double usableFraction;
    public final double landingCellVoltage;

    // ── Rolle + Motor-Layout ──
    public final FrameRole role;
    public final boolean explicitArms;
    public final boolean uniformThrottle;

    // ── Interna ──
    final double washLoss;
    final double washNoise;
    final double motorMassKg;
    final double stackMassKg;

    /**
     * Indexed 0 to MOTORS-1. Kept private and read only one element at a time, so callers can't
     * replace or modify the arrays.
     */
    private final double[] motorX = new double[MOTORS];
    private final double[] motorY = new double[MOTORS];
    private final double[] motorZ = new double[MOTORS];
    private final int[] spin = new int[MOTORS];
    private final double[] mixRoll = new double[MOTORS];
    private final double[] mixPitch = new double[MOTORS];
    private final double[] mixThrottle = new double[MOTORS];

    /**
     * hullMotor() maps hull indices 0 to 3 onto motors 0 to 3; the remaining hull points have no
     * motor.
     */
    private final double[] hullX = new double[HULL_POINTS];
    private final double[] hullY = new double[HULL_POINTS];
    private final double[] hullZ = new double[HULL_POINTS];

    /**
     * Taken from the draft as is; nothing here recomputes it from groundMask or checks the two
     * against each other.
     */
    private final int groundCount;
    /** Bit k gesetzt = Bodenpunkt k wird benutzt. */
    private final int groundMask;
    private final double[] groundX = new double[GROUND_POINTS];
    private final double[] groundY = new double[GROUND_POINTS];
    private final double[] groundZ = new double[GROUND_POINTS];

    /**
     * Package-private, so specs are built from a Draft only within this package. Each draft array
     * must be at least MOTORS, HULL_POINTS or GROUND_POINTS long, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    AirframeSpec(ParamDerivation.Draft d) {
        this.build = d.build;
        this.buildKey = d.buildKey;
        this.buildable = d.buildable;
        this.assemblable = d.assemblable;
        this.massKg = d.massKg;
        this.armLength = d.armLength;
        this.motorOffset = d.motorOffset;
        this.motorSpacing = d.motorSpacing;
        this.propDiameter = d.propDiameter;
        this.propRadius = d.propRadius;
        this.discArea = d.discArea;
        this.propPitch = d.propPitch;
        this.ducted = d.ducted;
        this.comHeight = d.comHeight;
        this.comX = d.comX;
        this.comZ = d.comZ;
        this.rotorPlaneOffset = d.rotorPlaneOffset;
        this.inertiaXx = d.inertiaXx;
        this.inertiaYy = d.inertiaYy;
        this.inertiaZz = d.inertiaZz;
        this.kv = d.kv;
        this.kt = d.kt;
        this.motorResistance = d.motorResistance;
        this.escResistance = d.escResistance;
        // Computed, not copied: the series sum of motor and ESC resistance, e.g. 0.045 + 0.008 =
        // 0.053, so it always matches the two fields above.
        this.phaseResistance = d.motorResistance + d.escResistance;
        this.idleCurrent = d.idleCurrent;
        this.escCurrentLimit = d.escCurrentLimit;
        this.escInputLimit = d.escInputLimit;
        this.rotorInertia = d.rotorInertia;
        this.rotorInertiaEff = d.rotorInertiaEff;
        this.omegaMax = d.omegaMax;
        this.hoverOmega = d.hoverOmega;
        this.motorTauPhys = d.motorTauPhys;
        this.motorTau = d.motorTau;
        this.kThrust = d.kThrust;
        this.kTorque = d.kTorque;
        this.ductGain = d.ductGain;
        this.ductClearance = d.ductClearance;
        this.zeroThrustPerOmega = d.zeroThrustPerOmega;
        // Derived by RotorAero from the kThrust and discArea values stored here rather than taken
        // from the draft, so it stays consistent with them.
        this.inducedPerOmega = RotorAero.inducedPerOmega(d.kThrust, d.discArea);
        this.translationalLiftGain = d.translationalLiftGain;
        this.hoverInducedVelocity = d.hoverInducedVelocity;
        this.washNoiseHz = d.washNoiseHz;
        this.cells = d.cells;
        this.capacityMah = d.capacityMah;
        this.chemistry = d.chemistry;
        this.packResistance = d.packResistance;
        this.polarizationResistance = d.polarizationResistance;
        this.continuousCurrent = d.continuousCurrent;
        this.fullPackVoltage = d.fullPackVoltage;
        this.auxPower = d.auxPower;
        this.accessoryPower = d.accessoryPower;
        this.accessoryMassKg = d.accessoryMassKg;
        this.brownoutVoltage = d.brownoutVoltage;
        this.escMinCells = d.escMinCells;
        this.escMaxCells = d.escMaxCells;
        // Strict comparison: a 6-cell pack with escMaxCells 6 gives false, and 7 cells give true.
        // escMinCells is stored but not compared with cells here.
        this.escOvervoltage = d.cells > d.escMaxCells;
        this.areaX = d.areaX;
        this.areaY = d.areaY;
        this.areaZ = d.areaZ;
        this.dragCoefficient = d.dragCoefficient;
        this.rotationalDamping = d.rotationalDamping;
        this.impactTolerance = d.impactTolerance;
        this.restitution = d.restitution;
        this.friction = d.friction;
        this.hitboxWidth = d.hitboxWidth;
        this.hitboxHeight = d.hitboxHeight;
        this.hitboxFootOffset = d.hitboxFootOffset;
        this.authorityRoll = d.authorityRoll;
        this.authorityPitch = d.authorityPitch;
        this.authorityYawSteady = d.authorityYawSteady;
        this.authorityYawInstant = d.authorityYawInstant;
        this.hoverVoltage = d.hoverVoltage;
        this.lensRight = d.lensRight;
        this.lensUp = d.lensUp;
        this.lensForward = d.lensForward;
        this.cameraTiltDeg = d.cameraTiltDeg;
        this.cameraFovDeg = d.cameraFovDeg;
        this.motorHeatCapacity = d.motorHeatCapacity;
        this.motorCoolingBase = d.motorCoolingBase;
        this.motorCoolingPerOmega = d.motorCoolingPerOmega;
        this.motorCoolingScale = d.motorCoolingScale;
        this.motorDerateStartC = d.motorDerateStartC;
        this.motorMaxTempC = d.motorMaxTempC;
        this.motorHeatWearPerSecond = d.motorHeatWearPerSecond;
        this.propStiffness = d.propStiffness;
        this.propFlex = d.propFlex;
        this.propBrittleness = d.propBrittleness;
        this.reverseThrust = d.reverseThrust;
        this.reverseTorque = d.reverseTorque;
        this.reversePitch = d.reversePitch;
        this.avionicsPower = d.avionicsPower;
        this.driveLossHover = d.driveLossHover;
        this.propFactor = d.propFactor;
        this.propFullFactor = d.propFullFactor;
        this.fullLoadOmega = d.fullLoadOmega;
        this.usableFraction = d.usableFraction;
        this.landingCellVoltage = d.landingCellVoltage;
        this.role = d.role;
        this.explicitArms = d.explicitArms;
        this.uniformThrottle = d.uniformThrottle;
        this.washLoss = d.washLoss;
        this.washNoise = d.washNoise;
        this.motorMassKg = d.motorMassKg;
        this.stackMassKg = d.stackMassKg;
        // Copies the contents into this spec's own arrays, so changing the draft afterwards does
        // not alter the spec; build, by contrast, is assigned as a shared reference.
        System.arraycopy(d.motorX, 0, motorX, 0, MOTORS);
        System.arraycopy(d.motorY, 0, motorY, 0, MOTORS);
        System.arraycopy(d.motorZ, 0, motorZ, 0, MOTORS);
        System.arraycopy(d.spin, 0, spin, 0, MOTORS);
        System.arraycopy(d.mixRoll, 0, mixRoll, 0, MOTORS);
        System.arraycopy(d.mixPitch, 0, mixPitch, 0, MOTORS);
        System.arraycopy(d.mixThrottle, 0, mixThrottle, 0, MOTORS);
        System.arraycopy(d.hullX, 0, hullX, 0, HULL_POINTS);
        System.arraycopy(d.hullY, 0, hullY, 0, HULL_POINTS);
        System.arraycopy(d.hullZ, 0, hullZ, 0, HULL_POINTS);
        this.groundCount = d.groundCount;
        this.groundMask = d.groundMask;
        System.arraycopy(d.groundX, 0, groundX, 0, GROUND_POINTS);
        System.arraycopy(d.groundY, 0, groundY, 0, GROUND_POINTS);
        System.arraycopy(d.groundZ, 0, groundZ, 0, GROUND_POINTS);
    }

    /** {@link ParamDerivation#derive(DroneBuild)}. */
    public static AirframeSpec of(DroneBuild build) {
        // Adds nothing of its own; the spec comes entirely from ParamDerivation.derive.
        return ParamDerivation.derive(build);
    }

    /** 2,9 V bei 1S-ESCs, sonst 5,5 V. */
    public static double defaultBrownoutVoltage(int escMinCells) {
        // Only escMinCells exactly 1 selects 2.9; every other value, including 0 or negative
        // numbers, gets 5.5.
        return escMinCells == 1 ? 2.9 : 5.5;
    }

    /** Seitliche Widerstandsflaeche = 1,15 × Frontflaeche. */
    public static double defaultSideAreaM2(double frontalAreaM2) {
        // Example: a frontal area of 0.020 gives 0.023.
        return 1.15 * frontalAreaM2;
    }

    /** Obere Widerstandsflaeche = 2,9 × Frontflaeche bei offenem Frame, 2,5 × bei ducted. */
    public static double defaultTopAreaM2(double frontalAreaM2, boolean ducted) {
        // Example: a frontal area of 0.020 gives 0.058 for an open frame and 0.050 when ducted.
        return (ducted ? 2.5 : 2.9) * frontalAreaM2;
    }

    /**
     * Like every index accessor here, there is no range check, so an index outside the array
     * length throws ArrayIndexOutOfBoundsException.
     */
    public double motorX(int motor) {
        return motorX[motor];
    }

    public double motorY(int motor) {
        return motorY[motor];
    }

    public double motorZ(int motor) {
        return motorZ[motor];
    }

    /** Drehrichtung des Motors. */
    public int spin(int motor) {
        return spin[motor];
    }

    /** Roll-Anteil in der Mischmatrix. */
    public double mixRoll(int motor) {
        return mixRoll[motor];
    }

    public double mixPitch(int motor) {
        return mixPitch[motor];
    }

    public double mixThrottle(int motor) {
        return mixThrottle[motor];
    }

    /** Gier-Anteil entspricht der Drehrichtung. */
    public double mixYaw(int motor) {
        // There is no separate yaw table: the spin value itself, widened to double, is the yaw
        // column, so its sign and size follow spin exactly.
        return spin[motor];
    }

    public int hullCount() {
        // Always the constant, unlike groundCount(), which returns a value that varies per build.
        return HULL_POINTS;
    }

    public double hullX(int point) {
        return hullX[point];
    }

    public double hullY(int point) {
        return hullY[point];
    }

    public double hullZ(int point) {
        return hullZ[point];
    }

    public int groundCount() {
        return groundCount;
    }

    /** true, wenn der Punkt ein gueltiger Boden-Abtastpunkt ist. */
    public boolean groundUsed(int point) {
        // Bit test on groundMask. With mask 0b0101, points 0 and 2 are used and point 1 is not.
        // Java masks int shift distances to five bits, so point 32 would test bit 0 again.
        return (groundMask & (1 << point)) != 0;
    }

    public double groundX(int point) {
        return groundX[point];
    }

    public double groundY(int point) {
        return groundY[point];
    }

    public double groundZ(int point) {
        return groundZ[point];
    }

    /** Motor zum Huellpunkt k, sonst −1. */
    public int hullMotor(int k) {
        // Index mapping only: k=2 gives 2 and k=7 gives -1. Only the upper bound is checked, so a
        // negative k is returned unchanged.
        return k < MOTORS ? k : -1;
    }

    /** Schub pro Rotor im Schwebeflug = m·g/4. */
    public double hoverThrust() {
        // Uses g = 9.81 and an even split across rotors. Example: 0.6 kg gives 0.6 × 9.81 / 4 ≈
        // 1.47 per rotor.
        return massKg * 9.81 / 4.0;
    }

    /** 1/√Steifigkeit; 1.0 bei Steifigkeit 1.0. */
    public double propwashNoiseFactor() {
        // Stiffer props give a smaller factor: stiffness 4 gives 0.5 and stiffness 0.25 gives 2.
        // The equality test returns exactly 1.0 without a square root. Stiffness 0 gives positive
        // infinity, and a negative value gives NaN.
        return propStiffness == 1.0 ? 1.0 : 1.0 / Math.sqrt(propStiffness);
    }
}
