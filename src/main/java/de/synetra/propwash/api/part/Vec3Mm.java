package de.synetra.propwash.api.part;

/**
 * Ein Punkt in Millimetern im Bauteil-Koordinatensystem (negatives z vorne, negatives x links).
 */
public record Vec3Mm(double x, double y, double z) {

    /** Der Ursprung. */
    public static final Vec3Mm ZERO = new Vec3Mm(0, 0, 0);
}
