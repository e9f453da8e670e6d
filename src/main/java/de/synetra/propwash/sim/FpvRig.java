package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.api.part.Vec3Mm;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.video.FovMath;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Die Geometrie der FPV-Ansicht eines Builds: Lage der Linse, Kamerakippung,
 * Propellernaben und -scheiben, in Millimetern. Unveränderlich und je Build
 * zwischengespeichert.
 */
public final class FpvRig {

    /** Motorplätze. */
    public static final int SLOTS = 4;

    /** Anteil der Nabenhöhe, um den die Propellerscheibe über der Nabe liegt. */
    public static final double BLUR_LIFT_FACTOR = 0.55d;

    /** Seitenverhältnis 16:9. */
    public static final double ASPECT = 16.0d / 9.0d;

    /** Berechnete Aufbauten je Build. */
    private static final Map<DroneBuild, FpvRig> CACHE = new ConcurrentHashMap<>();

    private final double[] lensMm;
    private final double tiltDeg;
    private final double[][] hubsMm;
    private final double discLiftMm;
    private final double radiusMm;
    private final double hubRadiusMm;
    private final double horizontalFovDeg;

    /**
     * @param lensMm die Linse, in Millimetern [x, y, z]
     * @param hubsMm je Motorplatz die Lage der Propellernabe, in Millimetern [x, y, z]
     */
    public FpvRig(double[] lensMm, double tiltDeg, double[][] hubsMm, double discLiftMm,
                  double radiusMm, double hubRadiusMm, double horizontalFovDeg) {
        // A null entry in hubsMm would throw a NullPointerException at the length check below, not
        // an IllegalArgumentException.
        if (lensMm.length != 3 || hubsMm.length != SLOTS) {
            throw new IllegalArgumentException("FPV-Aufbau braucht ein Objektiv und " + SLOTS + " Props");
        }
        // The arrays are copied in here and cloned again in the getters, so no caller can change a
        // cached rig.
        this.lensMm = lensMm.clone();
        this.tiltDeg = tiltDeg;
        this.hubsMm = new double[SLOTS][];
        for (int motor = 0; motor < SLOTS; motor++) {
            if (hubsMm[motor].length != 3) {
                throw new IllegalArgumentException("Prop " + motor + " ist kein Punkt [x, y, z]");
            }
            this.hubsMm[motor] = hubsMm[motor].clone();
        }
        this.discLiftMm = discLiftMm;
        this.radiusMm = radiusMm;
        // The hub radius never exceeds the disc radius.
        this.hubRadiusMm = Math.min(hubRadiusMm, radiusMm);
        this.horizontalFovDeg = horizontalFovDeg;
    }

    /** Der Aufbau eines Builds, beim ersten Fragen berechnet. */
    public static FpvRig of(DroneBuild build) {
        // Results stay cached after FpvLayoutData.setReader or reset, and only clearCache forces a
        // recompute.
        return CACHE.computeIfAbsent(build, FpvRig::compute);
    }

    /** Vergisst alle berechneten Aufbauten. */
    public static void clearCache() {
        CACHE.clear();
    }

