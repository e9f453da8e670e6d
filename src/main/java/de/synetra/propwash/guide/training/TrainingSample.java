package de.synetra.propwash.guide.training;

import de.synetra.propwash.trick.TrickSample;

/**
 * Zustand der Drohne zu einem Zeitpunkt einer Übung; lässt sich in ein
 * {@link TrickSample} übertragen.
 */
public final class TrainingSample {

    // Kinematik
    public double time;
    public double x;
    public double y;
    public double z;
    /** Unterseite der Drohne. */
    public double footY;
    public double vx;
    public double vy;
    public double vz;

    // Orientierung als Quaternion
    public double qx;
    public double qy;
    public double qz;
    public double qw = 1;

    // Schaltzustand
    public boolean armed;
    public boolean grounded;
    /** Höhe über dem Boden. */
    public double heightAboveGround = Double.POSITIVE_INFINITY;

    // Zähler und Eingaben
    public int crashCount;
    public int impactCount;
    public boolean assisted;
    public double throttle;

    /** Kollisionsradius, Weltmaß. */
    public double radius = 0.15;

    /** Vorwärtsvektor (lokales +z) aus der Quaternion. */
    public double forwardX() { return 2 * (qx * qz + qw * qy); }

    /**
     * The vectors are unit length only for a unit quaternion.
     */
    public double forwardY() { return 2 * (qy * qz - qw * qx); }

    public double forwardZ() { return 1 - 2 * (qx * qx + qy * qy); }

    /** Y-Anteil des Aufwärtsvektors. */
    public double upY() { return 1 - 2 * (qx * qx + qz * qz); }

    /** Yaw in Grad; zeigt die Nase senkrecht, dient der umgekehrte Aufwärtsvektor als Richtung. */
    public float yaw() {
        double fx = forwardX();
        double fz = forwardZ();
        // When the nose points almost straight up or down, the forward vector has no usable
        // horizontal part, so the negated up vector supplies the heading.
        if (Math.hypot(fx, fz) < 1e-4) {
            fx = -2 * (qx * qy - qw * qz);
            fz = -2 * (qy * qz + qw * qx);
        }
        return TrainingFrame.yawOf(fx, fz);
    }

    public double speed() {
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    public boolean nearGround() {
        // heightAboveGround defaults to infinity, so without a measurement only grounded counts.
        return grounded || heightAboveGround < 0.35;
    }

    /** Setzt eine reine Gier-Orientierung. */
    public void setHeading(double yawDeg) {
        // Rotates about y by the negated yaw at half angle, so yaw() returns the same value:
        // setHeading(90) gives qy ≈ -0.707, forward (-1, 0) and yaw 90.
        double r = -Math.toRadians(yawDeg) * 0.5;
        qx = 0;
        qy = Math.sin(r);
        qz = 0;
        qw = Math.cos(r);
    }

    /** Überträgt die Werte in ein {@link TrickSample}; {@code assisted} wird dort immer false. */
    public void fill(TrickSample out) {
        // footY, heightAboveGround and radius are not transferred.
        out.time = time;
        out.x = x;
        out.y = y;
        out.z = z;
        out.vx = vx;
        out.vy = vy;
        out.vz = vz;
        out.qx = qx;
        out.qy = qy;
        out.qz = qz;
        out.qw = qw;
        out.armed = armed;
        out.crashCount = crashCount;
        out.impactCount = impactCount;
        out.grounded = grounded;
        out.throttle = throttle;
        out.assisted = false;
        out.clearNearby();
    }

    /** Kopiert alle Felder in eine andere Instanz. */
    public void copyTo(TrainingSample dst) {
        // Every field must be copied here; a new field needs its own line.
        dst.time = time;
        dst.x = x;
        dst.y = y;
        dst.z = z;
        dst.footY = footY;
        dst.vx = vx;
        dst.vy = vy;
        dst.vz = vz;
        dst.qx = qx;
        dst.qy = qy;
        dst.qz = qz;
        dst.qw = qw;
        dst.armed = armed;
        dst.grounded = grounded;
        dst.heightAboveGround = heightAboveGround;
        dst.crashCount = crashCount;
        dst.impactCount = impactCount;
        dst.assisted = assisted;
        dst.throttle = throttle;
        dst.radius = radius;
    }
}
