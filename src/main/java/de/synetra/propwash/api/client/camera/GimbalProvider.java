package de.synetra.propwash.api.client.camera;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * Replaces the drone's orientation in the first-person view with a gimbal-stabilised one.
 */
public interface GimbalProvider {

    /** {@code true} if this provider orients the camera of the given drone. */
    boolean appliesTo(Entity drone);

    /**
     * Write the camera orientation for this frame into {@code outOrientation}.
     */
    void orient(GimbalContext context, Quaternionf outOrientation);

    /**
     * Whether this provider suppresses camera shake. Default: {@code true}.
     */
    default boolean suppressesShake() {
        // Stabilised views drop shake by default; override with false to keep shake layered over
        // the gimbal orientation.
        return true;
    }
}
