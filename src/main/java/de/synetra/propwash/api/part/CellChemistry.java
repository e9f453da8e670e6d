package de.synetra.propwash.api.part;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Akku-Chemie: Spannungsniveaus der Zelle plus die Ruhespannungs-Kurve.
 *
 * @param id                 Schlüssel (z. B. {@code propwash:lipo})
 * @param fullCellVoltage    Vollladung je Zelle in Volt (höchstens 5 V)
 * @param nominalCellVoltage Nennspannung je Zelle
 * @param emptyCellVoltage   Entladeschluss je Zelle
 * @param cutoffCellVoltage  harte Abschaltung je Zelle
 * @param storageCellVoltage Lagerspannung je Zelle, zwischen Leer und Voll
 * @param densityGramsPerCm3 Dichte in g/cm³
 * @param ocvShape           normierte Ruhespannung an den Stützstellen
 *                           {@link #SOC_GRID}, monoton steigend von 0 bis 1
 * @param usableFraction     gemessener nutzbarer Anteil, 0,5–1; leer =
 *                           Fallback aus {@link #effectiveUsableFraction()}
 */
public record CellChemistry(
        Identifier id,
        double fullCellVoltage,
        double nominalCellVoltage,
        double emptyCellVoltage,
        double cutoffCellVoltage,
        double storageCellVoltage,
        double densityGramsPerCm3,
        List<Double> ocvShape,
        OptionalDouble usableFraction) {

    /** Ladezustände der Stützstellen der Spannungskurve. */
    public static final List<Double> SOC_GRID = List.of(
            0.0, 0.05, 0.10, 0.20, 0.30, 0.40, 0.50, 0.60, 0.70, 0.80, 0.90, 1.0);

    /** Ohne gemessenen nutzbaren Anteil. */
    public CellChemistry(final Identifier id,
                         final double fullCellVoltage,
                         final double nominalCellVoltage,
                         final double emptyCellVoltage,
                         final double cutoffCellVoltage,
                         final double storageCellVoltage,
                         final double densityGramsPerCm3,
                         final List<Double> ocvShape) {
        // With no measured fraction, effectiveUsableFraction falls back to the voltage-based
        // estimate.
        this(id, fullCellVoltage, nominalCellVoltage, emptyCellVoltage,
                cutoffCellVoltage, storageCellVoltage, densityGramsPerCm3,
                ocvShape, OptionalDouble.empty());
    }

    public CellChemistry {
        Objects.requireNonNull(id, "id");
        // Cutoff may equal empty, but every other step must strictly increase. NaN in any voltage
        // fails the whole chain.
        if (!(cutoffCellVoltage > 0.5 && cutoffCellVoltage <= emptyCellVoltage
                && emptyCellVoltage < nominalCellVoltage && nominalCellVoltage < fullCellVoltage
                && fullCellVoltage <= 5.0)) {
            throw new IllegalArgumentException(
                    id + ": Zellspannungen müssen Abschalt ≤ Leer < Nenn < Voll ≤ 5 V erfüllen");
        }
        // Storage may equal either the empty or the full voltage.
        if (!(storageCellVoltage >= emptyCellVoltage && storageCellVoltage <= fullCellVoltage)) {
            throw new IllegalArgumentException(
                    id + ": Lagerspannung außerhalb des Bereichs: " + storageCellVoltage);
        }
        if (!(densityGramsPerCm3 > 0.5 && densityGramsPerCm3 < 10.0)) {
            throw new IllegalArgumentException(id + ": Dichte ungültig: " + densityGramsPerCm3);
        }
        // The copy is immutable, and List.copyOf throws on null elements.
        ocvShape = List.copyOf(Objects.requireNonNull(ocvShape, "ocvShape"));
        if (ocvShape.size() != SOC_GRID.size()) {
            throw new IllegalArgumentException(
                    id + ": Spannungskurve braucht genau " + SOC_GRID.size() + " Stützstellen");
        }
        // Starting at -1 means the first value only has to be at least 0. Equal neighbours pass,
        // so the curve may be flat in places. NaN fails.
        double previous = -1.0;
        for (final double value : ocvShape) {
            if (!(value >= previous && value >= 0.0 && value <= 1.0)) {
                throw new IllegalArgumentException(
                        id + ": Spannungskurve muss von 0 bis 1 monoton steigen");
            }
            previous = value;
        }
        // The size check above guarantees 12 elements, so getFirst and getLast cannot fail. The
        // ends must be exactly 0.0 and 1.0.
        if (ocvShape.getFirst() != 0.0 || ocvShape.getLast() != 1.0) {
            throw new IllegalArgumentException(
                    id + ": Spannungskurve muss bei 0 beginnen und bei 1 enden");
        }
        // A null OptionalDouble becomes empty. The range check applies only when a value is
        // present.
        usableFraction = Objects.requireNonNullElse(usableFraction, OptionalDouble.empty());
        if (usableFraction.isPresent()
                && !(usableFraction.getAsDouble() >= 0.5 && usableFraction.getAsDouble() <= 1.0)) {
            throw new IllegalArgumentException(id
                    + ": Nutzbarer Anteil muss zwischen 0,5 und 1 liegen: "
                    + usableFraction.getAsDouble());
        }
    }

    /** Landespannung je Zelle: Mitte zwischen Entladeschluss und Abschaltung. */
    public double landingCellVoltage() {
        // Because cutoff ≤ empty, the result lies between them. With empty 3.3 V and cutoff 3.0 V,
        // it is 3.15 V.
        return 0.5 * (this.emptyCellVoltage + this.cutoffCellVoltage);
    }

    /**
     * Nutzbarer Anteil: Messwert, wenn geliefert; sonst 0,88 bei
     * Entladeschluss unter 3,25 V, 0,85 bei Vollladung ab 4,3 V, sonst 0,80.
     */
    public double effectiveUsableFraction() {
        if (this.usableFraction.isPresent()) {
            return this.usableFraction.getAsDouble();
        }
        // The low empty voltage is tested first and wins even at high full voltage. Empty 3.0 V
        // with full 4.35 V gives 0.88. Empty 3.3 V with full 4.35 V gives 0.85. Empty 3.3 V with
        // full 4.2 V gives 0.80.
        if (this.emptyCellVoltage < 3.25) {
            return 0.88;
        }
        return this.fullCellVoltage >= 4.3 ? 0.85 : 0.80;
    }
}
