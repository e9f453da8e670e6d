package de.synetra.propwash.guide.training;

/**
 * Ein Tor einer Übung, aufrecht oder liegend.
 */
public record Ring(
        double x, double y, double z,
        /** Durchflugrichtung in Grad (bei einem flachen Tor ohne Bedeutung). */
        double heading,
        /** Außenmaße des Tors. */
        double width,
        double height,
        /** Liegendes Tor; die Durchflugrichtung zeigt nach unten. */
        boolean flat
) {
    /** Breite des Rahmens. */
    public static final double FRAME = 0.25;
    /** Tiefe des Rahmens entlang der Durchflugrichtung. */
    public static final double DEPTH = 0.25;

    /**
     * Both edges must exceed 0.5, which is the frame on both sides, so opening() stays positive.
     * Because the test is negated, it also rejects NaN.
     */
    public Ring {
        if (!(width > 0.5 && height > 0.5)) {
            throw new IllegalArgumentException(
                    "Ring zu klein: " + width + " × " + height);
        }
    }

    /** Quadratisches Tor, aufrecht. */
    public static Ring standing(double x, double y, double z, double heading, double size) {
        return new Ring(x, y, z, heading, size, size, false);
    }

    /** Quadratisches liegendes Tor. */
    public static Ring flat(double x, double y, double z, double heading, double size) {
        return new Ring(x, y, z, heading, size, size, true);
    }

    /** Durchflugrichtung. */
    public double directionX() {
        // Heading 0 points along +z and heading 90 along +x. A flat ring always points straight
        // down.
        return flat ? 0.0 : Math.sin(Math.toRadians(heading));
    }

    public double directionY() {
        return flat ? -1.0 : 0.0;
    }

    public double directionZ() {
        return flat ? 0.0 : Math.cos(Math.toRadians(heading));
    }

    /**
     * Lichte Weite: die kleinere Außenkante abzüglich des Rahmens auf beiden Seiten.
     */
    public double opening() {
        // The 0.5 is FRAME on each side; a 3 × 2 ring has an opening of 1.5.
        return Math.min(width, height) - 0.5;
    }

    /**
     * Halbe größere Außenkante.
     */
    public double reach() {
        // A 3 × 2 ring gives 1.5.
        return Math.max(width, height) * 0.5;
    }
}
