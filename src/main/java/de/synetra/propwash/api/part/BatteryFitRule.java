package de.synetra.propwash.api.part;

/**
 * Passgrenzen eines Rahmens für Akkus.
 *
 * @param minCells                kleinste passende Zellzahl
 * @param maxCells                größte passende Zellzahl (höchstens 16)
 * @param maxMassGrams            schwerster passender Akku, Gramm
 * @param preferredMinCells       bevorzugte Mindestzellzahl
 * @param preferredMinCapacityMah bevorzugte Mindestkapazität
 */
public record BatteryFitRule(
        int minCells,
        int maxCells,
        double maxMassGrams,
        int preferredMinCells,
        int preferredMinCapacityMah) {

    public BatteryFitRule {
        // A range of a single count, such as min = max = 4, is allowed. The upper limit here is
        // 16.
        if (minCells < 1 || maxCells < minCells || maxCells > 16) {
            throw new IllegalArgumentException("Zellbereich ungültig: " + minCells + "–" + maxCells);
        }
        // The negated form also rejects NaN. A mass of exactly 0 fails.
        if (!(maxMassGrams > 0.0 && maxMassGrams <= 20000.0)) {
            throw new IllegalArgumentException("Höchstmasse des Akkus ungültig: " + maxMassGrams);
        }
        // This relies on the range check above having passed, so the preferred count always lies
        // within min–max.
        if (preferredMinCells < minCells || preferredMinCells > maxCells) {
            throw new IllegalArgumentException("Bevorzugte Mindestzellen außerhalb des Bereichs: " + preferredMinCells);
        }
        // Zero is allowed.
        if (preferredMinCapacityMah < 0) {
            throw new IllegalArgumentException(
                    "Bevorzugte Mindestkapazität darf nicht negativ sein: " + preferredMinCapacityMah);
        }
    }
}