    static FpvRig compute(DroneBuild build) {
        FrameType frame = build.frame();
        MotorType motor = build.motor();
        PropType prop = build.prop();

        // Anordnung aus den Namensräumen von Rahmen, Motor und typischem Motor.
        MotorType typical = typicalMotor(frame);
        // Duplicate namespaces are harmless because view() removes duplicates.
        FpvLayoutData.View view = FpvLayoutData.view(List.of(frame.id().getNamespace(),
                motor.id().getNamespace(), typical.id().getNamespace()));

        Optional<FpvLayoutData.Frame> entry = view.frame(frame.id());

        double[][] motors;
        double layoutPropHeight;
        // A built-in frame whose entry has no "motors" falls to the else branch, so its
        // prop_height is ignored. Only non-built-in frames take prop_height alone and keep the
        // definition's points.
        if (entry.isPresent() && entry.get().valid()
                && (entry.get().motors() != null || !frame.builtin())) {
            double[][] listed = entry.get().motors();
            motors = listed != null ? listed : definitionMotors(frame);
            layoutPropHeight = entry.get().propHeight();
        } else {
            // Ohne brauchbaren Eintrag: Motorplätze aus der Definition; eingebaute
            // Rahmen bekommen die Standardhöhe des typischen Motors.
            motors = definitionMotors(frame);
            // NaN makes propHeightMm fall back to the motor's seat or to the estimate.
            layoutPropHeight = frame.builtin() ? defaultSeatMm(typical) : Double.NaN;
        }

        // modelTop is NaN here, so that branch of propHeightMm is never taken from compute.
        double propHeight = propHeightMm(layoutPropHeight,
                view.seat(motor.id()), view.seat(typical.id()), Double.NaN, motor);

        double[][] hubs = new double[SLOTS][];
        for (int slot = 0; slot < SLOTS; slot++) {
            hubs[slot] = new double[] {
                    motors[slot][0], (float) (motors[slot][1] + propHeight), motors[slot][2] };
        }

        double tiltDeg = TuneMapping.clampUptilt((float) frame.definition().geometry().cameraTiltDeg());

        return new FpvRig(
                lens(build),
                tiltDeg,
                hubs,
                hubHeightMm(prop) * BLUR_LIFT_FACTOR,
                prop.diameterMm * 0.5d,
                hubDiameterMm(prop) * 0.5d,
                FovMath.cameraHorizontalDegrees(build.video()));
    }

    /**
     * Propellerhöhe in mm. Die Höhe aus der Anordnung geht vor, verschoben um den
     * Unterschied der Fugen von eingebautem und typischem Motor, wenn beide bekannt
     * sind. Sonst die Fuge des Motors, dann die Modelloberkante, zuletzt die Schätzung.
     */
    public static double propHeightMm(double layoutPropHeight, double seat, double presetSeat,
                                      double modelTop, MotorType motor) {
        if (Double.isFinite(layoutPropHeight)) {
            if (Double.isFinite(seat) && Double.isFinite(presetSeat)) {
                // The layout height is shifted by the seat difference. For example 8.0 + 7.5 − 6.5
                // = 9.0 mm, computed in float.
                return (float) layoutPropHeight + (float) seat - (float) presetSeat;
            }
            return layoutPropHeight;
        }
        if (Double.isFinite(seat)) {
            return seat;
        }
        // modelTop is accepted only strictly between 1 and 60 mm, and 0.5 mm is added to it.
        if (Double.isFinite(modelTop) && modelTop > 1d && modelTop < 60d) {
            return modelTop + 0.5d;
        }
        return defaultSeatMm(motor);
    }

    /**
     * Die Motorplätze in mm aus der Rahmendefinition: die ausdrücklichen Arme, wenn
     * vorhanden, sonst ein X nach dem Radstand.
     */
    public static double[][] definitionMotors(FrameType frame) {
        AirframeGeometry geometry = frame.definition().geometry();
        double[][] motors = new double[SLOTS][];
        if (geometry.hasExplicitArms()) {
            for (int slot = 0; slot < SLOTS; slot++) {
                // The explicit arms must supply at least four entries.
                Vec3Mm position = geometry.arms().get(slot).position();
                motors[slot] = new double[] {
                        (float) position.x(), (float) position.y(), (float) position.z() };
            }
            return motors;
        }
        // On a diagonal wheelbase, each motor sits at ±s on both axes. For example, 220 mm gives s
        // ≈ 77.78 mm.
        float s = (float) (frame.wheelbaseMm / (2d * Math.sqrt(2d)));
        float y = motorMountHeightMm(frame);
        motors[0] = new double[] { -s, y, -s };
        motors[1] = new double[] { s, y, -s };
        motors[2] = new double[] { -s, y, s };
        motors[3] = new double[] { s, y, s };
        return motors;
    }

