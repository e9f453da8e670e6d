package de.synetra.propwash.guide.training;

/**
 * Startrahmen einer Übung: Position, Richtung und Maßstab.
 *
 * <p>Lokal zeigt +x nach rechts, +z nach vorn, +y nach oben. Lokale Längen werden beim
 * Umrechnen in Weltkoordinaten mit dem Maßstab multipliziert.</p>
 */
public record TrainingFrame(double x, double y, double z, float yaw, double scale) {

    /**
     * Yaw always lies in [0, 360), and scale is always finite and positive, so the divisions in
     * the local conversions never divide by zero.
     */
    public TrainingFrame {
        yaw = wrap(yaw);
        scale = (!Double.isFinite(scale) || scale <= 0) ? 1.0 : scale;
    }

    /** Normalisiert einen Winkel in Grad auf [0, 360). */
    public static float wrap(double yaw) {
        double a = yaw % 360.0;
        if (a < 0) a += 360.0;
        // Adding 360 to a tiny negative remainder can round to exactly 360.0, hence the second
        // check.
        float f = (float) (a >= 360.0 ? a - 360.0 : a);
        return f >= 360.0f ? 0.0f : f;
    }

    /** Kleinster vorzeichenbehafteter Winkel von {@code a} nach {@code b}, in [-180, 180]. */
    public static double delta(double a, double b) {
        // Example: delta(350, 10) first gives -340, which is shifted to 20.
        double d = (b - a) % 360.0;
        if (d > 180.0) d -= 360.0;
        else if (d < -180.0) d += 360.0;
        return d;
    }

    /** Yaw in Grad für eine horizontale Richtung; 0 zeigt nach +z. */
    public static float yawOf(double dx, double dz) {
        // Agrees with forwardX and forwardZ: yaw 0 points to +z and yaw 90 points to -x.
        return wrap(Math.toDegrees(Math.atan2(-dx, dz)));
    }

    private double radians() {
        return Math.toRadians(yaw);
    }

    /** Einheitsvektor nach vorn, horizontal. */
    public double forwardX() {
        return -Math.sin(radians());
    }

    public double forwardZ() {
        return Math.cos(radians());
    }

    /** Einheitsvektor nach rechts, horizontal; senkrecht zur Vorwärtsrichtung. */
    public double rightX() {
        // At yaw 0, forward is +z and right is -x.
        return -Math.cos(radians());
    }

    public double rightZ() {
        return -Math.sin(radians());
    }

    /** Lokale Koordinaten nach Welt, mit Maßstab. */
    public double worldX(double localX, double localZ) {
        return x + (rightX() * localX + forwardX() * localZ) * scale;
    }

    public double worldY(double localY) {
        return y + localY * scale;
    }

    public double worldZ(double localX, double localZ) {
        return z + (rightZ() * localX + forwardZ() * localZ) * scale;
    }

    /** Weltkoordinaten nach lokal. */
    public double localX(double worldX, double worldZ) {
        double dx = worldX - x;
        double dz = worldZ - z;
        // This is the inverse of worldX, because right and forward are orthonormal.
        return (dx * rightX() + dz * rightZ()) / scale;
    }

    public double localY(double worldY) {
        return (worldY - y) / scale;
    }

    public double localZ(double worldX, double worldZ) {
        double dx = worldX - x;
        double dz = worldZ - z;
        return (dx * forwardX() + dz * forwardZ()) / scale;
    }

    /** Welt-Yaw zu einer lokalen Richtung. */
    public float worldYaw(double localHeading) {
        return wrap(yaw + localHeading);
    }

    public TrainingFrame rotated(double degrees) {
        return new TrainingFrame(x, y, z, wrap(yaw + degrees), scale);
    }

    /** Weltlänge einer lokalen Strecke. */
    public double length(double local) {
        return local * scale;
    }
}
