package de.synetra.propwash.sim;

/**
 * Der Bodeneffekt: Schubfaktor eines Rotors nahe am Boden, unter Einbezug der
 * Nachbarrotoren. Begrenzt auf 1,3.
 */
final class GroundEffect {

    private GroundEffect() {
    }

    /**
     * @param radius  Rotorradius
     * @param height  Höhe über dem Boden; unendlich oder NaN heißt: kein Bodeneffekt
     * @param spacing Abstand zu den Nachbarrotoren
     */
    static double factor(double radius, double height, double spacing) {
        // The negated test also catches NaN, since any comparison with NaN is false.
        if (!(height < Double.POSITIVE_INFINITY)) {
            return 1.0d;
        }
        // Heights below half the radius, including negative ones, are treated as radius/2.
        double z = Math.max(height, 0.5d * radius);
        double r2 = radius * radius;
        double a = radius / (4.0d * z);
        double d2 = spacing * spacing;
        double z2 = 4.0d * z * z;
        // t1 belongs to a neighbor at distance spacing, and t2 to one at spacing·√2.
        double t1 = d2 + z2;
        double t2 = 2.0d * d2 + z2;
        double den = 1.0d - a * a
                - r2 * z / Math.sqrt(t1 * t1 * t1)
                - 0.5d * r2 * z / Math.sqrt(t2 * t2 * t2);
        // Kleiner Nenner: Faktor auf 1,3 begrenzen.
        if (den <= 1.0d / 1.3d) {
            return 1.3d;
        }
        return 1.0d / den;
    }
}