    /**
     * Lage der Linse in mm: die Kamera der Rahmendefinition, sonst abgeleitet aus
     * der {@link AirframeSpec}.
     */
    public static double[] lens(DroneBuild build) {
        java.util.Optional<Vec3Mm> camera = build.frame().definition().geometry().cameraMm();
        if (camera.isPresent()) {
            Vec3Mm lens = camera.get();
            return new double[] { (float) lens.x(), (float) lens.y(), (float) lens.z() };
        }
        AirframeSpec spec = AirframeSpec.of(build);
        // comHeight is in meters and converted to mm. A non-finite value or a negative foot
        // switches to the wheelbase estimate.
        float com = (float) (spec.comHeight * 1000.0d);
        float foot = (float) -spec.hitboxFootOffset;
        if (!Float.isFinite(com) || !Float.isFinite(foot) || foot < 0f) {
            // Ersatzhöhe nach dem Radstand.
            com = Math.max(4.0f, 0.06f * build.frame().wheelbaseMm);
        }
        return new double[] {
                (float) (spec.lensRight * 1000.0d),
                com + (float) (spec.lensUp * 1000.0d),
                (float) (-spec.lensForward * 1000.0d),
        };
    }

    /** Motor des ersten Presets mit diesem Rahmen, sonst der erste passende Motor. */
    public static MotorType typicalMotor(FrameType frame) {
        for (DroneBuild preset : DroneBuild.PRESETS) {
            if (preset.frame() == frame) {
                return preset.motor();
            }
        }
        for (MotorType motor : MotorType.values()) {
            if (frame.motorMounts.contains(motor.mount)) {
                return motor;
            }
        }
        // This is used only when no preset uses the frame and no motor fits its mounts.
        return MotorType.M2207_1750;
    }

    /** Höhe der Motormontage in mm, gestaffelt nach Radstand. */
    public static float motorMountHeightMm(FrameType frame) {
        // A wheelbase of 200 mm and up gives 3.0 mm, 100 to 199 mm gives 2.5 mm, and anything
        // smaller gives 1.5 mm.
        if (frame.wheelbaseMm >= 200) {
            return 3.0f;
        }
        return frame.wheelbaseMm >= 100 ? 2.5f : 1.5f;
    }

    /** Geschätzte Fugenhöhe: Statorhöhe plus feste Zuschläge, in mm. */
    public static float defaultSeatMm(MotorType motor) {
        // Example: a 7 mm stator gives 16 mm.
        return (float) motor.definition().statorHeightMm() + 6.0f + 3.0f;
    }

    /** Nabendicke grob nach Prop-Klasse. */
    public static float hubHeightMm(PropType prop) {
        return prop.diameterMm < 50 ? 3.0f : 5.0f;
    }

    /** Nabendurchmesser, mindestens 4 mm. */
    public static float hubDiameterMm(PropType prop) {
        // 9 % of the diameter, so the 4 mm floor applies below about 44.4 mm. A 127 mm prop gives
        // 11.43 mm.
        return Math.max(4.0f, prop.diameterMm * 0.09f);
    }

    public double[] lensMm() {
        return lensMm.clone();
    }

    public double tiltDeg() {
        return tiltDeg;
    }

    /**
     * slot must be 0 to 3, otherwise the array index throws.
     */
    public double[] hubMm(int slot) {
        return hubsMm[slot].clone();
    }

    /** Mittelpunkt der Propellerscheibe — um {@link #discLiftMm()} über der Nabe. */
    public double[] discCenterMm(int slot) {
        double[] hub = hubsMm[slot];
        return new double[] { hub[0], hub[1] + discLiftMm, hub[2] };
    }

    public double discLiftMm() {
        return discLiftMm;
    }

    public double radiusMm() {
        return radiusMm;
    }

    public double hubRadiusMm() {
        return hubRadiusMm;
    }

    public double horizontalFovDeg() {
        return horizontalFovDeg;
    }
}
