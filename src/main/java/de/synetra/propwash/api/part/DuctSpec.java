package de.synetra.propwash.api.part;

import java.util.OptionalDouble;

/**
 * Kanal-Angaben eines Frames. Alle Werte sind optional und werden nur auf ihren
 * zulässigen Bereich geprüft:
 * <ul>
 *   <li>{@code thrustGain} – Schubgewinn (0,5 bis 2)</li>
 *   <li>{@code clearanceMm} – Spaltmaß in mm (0 bis 50)</li>
 *   <li>{@code translationalLiftGain} – Translationsauftrieb (0 bis 1)</li>
 *   <li>{@code washLoss} – Propwash-Verlust (0 bis 1)</li>
 *   <li>{@code washNoise} – Propwash-Rauschen (0 bis 1)</li>
 *   <li>{@code restitution} – Rückprall (0 bis 0,95)</li>
 *   <li>{@code friction} – Reibung (0 bis 2)</li>
 * </ul>
 * {@link #STANDARD} lässt alle Werte leer.
 */
public record DuctSpec(OptionalDouble thrustGain, OptionalDouble clearanceMm,
                       OptionalDouble translationalLiftGain, OptionalDouble washLoss,
                       OptionalDouble washNoise, OptionalDouble restitution,
                       OptionalDouble friction) {

    public static final DuctSpec STANDARD = new DuctSpec(OptionalDouble.empty(),
        OptionalDouble.empty(), OptionalDouble.empty(), OptionalDouble.empty(),
        OptionalDouble.empty(), OptionalDouble.empty(), OptionalDouble.empty());

    /**
     * Each present value must lie in its inclusive range or an IllegalArgumentException naming the
     * field is thrown. A null component is stored as empty, so the accessors never return null.
     */
    public DuctSpec {
        thrustGain = range(thrustGain, 0.5, 2.0, "Schubgewinn");
        clearanceMm = range(clearanceMm, 0.0, 50.0, "Spaltmaß");
        translationalLiftGain = range(translationalLiftGain, 0.0, 1.0, "Translationsauftrieb");
        washLoss = range(washLoss, 0.0, 1.0, "Propwash-Verlust");
        washNoise = range(washNoise, 0.0, 1.0, "Propwash-Rauschen");
        restitution = range(restitution, 0.0, 0.95, "Rückprall");
        friction = range(friction, 0.0, 2.0, "Reibung");
    }

    private static OptionalDouble range(OptionalDouble value, double min, double max, String name) {
        // Null is treated as "not given" so that callers can pass null instead of an empty
        // OptionalDouble.
        OptionalDouble v = value == null ? OptionalDouble.empty() : value;
        // Negierte Vergleiche, damit auch NaN abgelehnt wird.
        if (v.isPresent() && (!(v.getAsDouble() >= min) || !(v.getAsDouble() <= max))) {
            throw new IllegalArgumentException(name + " muss zwischen " + min + " und " + max
                + " liegen: " + v.getAsDouble());
        }
        return v;
    }
}
