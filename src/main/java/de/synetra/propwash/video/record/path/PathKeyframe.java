package de.synetra.propwash.video.record.path;

/**
 * A stored camera keyframe.
 *
 * @param tick track-relative tick
 * @param x position x
 * @param y position y
 * @param z position z
 * @param yaw yaw in degrees
 * @param pitch pitch in degrees
 * @param roll roll in degrees
 */
public record PathKeyframe(
        int tick,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        float roll) {

    /**
     * Carries the float-rounded angles that PathFrames compares with the true rotation.
     */
    public CameraAngles angles() {
        return new CameraAngles(yaw, pitch, roll);
    }
}
