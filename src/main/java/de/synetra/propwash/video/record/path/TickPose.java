package de.synetra.propwash.video.record.path;

import org.joml.Quaterniond;

/**
 * A camera pose at one tick: position, rotation and field of view.
 */
public record TickPose(int tick, double x, double y, double z, Quaterniond rotation, double fov) {
}
