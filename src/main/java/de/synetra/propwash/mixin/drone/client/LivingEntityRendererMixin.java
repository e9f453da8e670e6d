/*
 * After a living entity's render state is extracted, hands both the entity and the state to
 * PilotHeads, which may change the head pose. Running at TAIL means its changes land on top of the
 * values vanilla just wrote, and they are what the renderer then draws.
 */
package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.PilotHeads;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    // The head of a pilot flying FPV bends down to the remote.
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"))
    private void propwash$pilotHead(LivingEntity entity, LivingEntityRenderState state, float partialTicks, CallbackInfo ci) {
        // Called for every living entity that is extracted, not only players; any filtering is up
        // to PilotHeads.
        PilotHeads.apply(entity, state);
    }
}
