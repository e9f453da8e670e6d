/*
 * Cancels the client level's tick of a non-passenger entity whenever PilotBody.held reports it as
 * held, so that entity does not advance on that tick; every other entity ticks as in vanilla.
 */
package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.PilotBody;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the pilot body's tick while it is held. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void propwash$holdPilotBody(Entity entity, CallbackInfo ci) {
        if (PilotBody.held(entity)) {
            ci.cancel();
        }
    }
}
