/*
 * Widens server-side damage immunity for players: whatever the vanilla check returns stays true
 * when it is already true, otherwise the pilot protection rule decides for this player and damage
 * source.
 */
package de.synetra.propwash.mixin.drone;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.synetra.propwash.drone.PilotProtection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    @ModifyReturnValue(method = "isInvulnerableTo", at = @At("RETURN"))
    private boolean propwash$protectPilot(boolean invulnerable, ServerLevel level, DamageSource source) {
        // The short-circuit skips the protection check whenever vanilla already grants immunity.
        return invulnerable || PilotProtection.protects((ServerPlayer) (Object) this, source);
    }
}
