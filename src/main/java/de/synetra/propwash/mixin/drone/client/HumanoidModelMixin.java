/*
 * Applies the remote-holding arm pose after setupAnim has finished. Because it runs at TAIL, its
 * angles land on top of the vanilla arm pose set earlier in the same call; RemoteHoldPose decides
 * from the render state what to change.
 */
package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.RemoteHoldPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {
    // A held remote raises both arms into the hold once the model is posed.
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void propwash$remoteHold(HumanoidRenderState state, CallbackInfo ci) {
        // The double cast turns the mixin instance into the target model type for the helper.
        RemoteHoldPose.apply((HumanoidModel<?>) (Object) this, state);
    }
}
