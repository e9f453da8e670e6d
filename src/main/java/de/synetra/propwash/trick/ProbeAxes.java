package de.synetra.propwash.trick;

/**
 * Bezugsachsen für Sonden: Seitenachse und Hochachse relativ zur
 * Flugrichtung.
 * <p>
 * Alle Vektoren sind Tripel {@code x, y, z}, normiert.
 */
public final class ProbeAxes {
    /**
     * Below this speed the velocity is not used as the flight direction.
     */
    public static final double MIN_TRAVEL_SPEED = 1.0;

    private static final double VERTICAL_LIMIT = 0.2;

    private ProbeAxes() {}

    /**
     * Schreibt Seite, Gegenseite, Hoch und Runter in out[12] (vier
     * Tripel {@code x, y, z}, normiert). Die Flugrichtung ist die
     * Geschwindigkeit oder, bei geringer Fahrt, die horizontale
     * Vorwärtsachse des Körpers.
     */
    public static void compute(final TrickSample s, final double[] out) {
        // out must hold at least 12 values.
        final double speed = s.speed();
        final double fx;
        final double fy;
        final double fz;
        if (speed >= MIN_TRAVEL_SPEED) {
            fx = s.vx / speed;
            fy = s.vy / speed;
            fz = s.vz / speed;
        } else {
            // Horizontalanteil der Vorwärtsachse (q dreht +Z in die Weltorientierung)
            final double hx = 2.0 * (s.qx * s.qz + s.qw * s.qy);
            final double hz = 1.0 - 2.0 * (s.qx * s.qx + s.qy * s.qy);
            final double m = Math.sqrt(hx * hx + hz * hz);
            fx = m > 1.0e-6 ? hx / m : 0.0;
            fy = 0.0;
            fz = m > 1.0e-6 ? hz / m : 1.0;
        }

        // Seite: horizontal senkrecht zur Flugrichtung; bei nahezu
        // senkrechter Flugrichtung fest auf +X.
        final double lx = -fz;
        final double lz = fx;
        final double m = Math.sqrt(lx * lx + lz * lz);
        final double lateralX;
        final double lateralY = 0.0;
        final double lateralZ;
        if (m < VERTICAL_LIMIT) {
            lateralX = 1.0;
            lateralZ = 0.0;
        } else {
            lateralX = lx / m;
            lateralZ = lz / m;
        }

        // Hoch = Seite × Flugrichtung
        final double dx = lateralY * fz - lateralZ * fy;
        final double dy = lateralZ * fx - lateralX * fz;
        final double dz = lateralX * fy - lateralY * fx;
        final double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double upX;
        double upY;
        double upZ;
        if (n < 1.0e-9) {
            upX = 0.0;
            upY = 0.0;
            upZ = 1.0;
        } else {
            upX = dx / n;
            upY = dy / n;
            upZ = dz / n;
        }
        // Hochachse einheitlich nach oben orientieren
        if (upY < 0.0 || upY == 0.0 && upZ < 0.0) {
            upX = -upX;
            upY = -upY;
            upZ = -upZ;
        }

        set(out, 0, lateralX, lateralY, lateralZ);
        set(out, 1, -lateralX, -lateralY, -lateralZ);
        set(out, 2, upX, upY, upZ);
        set(out, 3, -upX, -upY, -upZ);
    }

    private static void set(final double[] out, final int index, final double x, final double y, final double z) {
        out[index * 3] = x;
        out[index * 3 + 1] = y;
        out[index * 3 + 2] = z;
    }

}
