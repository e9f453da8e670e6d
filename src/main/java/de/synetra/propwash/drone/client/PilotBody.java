package de.synetra.propwash.drone.client;

import de.synetra.propwash.mixin.drone.client.ClientInputAccessor;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;

/// The client's face of the pilot body: which entity it is, whether it is held this tick, and
/// whether it reports its position.
public final class PilotBody {

    /**
     * Cumulative counters. Nothing here resets them.
     */
    private static long heldTicks;
    private static boolean lastHeld;

    private PilotBody() {}

    /// Whether `entity` is the body this operator is flying.
    public static boolean idle(Object entity) {
        return FpvView.isPilotBody(entity);
    }

    /// Zeroes the player's movement input, both the key presses and the processed move vector,
    /// and stops jumping.
    public static void clearInput(LocalPlayer player) {
        player.input.keyPresses = Input.EMPTY;
        ((ClientInputAccessor) player.input).propwash$setMoveVector(Vec2.ZERO);
        player.xxa = 0;
        player.yya = 0;
        player.zza = 0;
        player.setJumping(false);
    }

    /// Whether the pilot body is held this tick: it is while its surroundings are not loaded.
    public static boolean held(Object entity) {
        // Only the pilot body can be held. For any other entity lastHeld and heldTicks stay
        // unchanged.
        if (entity instanceof Entity body && FpvView.isPilotBody(entity)) {
            boolean held = !surroundingsLoaded(body);
            lastHeld = held;
            if (held) heldTicks++;
            return held;
        }
        return false;
    }

    /// Whether the local player, as the pilot body, reports its position: only with its
    /// surroundings loaded.
    public static boolean reportsPosition(LocalPlayer player) {
        return FpvView.isPilotBody(player) && surroundingsLoaded(player);
    }

    /// Whether the 3x3 chunks around the body are loaded.
    public static boolean surroundingsLoaded(Entity body) {
        var level = body.level();
        // Block to chunk coordinates, e.g. block -1 → chunk -1 and block 17 → chunk 1.
        int cx = SectionPos.blockToSectionCoord(body.getBlockX());
        int cz = SectionPos.blockToSectionCoord(body.getBlockZ());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Any single missing chunk of the nine counts as not loaded.
                if (!level.getChunkSource().hasChunk(cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    public static long heldTicks() {
        return heldTicks;
    }

    /// The result of the last [#held] check on the pilot body.
    public static boolean lastHeld() {
        return lastHeld;
    }
}
