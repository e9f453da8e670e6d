/*
 * Adjusts how player avatars are posed and how their held items are drawn, in two steps that share
 * the avatar render state. After vanilla fills the state, a player FpvView marks as a pilot body
 * gets PilotBodyPose applied, and every player then goes through RemoteHoldPose.extract. When an
 * arm is submitted with its item, the arm RemoteHoldPose reports as holding draws the remote
 * through RemoteHoldPose.submit, and an arm whose item it hides draws nothing; any other arm falls
 * through to vanilla.
 */
package de.synetra.propwash.mixin.drone.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotBodyPose;
import de.synetra.propwash.drone.client.RemoteHoldPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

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
        // Runs for every avatar and after the pilot pose, so it reads the state as that pose left
        // it.
        RemoteHoldPose.extract(player, state);
    }

    // The held remote is drawn between both hands instead of in one; the other hand's item is put away.
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void propwash$remoteHold(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack,
            SubmitNodeCollector collector, int lightCoords, CallbackInfo ci) {
        if (arm == RemoteHoldPose.holdingArm(state)) {
            RemoteHoldPose.submit(((AvatarRenderer) (Object) this).getModel(), state, arm, poseStack, collector, lightCoords);
            // Cancelling skips vanilla's own arm-and-item drawing for this arm, so the item is not
            // drawn a second time.
            ci.cancel();
        } else if (RemoteHoldPose.hidesItemIn(state, arm)) {
            // Here nothing is drawn for this arm at all.
            ci.cancel();
        }
    }
}
