package de.synetra.propwash.sim;

/**
 * Verstaerkungsfaktor fuer die Bodenlage, abhaengig von der horizontalen Neigung.
 */
final class GroundRest {

    /** Unterhalb dieser Neigung bleibt der Faktor 1. */
    static final double LEVEL = 0.02;

    /** Ab dieser Neigung gilt der volle Faktor 1/Neigung. */
    static final double EDGE = 0.06;

    private GroundRest() {
    }

    /**
     * Liefert 1 bis {@link #LEVEL}, blendet danach weich bis {@link #EDGE} auf 1/Neigung ueber.
     *
     * @param ux horizontale X-Komponente
     * @param uz horizontale Z-Komponente
     */
    static double gain(double ux, double uz) {
        double overlapY = Math.sqrt(ux * ux + uz * uz);
        // The negated comparison also returns 1.0 for NaN components, not only for zero or small
        // tilt.
        if (!(overlapY > LEVEL)) {
            return 1.0;
        }
        double s = SimMath.smoothstep(LEVEL, EDGE, overlapY);
        // With s at 1, tilt 0.06 gives about 16.7.
        return 1.0 + s * (1.0 / overlapY - 1.0);
    }
}
