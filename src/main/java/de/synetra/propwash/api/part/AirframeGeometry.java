package de.synetra.propwash.api.part;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Geometrie eines Rahmens, Koordinaten in Millimetern.
 *
 * <p>Unvermessene Rahmen lassen die Arme leer und nehmen die Ableitung aus
 * {@code wheelbaseMm}.</p>
 *
 * @param arms                Motorpositionen in Reihenfolge
 *                            vorne-links, vorne-rechts, hinten-links, hinten-rechts
 *                            (leer oder genau 4)
 * @param batteryOnTop        Akkufach oben (true) oder unten (false)
 * @param batteryPlateMm      Höhe der Akkuplatte in mm; Standardwert siehe
 *                            {@link #defaultBatteryPlateMm(int)}
 * @param electronicsMm       Höhe des Elektronikfachs in mm
 * @param cameraMm            Kamera-Position (leer = keine)
 * @param cameraTiltDeg       Kamerawinkel in Grad, 0–80
 * @param frameCenterOfMassMm Schwerpunkt des leeren Rahmens; (0,0,0) wenn unvermessen
 * @param massSplit           Massenaufteilung des Rahmens
 * @param accessoryAnchors    explizite Anker je Zubehör-Halterung
 */
public record AirframeGeometry(
        List<MotorArm> arms,
        boolean batteryOnTop,
        double batteryPlateMm,
        double electronicsMm,
        Optional<Vec3Mm> cameraMm,
        double cameraTiltDeg,
        Vec3Mm frameCenterOfMassMm,
        MassSplit massSplit,
        Map<AccessorySlot, AnchorSpec> accessoryAnchors) {

    /** Untere Kamera-Neigungsgrenze in Grad. */
    public static final double MIN_CAMERA_TILT = 0.0;

    /** Obere Kamera-Neigungsgrenze in Grad. */
    public static final double MAX_CAMERA_TILT = 80.0;

    public static final double DEFAULT_CAMERA_TILT = 20.0;

    public AirframeGeometry {
        // Null becomes an empty list. The copy is immutable and detached from the caller's list,
        // and List.copyOf throws on null elements.
        arms = List.copyOf(Objects.requireNonNullElse(arms, List.of()));
        // An empty list means unmeasured, and armsOrTrueX then derives positions from the
        // wheelbase. Any count other than 0 or 4 is rejected.
        if (!arms.isEmpty() && arms.size() != 4) {
            throw new IllegalArgumentException("Ein Rahmen hat genau 4 Arme"
                    + " (vorne links, vorne rechts, hinten links, hinten rechts): " + arms.size());
        }
        // Only finiteness is checked. The plate height may be negative, as the bottom default of
        // −0.05 × wheelbase shows.
        if (!Double.isFinite(batteryPlateMm) || !Double.isFinite(electronicsMm)) {
            throw new IllegalArgumentException("Akkuplatte und Elektronikhöhe müssen endlich sein");
        }
        cameraMm = Objects.requireNonNullElse(cameraMm, Optional.<Vec3Mm>empty());
        if (!Double.isFinite(cameraTiltDeg)
                || cameraTiltDeg < MIN_CAMERA_TILT
                || cameraTiltDeg > MAX_CAMERA_TILT) {
            throw new IllegalArgumentException("Kamerawinkel muss zwischen "
                    + MIN_CAMERA_TILT + " und " + MAX_CAMERA_TILT + " Grad liegen: "
                    + cameraTiltDeg);
        }
        // A null centre of mass falls back to the origin, the same value that marks an unmeasured
        // frame.
        frameCenterOfMassMm = Objects.requireNonNullElse(frameCenterOfMassMm, Vec3Mm.ZERO);
        Objects.requireNonNull(massSplit, "massSplit");
        // Copying into an EnumMap detaches the result from the caller's map and iterates slots in
        // declaration order. A null map counts as no anchors.
        final EnumMap<AccessorySlot, AnchorSpec> anchors =
                new EnumMap<>(AccessorySlot.class);
        anchors.putAll(Objects.requireNonNullElse(accessoryAnchors, Map.of()));
        accessoryAnchors = Collections.unmodifiableMap(anchors);
    }

    /** Sind die Arme explizit angegeben. */
    public boolean hasExplicitArms() {
        return !arms.isEmpty();
    }

    /** Arme: explizit oder True-X als Default. */
    public List<MotorArm> armsOrTrueX(final int wheelbaseMm) {
        // Explicit arms are returned unchanged, whatever wheelbaseMm is passed.
        return arms.isEmpty() ? MotorArm.trueX(wheelbaseMm, 0.0) : arms;
    }

    /** Default-Akkufach-Lage aus dem Radstand: ab 100 mm oben. */
    public static boolean defaultBatteryOnTop(final int wheelbaseMm) {
        // The threshold is inclusive: exactly 100 mm puts the battery on top.
        return wheelbaseMm >= 100;
    }

    /** Default-Akkuplatte: oben 0,13 × Radstand, unten −0,05 × Radstand. */
    public static double defaultBatteryPlateMm(final int wheelbaseMm) {
        // For example, a 200 mm wheelbase gives top and 26 mm. An 80 mm wheelbase gives bottom and
        // −4 mm.
        return defaultBatteryOnTop(wheelbaseMm) ? 0.13 * wheelbaseMm : -0.05 * wheelbaseMm;
    }

    /** Default-Elektronikfachhöhe: 0,05 × Radstand. */
    public static double defaultElectronicsMm(final int wheelbaseMm) {
        // A 200 mm wheelbase gives 10 mm.
        return 0.05 * wheelbaseMm;
    }
}
