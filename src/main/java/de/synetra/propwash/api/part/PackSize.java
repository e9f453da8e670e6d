package de.synetra.propwash.api.part;

/**
 * Außenmaße eines Akkus in Millimetern.
 *
 * @param lengthMm Länge (1–500).
 * @param widthMm Breite (1–500).
 * @param heightMm Bauhöhe (1–500).
 */
public record PackSize(double lengthMm, double widthMm, double heightMm) {

    public PackSize {
        // Each dimension must be at least 1 and at most 500 mm. The negated form also rejects NaN.
        if (!(lengthMm >= 1 && lengthMm <= 500
                && widthMm >= 1 && widthMm <= 500
                && heightMm >= 1 && heightMm <= 500)) {
            throw new IllegalArgumentException(
                    "Akkumaße ungültig: " + lengthMm + " × " + widthMm + " × " + heightMm + " mm");
        }
    }
}
