package de.synetra.propwash.api.drone;

import net.minecraft.world.phys.Vec3;

/** Physical impulse access to a flown drone, vended by {@link DroneAccess#physics}. */
public interface DronePhysics {

    /** Maximum impulse magnitude. */
    double MAX_IMPULSE = 50.0;

    /** Maximum force of a sustained {@link #push}. */
    double MAX_FORCE = 500.0;

    /** Maximum duration of a sustained force, in seconds. */
    double MAX_SECONDS = 30.0;

    /** Maximum moment arm in blocks. */
    double MAX_ARM = 2.0;

    /** Applies an impulse at the point {@code contactOffset}. */
    boolean impulse(Vec3 world, Vec3 contactOffset);

    /** Sustained force applied at the moment arm {@code arm} for {@code seconds}. */
    boolean push(Vec3 world, boolean local, Vec3 arm, double seconds);

    /** Convenience variant: impulse without contact offset. */
    default boolean impulse(Vec3 world) {
        // Passes a zero contact offset, so the impulse acts at the offset origin with no moment
        // arm.
        return impulse(world, Vec3.ZERO);
    }
}
