package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotBodyPose;
import de.synetra.propwash.drone.client.RemoteHoldPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {
    // The body left standing while its player flies is pinned; every avatar gets the remote it holds.
    @Inject(method = "extractRenderState(Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void propwash$pilotPose(AbstractClientPlayer player, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        if (FpvView.isPilotBody(player)) {
            PilotBodyPose.apply(state);
        }
        RemoteHoldPose.extract(player, state);
    }
}
