package de.synetra.propwash.drone.tag;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The game-aware seam between {@link DroneTagRules}' neutral tag edits and a drone's tags.
 */
public final class DroneTags {

    private DroneTags() {}

    /** Record the player who placed the drone as its single owner tag. */
    public static void placedBy(Entity drone, Player player) {
        // The owner tag holds the profile name after safeName, so player() returns the sanitized
        // form.
        apply(drone, DroneTagRules.replace(
                drone.entityTags(), DroneTagRules.OWNER_PREFIX,
                DroneTagRules.ownerTag(player.getGameProfile().name())));
    }

    /** Record who now flies the drone as its single pilot tag. */
    public static void flownBy(Entity drone, Player player) {
        apply(drone, DroneTagRules.replace(
                drone.entityTags(), DroneTagRules.PILOT_PREFIX,
                DroneTagRules.pilotTag(player.getGameProfile().name())));
    }

    /** Mirror the flight state; unchanged tags cost no edit. */
    public static void flightState(Entity drone, boolean flying, boolean autopilot) {
        var current = drone.entityTags();
        // Fast path: matching tags return before any Change is built.
        if (current.contains(DroneTagRules.FLYING) == flying
                && current.contains(DroneTagRules.AUTOPILOT) == autopilot) {
            return;
        }
        apply(drone, DroneTagRules.flightState(current, flying, autopilot));
    }

    private static void apply(Entity drone, DroneTagRules.Change change) {
        // The two lists never share a tag, so running removals before additions does not change
        // the outcome.
        for (var tag : change.remove()) drone.removeTag(tag);
        for (var tag : change.add()) drone.addTag(tag);
    }
}
