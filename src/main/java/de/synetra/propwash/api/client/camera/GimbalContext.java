package de.synetra.propwash.api.client.camera;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionfc;

/** What a {@link GimbalProvider} gets to see: the drone, the airframe attitude, the camera uptilt
 *  and the frame time itself (so inertial gimbals can integrate). */
public interface GimbalContext {

    /** The drone entity the pilot flies. */
    Entity drone();

    /** The airframe attitude for this frame. */
    Quaternionfc frame();

    /** The camera's pitch offset in degrees. */
    float uptiltDegrees();

    /** Frame time in seconds (for inertial gimbal integration). */
    double deltaSeconds();

    /** {@code true} while the pilot has left the drone's eyes (free-cam). */
    boolean spectating();
}
