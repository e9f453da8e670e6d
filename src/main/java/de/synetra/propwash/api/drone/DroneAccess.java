package de.synetra.propwash.api.drone;

import de.synetra.propwash.api.flight.Intercept;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Utility for reading a drone's current flight state on the server.
 */
public interface DroneAccess {

    /** {@code true} if the entity is a drone. */
    boolean isDrone(Entity entity);

    /** Flight state of the drone, or empty if {@code entity} is no drone. */
    Optional<DroneView> view(Entity entity);

    /**
     * All drones within {@code radius} blocks around {@code center}.
     */
    List<DroneView> dronesNear(Level level, Vec3 center, double radius, boolean airborneOnly);

    /**
     * Nearest drone the mob can pick out as a target, or empty.
     */
    Optional<DroneView> nearestDrone(Mob mob, double range, boolean manualOnly, boolean armedOnly);

    /** Impulse access to the drone's physics, or empty. */
    Optional<DronePhysics> physics(Entity drone);

    /** Distance to the nearest obstacle along the segment from {@code from} to {@code to};
     *  {@code ignore} is excluded. */
    double obstacleDistance(Level level, Vec3 from, Vec3 to, double range,
                            boolean liquidInert, @Nullable Entity ignore);

    /** Read-only proximity scan around an entity up to {@code range} blocks. */
    ObstacleScan scan(Entity own, double range);

    /** Firing solution from {@code origin} with projectile speed {@code pSpeed} towards
     *  {@code target} within {@code maxT}; empty without a solution. */
    Optional<Intercept.Aim> aim(Vec3 origin, Entity target, double pSpeed, double maxT);
}
