/*
 * Sorts tuning keys into groups by their dotted path prefix, each group with its translation key.
 * The FLIGHT set names the groups that imports take by default.
 */
package de.synetra.propwash.api.build;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** Gruppen von Tuning-Schlüsseln. */
public enum TuneGroup {
    RATES,
    PID,
    FEEDFORWARD,
    TPA,
    FILTERS,
    THROTTLE,
    HOLD,
    CAMERA,
    LED,
    VTX,
    OTHER;

    /** Flug-Gruppen, die der Import standardmäßig übernimmt. */
    public static final Set<TuneGroup> FLIGHT = Collections.unmodifiableSet(
            EnumSet.of(RATES, PID, FEEDFORWARD, TPA, FILTERS, THROTTLE));

    public String translationKey() {
        return "propwash.api.tune_group." + this.name().toLowerCase(Locale.ROOT);
    }

    /** Ordnet einen Feldpfad einer Gruppe zu; alle übrigen bleiben {@link #OTHER}. */
    public static TuneGroup of(String key) {
        // Prefixes include their dot, so the bare key "rates" falls to OTHER.
        if (key == null) {
            return OTHER;
        }
        if (key.startsWith("rates.")) {
            return RATES;
        }
        if (key.startsWith("filters.")) {
            return FILTERS;
        }
        if (key.startsWith("hold.")) {
            return HOLD;
        }
        if (key.startsWith("camera.")) {
            return CAMERA;
        }
        if (key.startsWith("led.")) {
            return LED;
        }
        if (key.startsWith("vtx.")) {
            return VTX;
        }
        // Inside "pid.", the ".ff" suffix is checked first. So "pid.roll.ff" is FEEDFORWARD,
        // "pid.tpaRate" is TPA, "pid.throttleBoost" is THROTTLE, and "pid.roll.p" is PID.
        if (key.startsWith("pid.")) {
            if (key.endsWith(".ff")) {
                return FEEDFORWARD;
            }
            // There is no dot after "tpa", so any "pid." key that starts with "pid.tpa" matches
            // here.
            if (key.startsWith("pid.tpa")) {
                return TPA;
            }
            if (key.startsWith("pid.throttle")
                    || key.equals("pid.motorIdlePercent")
                    || key.equals("pid.thrustLinearPercent")
                    || key.equals("pid.vbatSagCompensationPercent")) {
                return THROTTLE;
            }
            return PID;
        }
        return OTHER;
    }
}
