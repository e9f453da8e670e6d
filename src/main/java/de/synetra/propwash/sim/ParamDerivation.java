/*
 * Turns a drone build's part data into the AirframeSpec the simulator uses, by filling one mutable
 * Draft step by step. derive picks a cache, and compute reads the frame, motor, prop, battery,
 * stack, video and accessories to set the electrical, propeller, battery and aerodynamic values.
 * It then packs masses and heights into a Body record and hands it to geometric (explicit arm
 * data) or legacy (four arms on the diagonals), which set the center of mass, inertia, motor
 * layout, hull, ground points and hitbox. lens, the optional inertia override and OperatingPoints
 * run on a preliminary spec built from that same Draft. The control authority terms come last, and
 * the final spec is built from the completed Draft.
 */
package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.api.part.DuctSpec;
import de.synetra.propwash.api.part.FrameAero;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.FrameRole;
import de.synetra.propwash.api.part.MassSplit;
import de.synetra.propwash.api.part.MotorArm;
import de.synetra.propwash.api.part.MotorDefinition;
import de.synetra.propwash.api.part.MotorThermal;
import de.synetra.propwash.api.part.PackSize;
import de.synetra.propwash.api.part.StackDefinition;
import de.synetra.propwash.api.part.Vec3Mm;
import de.synetra.propwash.build.Accessories;
import de.synetra.propwash.build.AccessoryAnchor;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.video.FovMath;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Derives the airframe physical parameters of a build from its part data:
 * mass distribution, inertia, motor and propeller coefficients, battery,
 * aerodynamics, hull and ground contact points, and control authority.
 * Results are memoized per build.
 */
final class ParamDerivation {

    /**
     * One spec per unedited build, kept for the life of the class; computeIfAbsent runs compute at
     * most once per key that the map treats as equal.
     */
    private static final ConcurrentHashMap<DroneBuild, AirframeSpec> CACHE = new ConcurrentHashMap<>();
    /**
     * Edited builds go here instead, so their specs are held in a cache created with a capacity of
     * 128 rather than accumulating without bound.
     */
    private static final BoundedCache<DroneBuild, AirframeSpec> CREATIVE = new BoundedCache<>(128);
    private static final double SQRT2 = Math.sqrt(2.0);
    // Battery volume = BATTERY_VOLUME_RATIO * height^3 for the estimated 1 : 1.3 : 2.2 slab.
    private static final double BATTERY_VOLUME_RATIO = 2.8600000000000003;

    private ParamDerivation() {}

    /** Edited builds go through a bounded cache; unedited builds are memoized without bound. */
    static AirframeSpec derive(DroneBuild build) {
        // Edited builds go through computeEdited, which can carry an inertia override; all other
        // builds use the plain two-build path with no override.
        return build.edited()
                ? CREATIVE.get(build, ParamDerivation::computeEdited)
                : CACHE.computeIfAbsent(build, ParamDerivation::compute);
    }

    private static AirframeSpec computeEdited(DroneBuild build) {
        // The edited build stays the source, so its identity, buildability and key suffix are
        // kept, while build.flight() supplies the parts whose physics are derived.
        return compute(build, build.flight(), build.inertiaOverride());
    }

    /**
     * Fraction of the arm span used as the central plate size: legacy uses 0.8 × arm length as the
     * plate side, and geometric uses 0.8/√2 of the motor spread on each axis.
     */
    static final double PLATE_FRACTION = 0.8;

    /**
     * Scratch record that compute, legacy or geometric, thermal, throttleWeights, groundPoints and
     * lens fill in place, then handed to the AirframeSpec constructor twice, once as a preliminary
     * spec and once as the final one. Per-motor arrays are indexed by sim motor index; positions
     * are meters relative to the center of mass once geometry has run.
     */
    static final class Draft {
        DroneBuild build;
        String buildKey;
        boolean buildable;
        boolean assemblable;
        double massKg;
        FrameRole role = FrameRole.FREESTYLE;
        double areaY, areaX, areaZ;
        double rotationalDamping;
        double dragCoefficient, washLoss, washNoise;
        double propStiffness, propFlex, propBrittleness;
        double reverseThrust, reverseTorque, reversePitch;
        double accessoryPower;
        double accessoryMassKg;
        double usableFraction;
        double landingCellVoltage;
        double motorMassKg, stackMassKg;
        double motorHeatCapacity, motorCoolingBase, motorCoolingPerOmega, motorCoolingScale;
        double motorDerateStartC, motorMaxTempC, motorHeatWearPerSecond;
        final double[] motorX = new double[4];
        final double[] motorY = new double[4];
        final double[] motorZ = new double[4];
        /**
         * +1 or −1 per motor; legacy sets the fixed pattern −1, 1, 1, −1, and geometric maps CW
         * arms to −1 and all others to +1.
         */
        final int[] spin = new int[4];
        final double[] mixRoll = new double[4];
        final double[] mixPitch = new double[4];
        /**
         * Stays at 1 for every motor unless throttleWeights runs and finds a solvable, positive
         * balance; legacy never changes it.
         */
        final double[] mixThrottle = {1, 1, 1, 1};
        boolean uniformThrottle = true;
        /**
         * motorTauPhys is the unclamped J/(dQ/dω); rotorInertiaEff and motorTau are the values
         * after limiting tau to 40 ms.
         */
        double motorTauPhys, rotorInertiaEff;
        double motorTau;
        boolean explicitArms;
        /**
         * Twelve hull points: 0–3 prop or duct tips, 4–7 the arm bottom under each motor, 8–9 the
         * outer battery face at front and back (8 may move to a top accessory), 10 the camera, 11
         * the bottom center.
         */
        final double[] hullX = new double[12];
        final double[] hullY = new double[12];
        final double[] hullZ = new double[12];
        int groundCount;
        int groundMask;
        /**
         * Up to 20 ground points: the 12 hull points, four battery face corners and, on ducted
         * frames, four duct rims; groundMask holds one enable bit per index below groundCount.
         */
        final double[] groundX = new double[20];
        final double[] groundY = new double[20];
        final double[] groundZ = new double[20];
        double hoverOmega, fullLoadOmega, hoverVoltage;
        double armLength, motorOffset, motorSpacing, propDiameter, propRadius, discArea, propPitch;
        boolean ducted;
        double ductClearance;
        double comHeight;
        double comX, comZ;
        double rotorPlaneOffset;
        double inertiaXx, inertiaYy, inertiaZz;
        double kv, kt, motorResistance, escResistance, idleCurrent, escCurrentLimit, escInputLimit;
        double rotorInertia, omegaMax;
        double kThrust, kTorque, ductGain;
        double zeroThrustPerOmega, translationalLiftGain, hoverInducedVelocity, washNoiseHz;
        double propFactor, propFullFactor;
        int cells;
        double capacityMah;
        BatteryType.Chemistry chemistry;
        double packResistance, polarizationResistance;
        double continuousCurrent, fullPackVoltage;
        double auxPower;
        double avionicsPower;
        double driveLossHover;
        double brownoutVoltage;
        double cameraTiltDeg;
        double cameraFovDeg;
        double lensRight;
        double lensUp;
        double lensForward;
        int escMinCells, escMaxCells;
        double impactTolerance, restitution, friction;
        double hitboxWidth, hitboxHeight, hitboxFootOffset;
        double authorityRoll, authorityPitch, authorityYawSteady, authorityYawInstant;
    }

