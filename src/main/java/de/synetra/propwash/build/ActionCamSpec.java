package de.synetra.propwash.build;

import de.synetra.propwash.api.part.ActionCamDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Kennwerte einer Action-Cam: Aufloesung, Bildrate, Stabilisierung, eigener Akku und
 * Leistungsaufnahme.
 */
public record ActionCamSpec(
        /** Die groesste Bildhoehe in Zeilen, die der Sensor liefert. */
        int maxHeight,
        /** Hoechste Bildrate. */
        int maxFps,
        /** Ob die Kamera Drehungen wegrechnet. */
        boolean stabilization,
        /** Ob die Kamera den Horizont gerade haelt. */
        boolean horizonLevelling,
        /** Eigene Akkuladung in Wh - 0 heisst: kein eigener Akku. */
        double ownBatteryWh,
        /** Leistung in W bis {@value #FULL_HD} Zeilen. */
        double recordWatts,
        /** Leistung in W bei {@link #maxHeight}. */
        double maxRecordWatts,
        /** Bildwinkel in Grad. */
        double fovDegrees,
        /** Bildqualitaet. */
        double imageQuality,
        /** Rauschen bei wenig Licht. */
        double lowLightNoise,
        /** Sensorgroesse in Zoll. */
        double sensorInches
) {

    /** Bis zu dieser Hoehe gilt {@link #recordWatts} unveraendert. */
    public static final int FULL_HD = 1080;

    /** Waehlbare Bildhoehen, aufsteigend. */
    public static final List<Integer> HEIGHTS = List.of(720, 1080, 1440, 2160);

    /** Werte der leichten Action-Cam. */
    public static final ActionCamSpec LIGHT = new ActionCamSpec(
            FULL_HD, 60, false, false, 0, 4.0, 4.0, 150, 0.80, 0.55, 0.35714285714285715);

    /** Werte der schweren Action-Cam. */
    public static final ActionCamSpec HEAVY = new ActionCamSpec(
            1440, 60, true, true, 6.6, 4.4, 6.6, 155, 0.95, 0.30, 0.5263157894736842);

    /** Werte aus der Definition; gleiche Werte wie eine Voreinstellung liefern deren Instanz. */
    public static ActionCamSpec of(ActionCamDefinition definition) {
        var spec = new ActionCamSpec(
                definition.maxHeight(),
                definition.maxFps(),
                definition.stabilization(),
                definition.horizonLevelling(),
                definition.ownBatteryWh(),
                definition.recordWatts(),
                definition.maxRecordWatts(),
                definition.fovDegrees(),
                definition.imageQuality(),
                definition.lowLightNoise(),
                definition.sensorInches());
        // Returning the shared constant lets == comparisons with LIGHT or HEAVY work. Record
        // equality compares every component, including the exact double values.
        if (spec.equals(LIGHT)) {
            return LIGHT;
        }
        if (spec.equals(HEAVY)) {
            return HEAVY;
        }
        return spec;
    }

    /** Ob eigene Zellen in der Kamera stecken. */
    public boolean ownBattery() {
        return ownBatteryWh > 0;
    }

    /** Die Hoehen, die dieser Sensor zulaesst, die niedrigste zuerst. */
    public List<Integer> supportedHeights() {
        // The result is immutable and ascending. A maxHeight below 720 gives an empty list.
        var out = new ArrayList<Integer>();
        for (int h : HEIGHTS) {
            if (h <= maxHeight) {
                out.add(h);
            }
        }
        return List.copyOf(out);
    }

    /** Leistung bei der gewaehlten Hoehe - linear zwischen {@link #recordWatts} und {@link #maxRecordWatts}. */
    public double recordWatts(int height) {
        // At or below FULL_HD, or for any sensor that never goes above it, power stays flat.
        if (height <= FULL_HD || maxHeight <= FULL_HD) {
            return recordWatts;
        }
        // Heights above maxHeight are clamped to t = 1. For HEAVY, 1260 rows gives t 0.5, so 4.4 +
        // 1.1 = 5.5 W.
        double t = Math.min(1.0, (double) (height - FULL_HD) / (maxHeight - FULL_HD));
        return recordWatts + (maxRecordWatts - recordWatts) * t;
    }

    /** Aufnahmezeit in Minuten mit dem eigenen Akku - ohne eigenen Akku {@code +Infinity}. */
    public double recordMinutes(int height) {
        if (!ownBattery()) {
            return Double.POSITIVE_INFINITY;
        }
        // Wh times 60 divided by W gives minutes. HEAVY at 1080 records 6.6 * 60 / 4.4 = 90 min,
        // and at 1440 it records 60 min.
        return ownBatteryWh * 60.0 / recordWatts(height);
    }
}
