/*
 * A landing pad as a horizontal centre x, z and a radius, which must be positive.
 */
package de.synetra.propwash.guide.training;

/** Ein Landeplatz. */
public record Pad(double x, double z, double radius) {

    public static final double START_RADIUS = 1.2;

    public Pad {
        // The negated comparison also rejects a NaN radius, not only zero or negative ones.
        if (!(radius > 0)) throw new IllegalArgumentException("Pad ohne Radius");
    }
}