    /**
     * Stator diameter and height of the selected motor, in meters.
     */
    static double[] statorSize(MotorType motor) {
        // Part data is in millimeters; element 0 is the stator diameter and element 1 the stator
        // height, both divided by 1000.
        MotorDefinition m = motor.definition();
        double diameter = m.statorDiameterMm() / 1000.0;
        double stator = m.statorHeightMm() / 1000.0;
        return new double[] { diameter, stator };
    }

    /**
     * Battery body density in g/cm^3 for the chemistry.
     */
    static double batteryDensity(BatteryType.Chemistry chemistry) {
        // Used only when the pack has no explicit size, to estimate its volume from mass.
        return chemistry.definition().densityGramsPerCm3();
    }

    /**
     * Plain path: the same build is both source and physics build, and there is no inertia
     * override.
     */
    private static AirframeSpec compute(DroneBuild b) {
        return compute(b, b, null);
    }

    /**
     * Derives the whole spec: source gives identity and buildability, b gives every part, and
     * inertia, when non-null, overrides the derived moments. Order matters: Body must exist before
     * the geometry step, lens reads the center of mass the geometry sets, and OperatingPoints
     * needs a preliminary AirframeSpec before hover voltage and authority can be filled in.
     */
    private static AirframeSpec compute(DroneBuild source, DroneBuild b, double @Nullable [] inertia) {
        Draft d = new Draft();
        FrameType frame = b.frame();
        FrameDefinition frameDef = frame.definition();
        AirframeGeometry geometry = frameDef.geometry();
        MotorType motor = b.motor();
        PropType prop = b.prop();
        BatteryType battery = b.battery();
        StackDefinition stackDef = b.stack().definition();
        // The spec points back to the source build, so an edited build's spec refers to the edited
        // build rather than its flight counterpart.
        d.build = source;
        Accessories accessories = b.accessories();
        // Key joins part keys with "/", adds the accessory key only when accessories exist, and
        // adds a creative suffix only when source and b are different objects (reference
        // comparison). With keys f, s, m, p, v, b and no accessories or edits, the key is
        // "f/s/m/p/v/b".
        d.buildKey = frame.key() + "/" + b.stack().key() + "/" + motor.key() + "/" + prop.key()
                + "/" + b.video().key() + "/" + battery.key()
                + (accessories.isEmpty() ? "" : "/" + accessories.key())
                + (source == b ? "" : "/creative/" + source.stack().key()
                    + "/" + PartIndex.hashOf(source.creative()));
        // Two flags from the source: buildable with its default rules, and assemblable under the
        // LIFTED compatibility level.
        d.buildable = source.buildable();
        d.assemblable = source.buildable(PartCompatibility.LIFTED);
        double m = b.totalMassGrams() / 1000.0;
        d.massKg = m;
        // rps2 is the prop radius; for a 0.127 m prop it is 0.0635 m and the disc area is π ×
        // 0.0635² ≈ 0.01267 m².
        double rps2 = prop.diameterMeters() / 2.0;
        double area = Math.PI * rps2 * rps2;
        d.propDiameter = prop.diameterMeters();
        d.propRadius = rps2;
        d.discArea = area;
        // Pitch is stored in inches; 0.0254 converts it to meters, so 4.3 in becomes about 0.109
        // m.
        d.propPitch = prop.pitchInch * 0.0254;
        d.ducted = frame.ducted;
        DuctSpec duct = frameDef.duct().orElse(DuctSpec.STANDARD);
        // Duct clearance falls back to 3 mm when the duct data omits it, including frames using
        // DuctSpec.STANDARD.
        d.ductClearance = duct.clearanceMm().isPresent()
                ? duct.clearanceMm().getAsDouble() / 1000.0 : 0.003;
        double[] stator = statorSize(motor);
        double statorDia = stator[0];
        double statorHeight = stator[1];
        // The prop plane sits 8 mm above the stator top, so rotorY is the prop height over the
        // motor base; later steps put the motor mass at rotorY/2 and the prop mass at rotorY.
        double motorGap = 0.008;
        double rotorY = statorHeight + motorGap;
        FrameGeometry geo = FrameGeometry.of(frame);

        // Battery body dimensions: from the pack data when present, otherwise
        // estimated from mass and chemistry density as a 1 : 1.3 : 2.2 slab.
        double batMass = battery.massGrams() / 1000.0;
        double bh, bw, bl;
        Optional<PackSize> pack = battery.definition().packSize();
        // Explicit pack dimensions win; each is converted from millimeters to meters.
        if (pack.isPresent()) {
            bh = pack.get().heightMm() / 1000.0;
            bw = pack.get().widthMm() / 1000.0;
            bl = pack.get().lengthMm() / 1000.0;
        } else {
            double density = batteryDensity(battery.chemistry);
            // Worked estimate: 200 g at 2.0 g/cm³ gives 100 cm³, /2.86 ≈ 34.97 cm³, cube root ≈
            // 3.27 cm, so bh ≈ 0.0327 m, bw ≈ 0.0425 m and bl ≈ 0.0719 m.
            double boxCm3 = (battery.massGrams() / density) / BATTERY_VOLUME_RATIO;
            double edge = StrictMath.cbrt(boxCm3);
            bh = edge / 100.0;
            bw = bh * 1.3;
            bl = bh * 2.2;
        }
        // The battery center sits half its height above or below the battery plate, depending on
        // the mounting side the frame geometry reports.
        double batY = geo.batteryOnTop() ? geo.batteryPlateY() + bh / 2
                : geo.batteryPlateY() - bh / 2;

        // Electronics mass: stack plus video, placed at the electronics height.
        double electronicsMass = (b.stack().massGrams() + b.video().massGrams()) / 1000.0;
        double stackY = geo.electronicsY();

        // Part masses are in grams; each is converted to kilograms once here and reused by Body
        // and the Draft.
        double motorMass = motor.massGrams() / 1000.0;
        double propMass = prop.massGrams() / 1000.0;
        double frameMass = frame.massGrams() / 1000.0;
        d.motorMassKg = motorMass;
        d.stackMassKg = b.stack().massGrams() / 1000.0;

        // Accessories: masses, centers and sizes (body frame, meters); the highest
        // corner of the top mount is kept for the hull.
        int na = accessories.size();
        // Per-accessory arrays indexed in mount iteration order; every mount listed must have an
        // accessory, or orElseThrow fails.
        double[] accMass = new double[na];
        double[][] accCtr = new double[na][];
        double[][] accSize = new double[na][];
        double accMomentum = 0;
        double accHullTop = Double.NEGATIVE_INFINITY, accHullX = 0, accHullZ = 0;
        int ai = 0;
        for (AccessoryMount mount : accessories.mounts()) {
            AccessoryType acc = accessories.at(mount).orElseThrow();
            AccessoryAnchor anchor = AccessoryAnchor.of(frame, mount);
            double[] center = anchor.centerOf(acc);
            accMass[ai] = acc.massGrams() / 1000.0;
            // Part X and Z are negated into sim axes, and millimeters become meters.
            accCtr[ai] = new double[] { -center[0] / 1000.0, center[1] / 1000.0, -center[2] / 1000.0 };
            // The anchor may stretch the width to fit the mount; height and depth are used
            // unscaled.
            double width = acc.widthMm * anchor.stretch(acc) / 1000.0;
            accSize[ai] = new double[] { width, acc.heightMm / 1000.0, acc.depthMm / 1000.0 };
            // Running sum of mass × height, used by legacy for the center of mass height;
            // geometric sums all three axes itself.
            accMomentum += accMass[ai] * accCtr[ai][1];
            // Only the TOP mount feeds the hull point; if there is none, accHullTop stays at
            // negative infinity and the later hull comparisons never pick it.
            if (mount == AccessoryMount.TOP) for (double[] c : anchor.corners(acc))
                    if (c[1] / 1000 > accHullTop) { accHullTop = c[1] / 1000; accHullX = -c[0] / 1000; accHullZ = -c[2] / 1000; }
            ai++;
        }
        d.accessoryMassKg = accessories.massGrams() / 1000.0;

        // Drive: Kv from rpm/V to rad/s/V; torque constant Kt = 1/Kv.
        double kv = motor.kv * 2 * Math.PI / 60.0;
        double kt = 1.0 / kv;
        // Per-motor ESC path resistance: datasheet value, otherwise scaled inversely
        // with the stack's per-motor current rating.
        double escR = stackDef.escResistanceOhm().isPresent()
                ? stackDef.escResistanceOhm().getAsDouble()
                : 0.003 + 0.15 / b.stack().escCurrentPerMotor;
        // rm is the total series resistance that current sees per motor, winding plus ESC; it
        // drives both the motor time constant and the authority terms.
        double rm = motor.resistanceOhm + escR;
        d.kv = kv;
        d.kt = kt;
        d.motorResistance = motor.resistanceOhm;
        d.escResistance = escR;
        // Idle current: 3 % of the motor's max current.
        d.idleCurrent = 0.03 * motor.maxCurrent;
        // ESC limits per motor: burst limit from the datasheet or 1.3x the per-motor
        // rating; input limit 0.8x the per-motor rating.
        d.escCurrentLimit = stackDef.escBurstAmps().isPresent()
                ? stackDef.escBurstAmps().getAsDouble()
                : 1.3 * b.stack().escCurrentPerMotor;
        d.escInputLimit = 0.8 * b.stack().escCurrentPerMotor;
        // Rotor inertia: bell mass ~ 30 % of motor mass @ radius stator/2 + small margin + prop.
        double bellRadius = statorDia / 2.0 + 0.0025;
        // The prop term uses 0.25 m r², and the motor term treats 30 % of the motor mass as a bell
        // 2.5 mm beyond the stator radius.
        double j = 0.25 * propMass * rps2 * rps2 + 0.3 * motorMass * bellRadius * bellRadius;
        d.rotorInertia = j;
        // Max omega: 1.15 * kv * cells * full_cell_voltage.
        d.omegaMax = 1.15 * kv * battery.cells * battery.chemistry.fullCellVoltage;

        // Thrust and torque per omega^2 at rho = 1.225: T = C_T rho n^2 D^4 and
        // Q = C_P rho n^2 D^5 / (2 pi), with n = omega / (2 pi).
        double kT = prop.thrustCoefficient
                * 1.225 * StrictMath.pow(prop.diameterMeters(), 4) / (4 * Math.PI * Math.PI);
        double kQ = prop.powerCoefficient
                * 1.225 * StrictMath.pow(prop.diameterMeters(), 5) / (8 * Math.PI * Math.PI * Math.PI);
        // Non-ducted frames use a gain of exactly 1; ducted frames use the duct's gain or 1.15.
        double ductGain = frame.ducted ? duct.thrustGain().orElse(1.15) : 1.0;
        d.kThrust = kT;
        d.kTorque = kQ;
        d.ductGain = ductGain;

        // Hover:
        double weight = m * 9.81;
        // Each of the four rotors carries a quarter of the weight, and solving T = kT·gain·ω²
        // gives ω. Example: 0.6 kg weighs 5.886 N, so each rotor gives 1.47 N.
        double propT = weight / 4.0;
        double hoverOmega = Math.sqrt(propT / (kT * ductGain));
        d.hoverOmega = hoverOmega;
        // Motor time constant: tau = J / (dQ/domega) with dQ/domega = Kt^2/R + 2*kQ*omega
        // at hover. J is scaled down so that the effective tau does not exceed 40 ms.
        double dQdOmega = kt * kt / rm + 2.0 * kQ * hoverOmega;
        double tauPhys = j / dQdOmega;
        double jEff = j * Math.min(1.0, 0.04 / tauPhys);
        d.motorTauPhys = tauPhys;
        d.rotorInertiaEff = jEff;
        d.motorTau = jEff / dQdOmega;

        // Zero-thrust inflow speed per omega: effective pitch (pitch + 0.2 D) per radian.
        d.zeroThrustPerOmega = (d.propPitch + 0.20 * d.propDiameter) / (2 * Math.PI);
        // Induced velocity at hover per rotor: vi = sqrt(W / (8 rho A)) with rho = 1.225.
        d.hoverInducedVelocity = Math.sqrt(weight / (9.8 * area * ductGain));
        // Wash noise frequency: 12 * sqrt(0.127/D).
        d.washNoiseHz = 12.0 * Math.sqrt(0.127 / prop.diameterMeters());
        // Ducted frames take the duct's values or the defaults 0.06, 0.20 and 0.15; open frames
        // take 0.12, 0.30 and 0.30.
        d.translationalLiftGain = frame.ducted ? duct.translationalLiftGain().orElse(0.06) : 0.12;
        d.washLoss = frame.ducted ? duct.washLoss().orElse(0.20) : 0.30;
        double washNoise = frame.ducted ? duct.washNoise().orElse(0.15) : 0.30;
        // Blade stiffness (1.0 = reference blade): softer blades get more wash noise
        // and a flex term.
        d.propStiffness = prop.definition().stiffness();
        // A stiffness of exactly 1 leaves noise unchanged and flex at 0. A stiffness of 0.8 gives
        // 0.30/√0.8 ≈ 0.335 for an open frame and a flex of 1/0.8 − 1 = 0.25.
        d.washNoise = d.propStiffness == 1 ? washNoise : washNoise / Math.sqrt(d.propStiffness);
        d.propFlex = d.propStiffness == 1 ? 0 : 1.0 / d.propStiffness - 1;
        d.propBrittleness = PropFailure.of(prop.definition()).brittleness();
        // Reverse thrust fraction (default 0.55); reverse torque and pitch follow from it.
        double reverse = prop.definition().reverseThrust().orElse(0.55);
        d.reverseThrust = reverse;
        d.reverseTorque = 0.6 + 0.4 * reverse;
        d.reversePitch = Math.sqrt(reverse);

        d.cells = battery.cells;
        d.capacityMah = battery.capacityMah;
        d.chemistry = battery.chemistry;
        // Pack resistance: cells in series plus a contact/lead minimum. Half of it
        // is the polarization part.
        d.packResistance = battery.cells * battery.cellResistanceOhm + 0.003;
        d.polarizationResistance = 0.5 * d.packResistance;
        d.continuousCurrent = battery.maxContinuousCurrent();
        d.fullPackVoltage = battery.cells * battery.chemistry.fullCellVoltage;
        // Accessory draw from the flight battery.
        d.accessoryPower = accessories.flightBatteryWatts();
        // Power draw of the aux bus from the flight battery: flight controller and
        // receiver baseline 0.6 W, plus the mass-proportional part of video, plus accessories.
        d.auxPower = 0.6 + 0.30 * b.video().massGrams() + d.accessoryPower;
        // Avionics draw: 0.6 W baseline, video power and accessories.
        d.avionicsPower = 0.6 + EnergyModel.videoPower(b.video()) + d.accessoryPower;
        // Drive loss at hover from the shaft power kQ * omega^3.
        double pDrive = kQ * hoverOmega * hoverOmega * hoverOmega;
        d.driveLossHover = EnergyModel.driveLossAtHover(motor.massGrams(), prop.blades, prop.diameterMeters() * 1000, pDrive);
        d.propFactor = EnergyModel.propFactor(prop.diameterMeters() * 1000);
        d.propFullFactor = EnergyModel.propFullFactor(prop.diameterMeters() * 1000);
        d.usableFraction = battery.chemistry.definition().effectiveUsableFraction();
        d.landingCellVoltage = battery.chemistry.definition().landingCellVoltage();

        d.role = frameDef.role();
        // ESC brownout voltage: datasheet value, else 2.9 V for 1S-capable stacks and 5.5 V otherwise.
        d.brownoutVoltage = stackDef.brownoutVoltage().isPresent()
                ? stackDef.brownoutVoltage().getAsDouble()
                : (b.stack().minCells == 1 ? 2.9 : 5.5);
        d.escMinCells = b.stack().minCells;
        d.escMaxCells = b.stack().maxCells;
        // thermal reads d.motorMassKg, so it must run after that field is set above.
        thermal(d, motor.definition());
        FrameAero aero = frameDef.aero();
        double accFrontal = accessories.frontalAreaM2();
        // Frontal area along Z is the frame's frontal area plus the accessories' frontal area.
        double disc = frame.frontalAreaM2 + accFrontal;
        d.areaZ = disc;
        // Without explicit top data, top area is 2.5 (ducted) or 2.9 (open) times the total
        // frontal area, so 0.01 m² on an open frame gives 0.029 m². With explicit data, only the
        // accessory part is scaled.
        d.areaY = aero.topAreaM2().isPresent() ? aero.topAreaM2().getAsDouble() + (frame.ducted ? 2.5 : 2.9) * accFrontal : (frame.ducted ? 2.5 : 2.9) * disc;
        // Side area likewise uses explicit data plus 1.15 × accessory frontal area, or 1.15 × the
        // total frontal area.
        d.areaX = aero.sideAreaM2().isPresent() ? aero.sideAreaM2().getAsDouble() + 1.15 * accFrontal : 1.15 * disc;
        d.dragCoefficient = frame.dragCoefficient;
        d.impactTolerance = frame.impactTolerance;
        // Ducted frames use the duct's restitution and friction or 0.4 and 0.3; open frames use
        // 0.25 and 0.5.
        d.restitution = frame.ducted ? duct.restitution().orElse(0.4) : 0.25;
        d.friction = frame.ducted ? duct.friction().orElse(0.3) : 0.5;
        d.cameraTiltDeg = geometry.cameraTiltDeg();
        d.cameraFovDeg = FovMath.cameraHorizontalDegrees(b.video());

        // Body carries masses, battery size and heights in frame coordinates (before any center of
        // mass shift) to whichever geometry step runs.
        Body body = new Body(batMass, batY, bw, bh, bl, electronicsMass, stackY,
                motorMass, propMass, frameMass, rotorY, na, accMass, accCtr, accSize,
                accMomentum, accHullTop, accHullX, accHullZ, geo.batteryOnTop());
        // Both branches set center of mass, inertia, motor layout, hull, ground points, hitbox and
        // rotational damping; damping reads areaY and dragCoefficient, so those must already be
        // set.
        if (geometry.hasExplicitArms()) geometric(d, frameDef, body);
        else legacy(d, frame, body);
        // lens needs comX, comHeight, comZ and motor positions, so it runs only after the geometry
        // step.
        lens(d, geometry);
        // Optional inertia override per axis (zz, xx, yy); NaN keeps the derived value.
        if (inertia != null) {
            d.inertiaZz = Double.isNaN(inertia[0]) ? d.inertiaZz : inertia[0];
            d.inertiaXx = Double.isNaN(inertia[1]) ? d.inertiaXx : inertia[1];
            d.inertiaYy = Double.isNaN(inertia[2]) ? d.inertiaYy : inertia[2];
        }
        // Control authority at hover: angular acceleration per unit duty from the thrust
        // slope, the motor's speed response and 5.5 % idle. Roll/pitch use the motor lever
        // arms; yaw steady from the reaction torque slope, yaw instant from the current step.
        AirframeSpec preliminary = new AirframeSpec(d);
        // The preliminary spec has no hover voltage, full-load speed or authority yet;
        // OperatingPoints uses it to find the bus voltage at hover.
        OperatingPoints.Point hOperating = new OperatingPoints.Point();
        OperatingPoints.hover(preliminary, 0.5, true, 0, true, hOperating);
        double vh = hOperating.busVoltage;
        d.hoverVoltage = vh;
        OperatingPoints.Point fullLoadOperating = new OperatingPoints.Point();
        // Full-load speed comes from a uniform full-duty operating point on the same preliminary
        // spec.
        OperatingPoints.uniformDuty(preliminary, 1.0, 1.0, false, 0, 0, fullLoadOperating);
        d.fullLoadOmega = fullLoadOperating.omega;
        // dOmegaDT is the steady speed change per unit duty: a duty step adds vh of drive voltage,
        // giving kt·vh/rm of torque, divided by the torque slope dQ/dω. dThrustDOmega is the
        // derivative of kT·gain·ω² at hover.
        double throttleStep = 0.055, dOmegaDT = kt * vh / rm / dQdOmega;
        double dThrustDOmega = 2 * kT * ductGain * hoverOmega;
        if (d.explicitArms) {
            // Roll uses X lever arms about the Z inertia and pitch uses Z lever arms about the X
            // inertia. Passing −1 for pitch cancels the minus sign built into mixPitch, so each
            // term is positive.
            d.authorityRoll = lever(d.motorX, d.mixRoll) * dThrustDOmega * dOmegaDT * (1 - throttleStep) / d.inertiaZz;
            d.authorityPitch = lever(d.motorZ, d.mixPitch, -1) * dThrustDOmega * dOmegaDT * (1 - throttleStep) / d.inertiaXx;
        } else {
            // With four motors on the diagonals at offset a and mixes of ±1, the lever sum is 4a,
            // the same value lever would return for that layout.
            double lever = d.motorOffset;
            d.authorityRoll = 4 * lever * dThrustDOmega * dOmegaDT * (1 - throttleStep) / d.inertiaZz;
            d.authorityPitch = 4 * lever * dThrustDOmega * dOmegaDT * (1 - throttleStep) / d.inertiaXx;
        }
        // Steady yaw scales the reaction torque slope 2kQω by the speed change per duty, summed
        // over four motors.
        d.authorityYawSteady = 4 * (2 * kQ * hoverOmega) * dOmegaDT * (1 - throttleStep) / d.inertiaYy;
        // Instant yaw uses the immediate current step vh/rm times kt on all four motors, before
        // the rotor speed has changed.
        d.authorityYawInstant = 4 * kt * vh * (1 - throttleStep) / (rm * d.inertiaYy);
        // A new spec is built from the now complete Draft; the preliminary one is only used for
        // the operating points.
        return new AirframeSpec(d);
    }

