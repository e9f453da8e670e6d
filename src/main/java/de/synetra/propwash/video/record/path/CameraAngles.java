package de.synetra.propwash.video.record.path;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * Camera yaw, pitch and roll in degrees, as Flashback keyframes store them.
 *
 * <p>The rotation is yaw about world Y, then pitch about the camera's X axis, then roll about its
 * view axis; the camera looks along its local -Z. Yaw 0 faces world +Z and a positive pitch looks
 * down. Angles are not wrapped, so 370° and 10° give the same rotation but interpolate
 * differently.
 *
 * @param yaw yaw in degrees
 * @param pitch pitch in degrees
 * @param roll roll in degrees
 */
public record CameraAngles(double yaw, double pitch, double roll) {

    /**
     * The canonical angles of a rotation: yaw and roll in [-180, 180), pitch in [-90, 90].
     */
    public static CameraAngles of(Quaterniondc rotation) {
        Quaterniond q = rotation.normalize(new Quaterniond());
        double x = q.x;
        double y = q.y;
        double z = q.z;
        double w = q.w;
        // The matrix of Ry(a) Rx(b) Rz(c) has -sin b at row 1, column 2, and cos b times (sin a,
        // cos a) and (sin c, cos c) beside it. atan2 keeps the pitch exact near ±90°, where asin
        // would lose precision.
        double b = Math.atan2(2 * (w * x - y * z), Math.hypot(2 * (x * y + w * z), 1 - 2 * (x * x + z * z)));
        double a = Math.atan2(2 * (x * z + w * y), 1 - 2 * (x * x + y * y));
        // Roll is taken from what is left after yaw and pitch, so the three always rebuild the
        // rotation. Looking straight up or down, yaw and roll turn about the same axis and a alone
        // is arbitrary; the remainder then carries the rest of the turn.
        Quaterniond rest = new Quaterniond().rotationYXZ(a, b, 0).conjugate().mul(q);
        double c = 2 * Math.atan2(rest.z, rest.w);
        return new CameraAngles(
                wrap(180.0 - Math.toDegrees(a)),
                -Math.toDegrees(b),
                wrap(Math.toDegrees(c)));
    }

    /** The world rotation these angles describe; the camera's view axis is its local -Z. */
    public Quaterniond rotation() {
        // Yaw 0 turns by π about Y so the view axis points at world +Z. Pitch is negated so that
        // a positive pitch looks down.
        return new Quaterniond().rotationYXZ(
                Math.PI - Math.toRadians(yaw),
                -Math.toRadians(pitch),
                Math.toRadians(roll));
    }

    /**
     * The same pitch with yaw and roll moved by the given degrees. Looking straight down, equal
     * shifts of yaw and roll leave the rotation unchanged; looking straight up, opposite shifts
     * do.
     */
    public CameraAngles shifted(double yawShift, double rollShift) {
        return new CameraAngles(yaw + yawShift, pitch, roll + rollShift);
    }

    /**
     * Interpolates each angle towards {@code to} by its shorter way round, the way Flashback plays
     * keyframes back. {@code t} 0 gives these angles unchanged, 1 gives {@code to} up to whole
     * turns.
     */
    public CameraAngles lerpShortest(CameraAngles to, double t) {
        return new CameraAngles(
                yaw + wrap(to.yaw - yaw) * t,
                pitch + wrap(to.pitch - pitch) * t,
                roll + wrap(to.roll - roll) * t);
    }

    /** The angle of the rotation taking {@code a} to {@code b}, in degrees from 0 to 180. */
    public static double degreesBetween(Quaterniondc a, Quaterniondc b) {
        Quaterniond delta = a.conjugate(new Quaterniond()).mul(b);
        double sin = Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z);
        // q and -q are the same rotation, so |w| picks the shorter of the two arcs. atan2 stays
        // accurate for tiny angles, where acos of a value near 1 would not.
        return Math.toDegrees(2.0 * Math.atan2(sin, Math.abs(delta.w)));
    }

    /** Wraps degrees into [-180, 180). For example, 190 becomes -170 and 180 becomes -180. */
    private static double wrap(double degrees) {
        double d = (degrees + 180.0) % 360.0;
        return (d < 0 ? d + 360.0 : d) - 180.0;
    }
}
