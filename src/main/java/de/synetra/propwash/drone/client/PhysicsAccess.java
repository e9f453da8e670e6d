package de.synetra.propwash.drone.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public final class PhysicsAccess {
    private PhysicsAccess() {
    }

    /**
     * Creative players, and any other player wearing creative goggles, may
     * use modified physics. Without a player nothing is unlocked.
     */
    public static boolean unlocked(@Nullable Player player) {
        if (player == null) {
            return false;
        }
        // Creative mode returns before the goggles lookup, so creative players never need goggles.
        if (player.isCreative()) {
            return true;
        }
        return ContentIds.wornGogglesSystem(player)
            .filter(system -> system == VideoSystem.CREATIVE)
            .isPresent();
    }

    /**
     * Whether the player wears creative goggles, which unlock the Crash
     * Damage rows and the strength slider.
     */
    public static boolean creativeGoggles(@Nullable Player player) {
        return player != null
            && ContentIds.wornGogglesSystem(player)
            .filter(system -> system == VideoSystem.CREATIVE)
            .isPresent();
    }

    /**
     * The local player is null before a world is joined, so this and the other no-argument checks
     * then report false.
     */
    public static boolean creativeGoggles() {
        return creativeGoggles(Minecraft.getInstance().player);
    }

    /** Crash damage strength for the local player's current goggles state. */
    public static float crashDamageStrength() {
        // The goggles state is re-read on every call, so putting on or removing creative goggles
        // changes the strength without touching the config.
        return DroneClientConfig.CONFIG.get().crashDamageStrength(creativeGoggles());
    }

    public static boolean unlocked() {
        return unlocked(Minecraft.getInstance().player);
    }

    public static boolean modifiedPhysicsActive() {
        // A stored modified-physics flag has no effect unless the player is also unlocked.
        return unlocked() && DroneClientConfig.CONFIG.get().physicsModified();
    }
}