    private static double lever(double[] coordinate, double[] mix) {
        return lever(coordinate, mix, 1);
    }

    /**
     * Sums coordinate × mix over the four motors, and floors the result at 1e-4 so a degenerate
     * layout cannot give a zero or negative lever in the authority terms.
     */
    private static double lever(double[] coordinate, double[] mix, double sign) {
        double sum = 0;
        for (int i = 0; i < 4; i++) sum += sign * coordinate[i] * mix[i];
        return Math.max(sum, 1e-4);
    }

    /**
     * Heights such as batteryY, electronicsY and rotorY are in frame coordinates, not yet relative
     * to the center of mass; the accessory fields come from the loop in compute.
     */
    private record Body(double batteryMass, double batteryY, double bw, double bh, double bl,
                        double electronicsMass, double electronicsY, double motorMass, double propMass,
                        double frameMass, double rotorY, int accessoryCount,
                        double[] accessoryMass, double[][] accessoryCenter, double[][] accessorySize,
                        double accessoryMoment,
                        double accessoryTop, double accessoryTopX, double accessoryTopZ,
                        boolean batteryOnTop) {}

    /**
     * Lower bound for a throttle weight: throttleWeights clamps t/peak at 0.2² before taking the
     * square root, so no weight falls below 0.2.
     */
    static final double MIN_THROTTLE_WEIGHT = 0.2;

