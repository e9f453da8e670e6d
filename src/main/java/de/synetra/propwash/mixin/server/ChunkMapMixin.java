/*
 * Redirects four values ChunkMap reads per player. The chunk position in move, the view distance
 * and the player position read in tracks all go through ViewAnchors, so an anchored player's
 * loaded chunks and tracked entities follow the anchor instead of the body. The result of tracks
 * is then widened by HomeResets: an entity stays tracked if vanilla says so or if keepTracked
 * does.
 */
package de.synetra.propwash.mixin.server;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import de.synetra.propwash.rescue.HomeResets;
import de.synetra.propwash.server.ViewAnchors;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Moves an anchored pilot's chunks and entity tracking to the drone, and keeps a just reset drone tracked. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {
    /**
     * Only the chunkPosition call in move is replaced; ViewAnchors gets the vanilla value and can
     * return it unchanged.
     */
    @ModifyExpressionValue(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;chunkPosition()Lnet/minecraft/world/level/ChunkPos;"))
    private ChunkPos propwash$anchorCenter(ChunkPos original, @Local(argsOnly = true) ServerPlayer player) {
        return ViewAnchors.center(player, original);
    }

    /**
     * Applied to the final return value, so ViewAnchors sees the distance vanilla computed.
     */
    @ModifyReturnValue(method = "getPlayerViewDistance", at = @At("RETURN"))
    private int propwash$anchorViewDistance(int original, @Local(argsOnly = true) ServerPlayer player) {
        return ViewAnchors.viewDistance(player, original);
    }

    /**
     * Only the player's position read inside tracks is substituted; the entity's own position is
     * left as is.
     */
    @ModifyExpressionValue(method = "tracks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;position()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 propwash$anchorPosition(Vec3 original, @Local(argsOnly = true) ServerPlayer player) {
        return ViewAnchors.position(player, original);
    }

    @ModifyReturnValue(method = "tracks", at = @At("RETURN"))
    private boolean propwash$keepResetDrone(boolean tracked, @Local(argsOnly = true) ServerPlayer player,
            @Local(argsOnly = true) Entity entity) {
        // This is a logical OR, so the hook can add tracking but never remove it, and keepTracked
        // is only asked when vanilla returned false.
        return tracked || HomeResets.keepTracked(entity, player);
    }
}
