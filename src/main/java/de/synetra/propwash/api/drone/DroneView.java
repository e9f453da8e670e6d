package de.synetra.propwash.api.drone;

import de.synetra.propwash.api.part.AccessorySlot;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Read-only snapshot of a drone's current flight state.
 *
 * @param entity       the drone entity itself.
 * @param pilot        UUID of the piloting player, or empty.
 * @param flying       {@code true} while the drone is flying.
 * @param armed        {@code true} while the drone is armed.
 * @param autopilot    {@code true} while the autopilot is active.
 * @param center       world position of the drone center.
 * @param velocity     current velocity vector.
 * @param forward      forward unit vector.
 * @param up           upward unit vector.
 * @param massKg       total mass in kilograms.
 * @param accessories  installed accessories per slot.
 */
public record DroneView(
        Entity entity,
        Optional<UUID> pilot,
        boolean flying,
        boolean armed,
        boolean autopilot,
        Vec3 center,
        Vec3 velocity,
        Vec3 forward,
        Vec3 up,
        double massKg,
        Map<AccessorySlot, Identifier> accessories
) {
    public DroneView {
        // Map.copyOf snapshots the caller's map, so later changes to that map do not show here,
        // and the stored map is unmodifiable. It throws on null keys or values, so empty slots
        // must be left out rather than mapped to null.
        accessories = Map.copyOf(accessories);
    }

    /** The accessory in {@code slot}, or empty if the slot is empty. */
    public Optional<Identifier> accessory(AccessorySlot slot) {
        // Empty slots are absent from the map, so get returns null, which becomes an empty
        // Optional.
        return Optional.ofNullable(accessories.get(slot));
    }

    /** Current speed, the length of {@link #velocity()}. */
    public double speed() {
        return velocity.length();
    }
}