    /**
     * Motor thermal parameters: heat capacity and cooling from the definition where
     * given, otherwise defaults scaled by motor mass relative to a 33 g motor.
     */
    static void thermal(Draft d, MotorDefinition motor) {
        // Heat capacity defaults to 0.5 J/K per gram, so 33 g gives 16.5 J/K. scale grows with
        // motor mass to the 2/3 power; 66 g gives about 1.59.
        MotorThermal m = motor.thermal();
        double grams = d.motorMassKg * 1000.0;
        d.motorHeatCapacity = m.heatCapacityJPerK().isPresent() ? m.heatCapacityJPerK().getAsDouble() : 0.5 * grams;
        double scale = StrictMath.pow(grams / 33.0, 2.0 / 3.0);
        boolean combinedCooling = m.coolingWPerK().isPresent();
        boolean speedCooling = m.coolingWPerKPerRadS().isPresent();
        // If either cooling term is given, the missing one takes the scaled default and the stored
        // scale is 1. If neither is given, both base values stay unscaled and the scale is stored
        // separately.
        if (combinedCooling || speedCooling) {
            d.motorCoolingBase = combinedCooling ? m.coolingWPerK().getAsDouble() : 0.075 * scale;
            d.motorCoolingPerOmega = speedCooling ? m.coolingWPerKPerRadS().getAsDouble() : 0.00015 * scale;
            d.motorCoolingScale = 1;
        } else {
            d.motorCoolingBase = 0.075;
            d.motorCoolingPerOmega = 0.00015;
            d.motorCoolingScale = scale;
        }
        d.motorDerateStartC = m.derateStartC();
        d.motorMaxTempC = m.maxTempC();
        // Wear per second at the maximum temperature is divided by the motor's durability, so a
        // more durable motor wears more slowly from heat.
        d.motorHeatWearPerSecond = m.wearPerSecondAtMax() / motor.basics().durability();
    }

