package de.synetra.propwash.video.record.path;

/**
 * One recorded camera sample: tick, world position, rotation as a quaternion, and field
 * of view.
 */
public record PathSample(double tick, double x, double y, double z, double qx, double qy, double qz, double qw,
                         double fov) {

    /** True if every value is finite, the quaternion is not near zero length and the FOV is positive. */
    public boolean finite() {
        // Quadrance below 1e-12 means a length below 1e-6, too short to normalise into a rotation.
        double quadrance = qx * qx + qy * qy + qz * qz + qw * qw;
        return Double.isFinite(tick) && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Double.isFinite(quadrance) && quadrance > 1e-12
                && Double.isFinite(fov) && fov > 0;
    }
}
