package de.synetra.propwash.api.part;

/**
 * Expliziter Anker einer Zubehör-Halterung.
 *
 * @param x        Position x
 * @param y        Position y
 * @param z        Position z
 * @param tiltDeg  Neigung, −45…90 Grad
 * @param lengthMm Länge, 0…2000 mm
 */
public record AnchorSpec(
        double x,
        double y,
        double z,
        double tiltDeg,
        double lengthMm) {

    public static final double MIN_TILT = -45.0;
    public static final double MAX_TILT = 90.0;

    public AnchorSpec {
        // The position may be any finite value, negative included.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Anker-Position muss endlich sein");
        }
        // Both bounds are inclusive. The negated comparison also rejects NaN.
        if (!(tiltDeg >= MIN_TILT && tiltDeg <= MAX_TILT)) {
            throw new IllegalArgumentException("Anker-Neigung muss zwischen "
                    + MIN_TILT + " und " + MAX_TILT + " Grad liegen: " + tiltDeg);
        }
        // A length of 0 is allowed. NaN fails here as well.
        if (!(lengthMm >= 0.0 && lengthMm <= 2000.0)) {
            throw new IllegalArgumentException("Anker-Länge muss zwischen 0 und 2000 mm liegen: "
                    + lengthMm);
        }
    }
}