    /**
     * Frames without explicit arm data: four motors on the diagonals at arm length / sqrt 2,
     * center of mass on the vertical axis. Motors, props, battery, electronics, frame arms,
     * plate, ducts and accessories give the inertia; the hull follows the prop tips,
     * battery face, camera and frame bottom.
     */
    private static void legacy(Draft d, FrameType frame, Body body) {
        // Frame origin is the frame plane at height 0 on the vertical axis; all outputs are then
        // shifted so that they are relative to comY.
        double m = d.massKg;
        double armLength = frame.armLengthMeters();
        double diagonal = armLength / SQRT2;
        d.armLength = armLength;
        d.motorOffset = diagonal;
        d.motorSpacing = 2 * diagonal;
        double rps2 = d.propRadius;
        double rotorY = body.rotorY;
        double batMass = body.batteryMass, batY = body.batteryY;
        double electronicsMass = body.electronicsMass, electronicsY = body.electronicsY;
        double motorMass = body.motorMass;
        double propMass = body.propMass;
        double frameMass = body.frameMass;
        double bw = body.bw, bh = body.bh, bl = body.bl;
        // The center of mass height uses the battery, electronics, four motors at rotorY/2, four
        // props at rotorY and accessory moments; the frame lies at height 0 and adds no moment.
        double comY = (batMass * batY + electronicsMass * electronicsY
                + 4 * motorMass * rotorY / 2 + 4 * propMass * rotorY + body.accessoryMoment) / m;
        double rotorPlaneOffset = rotorY - comY;
        d.comHeight = comY;
        d.rotorPlaneOffset = rotorPlaneOffset;

        // For a motor at (±a, ±a) the squared distance to the vertical axis is 2a², so four motors
        // add 8ma² to yy, and a² plus the height offset squared to xx.
        double xx = 0, yy = 0;
        double motorHeight = rotorY / 2 - comY;
        xx += 4 * motorMass * (diagonal * diagonal + motorHeight * motorHeight);
        yy += 8 * motorMass * diagonal * diagonal;
        xx += 4 * propMass * (diagonal * diagonal + rotorPlaneOffset * rotorPlaneOffset);
        yy += 8 * propMass * diagonal * diagonal;
        // Frame mass split: arms as rods, plate as a flat plate, ducts as rings around the props.
        MassSplit split = frame.definition().geometry().massSplit();
        // The mass split fractions divide the frame mass into arms, plate and ducts; any remainder
        // has no inertia contribution here.
        double armMass = split.arms() * frameMass, plate = split.plate() * frameMass,
                ductMass = split.duct() * frameMass;
        double arm = armLength, plateDimension = PLATE_FRACTION * arm;
        // Arms are rods from the center along the diagonals. A rod of length L about its end gives
        // mL²/3, and projecting onto the diagonal halves this to L²/6 for a horizontal axis. All
        // frame parts sit comY below the center of mass.
        xx += armMass * (arm * arm / 6.0 + comY * comY);
        yy += armMass * arm * arm / 3.0;
        // A square plate of side s gives ms²/12 about an in-plane axis and ms²/6 about its normal.
        xx += plate * (plateDimension * plateDimension / 12.0 + comY * comY);
        yy += plate * plateDimension * plateDimension / 6.0;
        if (ductMass > 0) {
            // Each duct is a ring of radius prop radius plus clearance around its motor, giving
            // mr² about its vertical axis and mr²/2 about horizontal ones, plus the parallel-axis
            // shift.
            double radius = rps2 + d.ductClearance;
            xx += ductMass * (diagonal * diagonal + radius * radius / 2.0 + comY * comY);
            yy += ductMass * (2 * diagonal * diagonal + radius * radius);
        }
        // Up to here the layout is symmetric in X and Z, so zz equals xx; the battery, electronics
        // and accessories are then added to each axis separately.
        double zz = xx;

        double batHeight = batY - comY;
        // The battery box has width bw along X, height bh along Y and length bl along Z, and it is
        // centered on the vertical axis.
        xx += batMass * ((bh * bh + bl * bl) / 12.0 + batHeight * batHeight);
        yy += batMass * (bw * bw + bl * bl) / 12.0;
        zz += batMass * ((bw * bw + bh * bh) / 12.0 + batHeight * batHeight);
        double electronicsHeight = electronicsY - comY;
        // Electronics are a point on the vertical axis, so they add nothing to yy.
        xx += electronicsMass * electronicsHeight * electronicsHeight;
        zz += electronicsMass * electronicsHeight * electronicsHeight;
        for (int a = 0; a < body.accessoryCount; a++) {
            double mass = body.accessoryMass[a], x = body.accessoryCenter[a][0];
            double yg = body.accessoryCenter[a][1] - comY, z = body.accessoryCenter[a][2];
            double aw = body.accessorySize[a][0], ah = body.accessorySize[a][1], al = body.accessorySize[a][2];
            xx += mass * ((ah * ah + al * al) / 12.0 + yg * yg + z * z);
            yy += mass * ((aw * aw + al * al) / 12.0 + x * x + z * z);
            zz += mass * ((aw * aw + ah * ah) / 12.0 + x * x + yg * yg);
        }
        d.inertiaXx = xx;
        d.inertiaYy = yy;
        d.inertiaZz = zz;

        // 0.6125 is half of the air density 1.225; the damping grows with the cube of the arm
        // length.
        d.rotationalDamping = 0.6125 * d.dragCoefficient * d.areaY * armLength * armLength * armLength / 4;

        // Motor i sits at (sx[i], sz[i]); motors 0 and 3 lie on one diagonal and spin −1, motors 1
        // and 2 on the other and spin +1.
        double[] sx = {-diagonal, -diagonal, diagonal, diagonal};
        double[] sz = {-diagonal, diagonal, -diagonal, diagonal};
        int[] spin = {-1, 1, 1, -1};
        double tipRadius = rps2 + (frame.ducted ? d.ductClearance : 0);
        // A prop tip pushed outward along the diagonal by the tip radius moves tipRadius/√2 on
        // each axis.
        double tipRadial = diagonal + tipRadius / SQRT2;
        // The arm bottom is 3 mm below the frame plane, expressed relative to the center of mass.
        double armBottom = -comY - 0.003;
        for (int i = 0; i < 4; i++) {
            d.motorX[i] = sx[i];
            d.motorY[i] = rotorPlaneOffset;
            d.motorZ[i] = sz[i];
            d.spin[i] = spin[i];
            // Mixes are ±1: mixRoll follows the sign of X, mixPitch the opposite sign of Z.
            d.mixRoll[i] = sx[i] / diagonal;
            d.mixPitch[i] = -sz[i] / diagonal;
            d.hullX[i] = Math.signum(sx[i]) * tipRadial;
            d.hullY[i] = rotorPlaneOffset;
            d.hullZ[i] = Math.signum(sz[i]) * tipRadial;
            d.hullX[4 + i] = sx[i];
            d.hullY[4 + i] = armBottom;
            d.hullZ[4 + i] = sz[i];
        }
        // batFace is the outer battery face, the top when the battery is on top and the bottom
        // otherwise, relative to the center of mass.
        double batFace = (body.batteryOnTop ? batY + bh / 2 : batY - bh / 2) - comY;
        d.hullX[8] = 0;
        d.hullY[8] = batFace;
        d.hullZ[8] = bl / 2;
        d.hullX[9] = 0;
        d.hullY[9] = batFace;
        d.hullZ[9] = -bl / 2;
        // Only the front battery point is moved to the top accessory, and only when it is higher;
        // legacy keeps its X at 0.
        if (body.batteryOnTop && body.accessoryTop - comY > d.hullY[8]) { // top accessory rises above the battery
            d.hullY[8] = body.accessoryTop - comY;
            d.hullZ[8] = body.accessoryTopZ;
        }
        d.hullX[10] = 0;
        d.hullY[10] = electronicsY - comY;
        d.hullZ[10] = 0.8 * diagonal;                        // camera at the front
        d.hullX[11] = 0;
        d.hullY[11] = armBottom;
        d.hullZ[11] = 0;
        // groundPoints copies the hull, so it must run after all twelve hull points are set.
        groundPoints(d, 0, batFace, bw, bl, 0, frame.ducted, armBottom);
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 12; i++) {
            minY = Math.min(minY, d.hullY[i]);
            maxY = Math.max(maxY, d.hullY[i]);
        }
        // Width spans both props across the diagonal offsets, with duct clearance on both sides
        // for ducted frames; height and foot offset come from the hull's vertical extent.
        d.hitboxWidth = 2 * diagonal + d.propDiameter + (frame.ducted ? 2 * d.ductClearance : 0);
        d.hitboxHeight = maxY - minY;
        d.hitboxFootOffset = minY;
    }

    /**
     * Motor positions (meters, sim axes) and spin directions from explicit arm data.
     */
    static final class Arms {
        final double[] x = new double[4], y = new double[4], z = new double[4];
        final int[] spin = new int[4];

        /**
         * Arm position index -> sim motor index.
         */
        static Arms of(List<MotorArm> arms) {
            // arms.get(p) for p = 0 to 3 needs at least four arms; each arm writes into the slot
            // PartWear.simMotor returns, with X and Z negated into sim axes.
            Arms out = new Arms();
            for (int p = 0; p < 4; p++) {
                MotorArm a = arms.get(p);
                int i = PartWear.simMotor(p);
                out.x[i] = -a.position().x() / 1000.0;
                out.y[i] = a.position().y() / 1000.0;
                out.z[i] = -a.position().z() / 1000.0;
                out.spin[i] = a.spin() == MotorArm.Spin.CW ? -1 : 1;
            }
            return out;
        }
    }

    /**
     * Works in full 3D: the center of mass may be off-axis, so every position is shifted by comX,
     * comY and comZ. Battery and electronics are taken as centered at X = Z = 0 in part
     * coordinates.
     */
    private static void geometric(Draft d, FrameDefinition frameDef, Body body) {
        d.explicitArms = true;
        AirframeGeometry geometry = frameDef.geometry();
        Arms arms = Arms.of(geometry.arms());
        double m = d.massKg;
        double rotorY = body.rotorY;
        // Part data X and Z are negated into sim axes (180-degree rotation about Y).
        Vec3Mm frameCenter = geometry.frameCenterOfMassMm();
        double cx = -frameCenter.x() / 1000.0, cy = frameCenter.y() / 1000.0, cz = -frameCenter.z() / 1000.0;
        double mx = body.frameMass * cx;
        double my = body.frameMass * cy + body.batteryMass * body.batteryY + body.electronicsMass * body.electronicsY;
        double mz = body.frameMass * cz;
        for (int i = 0; i < 4; i++) {
            mx += (body.motorMass + body.propMass) * arms.x[i];
            // Each motor's height adds its arm height; the motor mass sits at rotorY/2 and the
            // prop at rotorY above it.
            my += body.motorMass * (arms.y[i] + rotorY / 2) + body.propMass * (arms.y[i] + rotorY);
            mz += (body.motorMass + body.propMass) * arms.z[i];
        }
        for (int a = 0; a < body.accessoryCount; a++) {
            mx += body.accessoryMass[a] * body.accessoryCenter[a][0];
            my += body.accessoryMass[a] * body.accessoryCenter[a][1];
            mz += body.accessoryMass[a] * body.accessoryCenter[a][2];
        }
        double comX = mx / m, comY = my / m, comZ = mz / m;
        d.comX = comX;
        d.comZ = comZ;
        d.comHeight = comY;

        double[] px = new double[4];
        double[] pz = new double[4];
        double armLength = 0, motorOffset = 0, motorSpacing = 0, radialMax = 0,
                bodyStretch = 0, planeY = 0, floor = Double.POSITIVE_INFINITY;
        // For a square with motors at (±0.08, ±0.08) this gives motorOffset 0.08, armLength ≈
        // 0.113 and, below, motorSpacing 0.16; floor keeps the lowest arm height before the center
        // of mass shift.
        for (int i = 0; i < 4; i++) {
            px[i] = arms.x[i] - comX;
            pz[i] = arms.z[i] - comZ;
            d.motorX[i] = px[i];
            d.motorY[i] = arms.y[i] + rotorY - comY;
            d.motorZ[i] = pz[i];
            d.spin[i] = arms.spin[i];
            radialMax = Math.max(radialMax, Math.abs(px[i]));
            bodyStretch = Math.max(bodyStretch, Math.abs(pz[i]));
            motorOffset += 0.5 * (Math.abs(px[i]) + Math.abs(pz[i]));
            armLength += Math.sqrt(px[i] * px[i] + pz[i] * pz[i]);
            planeY += d.motorY[i];
            floor = Math.min(floor, arms.y[i]);
        }
        d.motorOffset = motorOffset / 4;
        d.armLength = armLength / 4;
        d.rotorPlaneOffset = planeY / 4;
        // motorSpacing is the mean distance from each motor to its nearest neighbor.
        for (int i = 0; i < 4; i++) {
            double nearest = Double.POSITIVE_INFINITY;
            for (int j = 0; j < 4; j++) {
                if (j != i) {
                    double dx = px[i] - px[j], dz = pz[i] - pz[j];
                    nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
                }
            }
            motorSpacing += nearest;
        }
        d.motorSpacing = motorSpacing / 4;
        for (int i = 0; i < 4; i++) {
            // Mixes are scaled so the farthest motor on each axis gets ±1; when every motor has
            // zero offset on an axis, that axis's mix is 0.
            d.mixRoll[i] = radialMax > 1e-6 ? px[i] / radialMax : 0;
            d.mixPitch[i] = bodyStretch > 1e-6 ? -pz[i] / bodyStretch : 0;
        }
        // Throttle weights from a least-squares balance of roll, pitch and yaw
        // against the motor positions and spins (normal equations X^T X lambda = X^T 1).
        throttleWeights(d, px, pz);
        // Inertia about the center of mass: motors and props as points, arms as rods,
        // plate as a flat box, ducts as rings.
        Inertia inertia = new Inertia();
        for (int i = 0; i < 4; i++) {
            inertia.point(body.motorMass, px[i], arms.y[i] + rotorY / 2 - comY, pz[i]);
            inertia.point(body.propMass, px[i], arms.y[i] + rotorY - comY, pz[i]);
        }
        MassSplit split = geometry.massSplit();
        // Arm and duct mass is split evenly over four, and the plate takes its full share.
        double perArm = split.arms() * body.frameMass / 4, plateMass = split.plate() * body.frameMass,
                perDuct = split.duct() * body.frameMass / 4;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = Double.POSITIVE_INFINITY,
                maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            // Each arm is a rod from the frame origin, shifted by the center of mass, to the base
            // of its motor.
            inertia.rod(perArm, -comX, -comY, -comZ, px[i], arms.y[i] - comY, pz[i]);
            minX = Math.min(minX, arms.x[i]);
            maxX = Math.max(maxX, arms.x[i]);
            minZ = Math.min(minZ, arms.z[i]);
            maxZ = Math.max(maxZ, arms.z[i]);
        }
        // The plate is a flat box of zero thickness, 0.8/√2 of the motor spread on each axis,
        // centered between the extreme motors.
        double plateWidth = PLATE_FRACTION / SQRT2 * (maxX - minX), plateLength = PLATE_FRACTION / SQRT2 * (maxZ - minZ);
        inertia.box(plateMass, plateWidth, 0, plateLength, 0.5 * (minX + maxX) - comX, -comY, 0.5 * (minZ + maxZ) - comZ);
        double ductRadius = d.propRadius + d.ductClearance;
        if (perDuct > 0) for (int i = 0; i < 4; i++) inertia.ring(perDuct, ductRadius, px[i], arms.y[i] - comY, pz[i]);
        // Battery as a box, electronics as a point, accessories as boxes.
        inertia.box(body.batteryMass, body.bw, body.bh, body.bl, -comX, body.batteryY - comY, -comZ);
        inertia.point(body.electronicsMass, -comX, body.electronicsY - comY, -comZ);
        for (int a = 0; a < body.accessoryCount; a++)
            inertia.box(body.accessoryMass[a], body.accessorySize[a][0], body.accessorySize[a][1], body.accessorySize[a][2],
                body.accessoryCenter[a][0] - comX, body.accessoryCenter[a][1] - comY, body.accessoryCenter[a][2] - comZ);
        d.inertiaXx = inertia.xx;
        d.inertiaYy = inertia.yy;
        d.inertiaZz = inertia.zz;

        double armL = d.armLength;
        // Same damping formula as legacy, using the mean arm length.
        d.rotationalDamping = 0.6125 * d.dragCoefficient * d.areaY * armL * armL * armL / 4;

        double tipRadius = d.propRadius + (d.ducted ? d.ductClearance : 0);
        // Uses the lowest arm, so on uneven frames every arm-bottom point shares this one height.
        double armBottom = floor - comY - 0.003; // 3 mm below the lowest arm
        double hullRadial = 0, hullBodyFront = 0;
        for (int i = 0; i < 4; i++) {
            // Tip points push out radially from the center of mass; a motor exactly at the center
            // gets direction (0, 1), i.e. straight forward along Z.
            double rho = Math.sqrt(px[i] * px[i] + pz[i] * pz[i]);
            double directionX = rho > 1e-9 ? px[i] / rho : 0;
            double directionZ = rho > 1e-9 ? pz[i] / rho : 1;
            d.hullX[i] = px[i] + tipRadius * directionX;
            d.hullY[i] = d.motorY[i];
            d.hullZ[i] = pz[i] + tipRadius * directionZ;
            d.hullX[4 + i] = px[i];
            d.hullY[4 + i] = armBottom;
            d.hullZ[4 + i] = pz[i];
            // hullRadial is the largest per-axis motor offset plus tip radius, so the hitbox width
            // is a square bound, not the diagonal.
            hullRadial = Math.max(hullRadial, Math.max(Math.abs(px[i]), Math.abs(pz[i])) + tipRadius);
            hullBodyFront = Math.max(hullBodyFront, pz[i]);
        }
        // Battery face, camera and bottom points relative to the center of mass.
        double batFace = (body.batteryOnTop ? body.batteryY + body.bh / 2 : body.batteryY - body.bh / 2) - comY;
        d.hullX[8] = -comX;
        d.hullY[8] = batFace;
        d.hullZ[8] = body.bl / 2 - comZ;
        d.hullX[9] = -comX;
        d.hullY[9] = batFace;
        d.hullZ[9] = -body.bl / 2 - comZ;
        // Unlike legacy, the top accessory replaces all three coordinates of hull point 8.
        if (body.batteryOnTop && body.accessoryTop - comY > d.hullY[8]) {
            d.hullX[8] = body.accessoryTopX - comX;
            d.hullY[8] = body.accessoryTop - comY;
            d.hullZ[8] = body.accessoryTopZ - comZ;
        }
        // A camera mount position is negated in X and Z like other part data; without one, the
        // camera sits at electronics height at 80 % of the forward-most motor Z.
        Optional<Vec3Mm> cameraMount = geometry.cameraMm();
        if (cameraMount.isPresent()) {
            d.hullX[10] = -cameraMount.get().x() / 1000.0 - comX;
            d.hullY[10] = cameraMount.get().y() / 1000.0 - comY;
            d.hullZ[10] = -cameraMount.get().z() / 1000.0 - comZ;
        } else {
            d.hullX[10] = -comX;
            d.hullY[10] = body.electronicsY - comY;
            d.hullZ[10] = 0.8 * hullBodyFront;
        }
        d.hullX[11] = -comX;
        d.hullY[11] = armBottom;
        d.hullZ[11] = -comZ;
        // The battery corners are centered at the battery's sim position, −comX and −comZ.
        groundPoints(d, -comX, batFace, body.bw, body.bl, -comZ, d.ducted, armBottom);
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 12; i++) {
            minY = Math.min(minY, d.hullY[i]);
            maxY = Math.max(maxY, d.hullY[i]);
        }
        d.hitboxWidth = 2 * hullRadial;
        d.hitboxHeight = maxY - minY;
        d.hitboxFootOffset = minY;
    }

    /**
     * Ground contact points: the hull points except the bottom center and battery points
     * lying on the battery face, plus the four battery face corners and, for ducted
     * frames, the duct rims below the motors.
     */
    static void groundPoints(Draft d, double originX, double face, double width, double length, double originZ,
                             boolean ducted, double armBottom) {
        // Mask starts with bits 0–11 set; bit 11 is cleared, and bits 8 and 9 are cleared when
        // their heights equal the face. An accessory-raised point 8 differs and stays enabled.
        int n = 12;
        System.arraycopy(d.hullX, 0, d.groundX, 0, n);
        System.arraycopy(d.hullY, 0, d.groundY, 0, n);
        System.arraycopy(d.hullZ, 0, d.groundZ, 0, n);
        int valid = (1 << n) - 1;
        valid &= ~(1 << 11); // bottom center is not a contact point
        for (int k = 8; k <= 9; k++) // battery points on the face: the corners cover them
            if (d.hullY[k] == face) valid &= ~(1 << k);
        for (int c = 0; c < 4; c++) {
            // Bit 0 of c picks the X side and bit 1 the Z side, so indices 12–15 are the four face
            // corners.
            d.groundX[n] = originX + (((c & 1) == 0) ? -1 : 1) * 0.5 * width;
            d.groundY[n] = face;
            d.groundZ[n] = originZ + (((c & 2) == 0) ? -1 : 1) * 0.5 * length;
            valid |= 1 << n;
            n++;
        }
        if (ducted) {
            // Each rim point sits under its prop tip at the lower of armBottom and the tip height,
            // at indices 16–19. When it is at or below the matching arm-bottom point, that point
            // is removed from the mask.
            for (int i = 0; i < 4; i++) {
                d.groundX[n] = d.hullX[i];
                d.groundY[n] = Math.min(armBottom, d.hullY[i]);
                d.groundZ[n] = d.hullZ[i];
                valid |= 1 << n;
                if (d.groundY[n] <= d.hullY[4 + i]) valid &= ~(1 << (4 + i));
                n++;
            }
        }
        d.groundCount = n;
        d.groundMask = valid;
    }

    /**
     * Per-motor throttle weights that balance roll, pitch and yaw for uneven motor
     * layouts; each weight is at least MIN_THROTTLE_WEIGHT. Leaves the defaults if
     * the system cannot be solved.
     */
    static void throttleWeights(Draft d, double[] px, double[] pz) {
        // Columns are X offsets, Z offsets and spins; gram is XᵀX and rhs is Xᵀ1, so lambda is the
        // least-squares fit of all-ones throttle by roll, pitch and yaw.
        double[][] base = {px, pz, {d.spin[0], d.spin[1], d.spin[2], d.spin[3]}};
        double[] rhs = new double[3];
        double[][] gram = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 4; i++) rhs[row] += base[row][i];
            for (int col = 0; col < 3; col++)
                for (int i = 0; i < 4; i++) gram[row][col] += base[row][i] * base[col][i];
        }
        double[] lambda = SimMath.solve3(gram, rhs);
        if (lambda == null) return;
        // t = 1 − Xλ is the residual, which is orthogonal to every column, so throttle weighted by
        // t adds no net roll, pitch or yaw moment. For a symmetric square the column sums are
        // zero, λ = 0 and every t is 1.
        double[] t = new double[4];
        double peak = 0;
        for (int i = 0; i < 4; i++) {
            for (int c = 0; c < 3; c++) t[i] += base[c][i] * lambda[c];
            t[i] = 1 - t[i];
            peak = Math.max(peak, t[i]);
        }
        // A non-positive or non-finite peak leaves the default weights of 1.
        if (peak <= 0 || !Double.isFinite(peak)) return;
        boolean uniform = true;
        for (int i = 0; i < 4; i++) {
            // Each weight is √(t/peak), floored at 0.2 and capped at 1. Weights within 1e-9 of 1
            // on all motors are snapped to exactly 1, and the frame is marked uniform.
            double w = Math.sqrt(Math.max(MIN_THROTTLE_WEIGHT * MIN_THROTTLE_WEIGHT, t[i] / peak));
            d.mixThrottle[i] = Math.min(1, w);
            uniform &= Math.abs(d.mixThrottle[i] - 1) < 1e-9;
        }
        if (uniform) for (int i = 0; i < 4; i++) d.mixThrottle[i] = 1;
        d.uniformThrottle = uniform;
    }

    /**
     * Accumulates moments of inertia about axes through the overall center of mass; every method
     * takes offsets already relative to it and adds the parallel-axis term.
     */
    private static final class Inertia {

        double xx, yy, zz;

        void point(double m, double x, double y, double z) {
            xx += m * (y * y + z * z);
            yy += m * (x * x + z * z);
            zz += m * (x * x + y * y);
        }

        /**
         * Uniform thin rod from a to b, both relative to the center of mass.
         */
        void rod(double m, double ax, double ay, double az, double bx, double by, double bz) {
            // Along a straight segment the mean of a squared coordinate is (a² + ab + b²)/3, which
            // gives the rod's exact moment about the origin.
            double x2 = (ax * ax + ax * bx + bx * bx) / 3.0, y2 = (ay * ay + ay * by + by * by) / 3.0,
                    z2 = (az * az + az * bz + bz * bz) / 3.0;
            xx += m * (y2 + z2);
            yy += m * (x2 + z2);
            zz += m * (x2 + y2);
        }

        /**
         * Cuboid about its center of mass + shift to the overall center of mass.
         */
        void box(double m, double bw, double bh, double bl, double dx, double dy, double dz) {
            xx += m * ((bh * bh + bl * bl) / 12.0 + dy * dy + dz * dz);
            yy += m * ((bw * bw + bl * bl) / 12.0 + dx * dx + dz * dz);
            zz += m * ((bw * bw + bh * bh) / 12.0 + dx * dx + dy * dy);
        }

        /**
         * Ring (duct) about its own center + shift.
         */
        void ring(double m, double r, double x, double y, double z) {
            // A thin ring in the horizontal plane: mr² about the vertical Y axis and mr²/2 about X
            // and Z.
            xx += m * (r * r / 2 + y * y + z * z);
            yy += m * (r * r + x * x + z * z);
            zz += m * (r * r / 2 + x * x + y * y);
        }
    }

    /**
     * Places the lens relative to the center of mass. lensRight is the negated sim X, lensUp is
     * the height and lensForward is the sim Z, so a mount at the part origin gives right = comX
     * and forward = −comZ.
     */
    private static void lens(Draft d, AirframeGeometry geometry) {
        Optional<Vec3Mm> cameraMount = geometry.cameraMm();
        if (cameraMount.isPresent()) {
            Vec3Mm c = cameraMount.get();
            d.lensRight = c.x() / 1000.0 + d.comX;
            d.lensUp = c.y() / 1000.0 - d.comHeight;
            d.lensForward = -c.z() / 1000.0 - d.comZ;
        } else if (d.explicitArms) {
            double front = 0;
            for (int i = 0; i < 4; i++) front = Math.max(front, d.motorZ[i]);
            d.lensRight = d.comX;
            d.lensUp = 0.015;
            d.lensForward = 0.70 * front;
        } else {
            d.lensRight = 0;
            d.lensUp = 0.015;
            d.lensForward = 0.70 * d.motorOffset;
        }
    }
}
