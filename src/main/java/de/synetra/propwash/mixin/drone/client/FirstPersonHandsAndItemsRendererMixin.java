/*
 * Takes over first-person drawing of an arm and its item while the player holds the remote,
 * showing both hands gripping it. At the head of the per-hand submit method it asks the remote
 * helper for the held stack. If a stack is found, the vanilla call is cancelled for both hands,
 * and only the main-hand pass draws the shared base pose, both arms through the shadowed map-hand
 * renderer, and then the remote.
 */
package de.synetra.propwash.mixin.drone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.drone.client.RemoteFirstPerson;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsAndItemsRendererMixin {
    @Shadow
    protected abstract void renderMapHand(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, HumanoidArm arm, PlayerRenderState playerState);

    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void propwash$holdRemoteWithBothHands(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                                  float partialTicks, float xRot, InteractionHand hand, float attack,
                                                  ItemStack itemStack, float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                                  int lightCoords, CallbackInfo ci) {
        // Without an avatar state there is nothing to check, so vanilla rendering goes ahead
        // unchanged.
        AvatarRenderState avatar = playerState.avatarRenderState;
        if (avatar == null) {
            return;
        }
        ItemStack remote = RemoteFirstPerson.held(state, avatar);
        if (remote.isEmpty()) {
            return;
        }
        // Cancelling before the hand check means the off-hand pass draws nothing either, so its
        // item never shows next to the remote.
        ci.cancel();
        // The whole two-handed scene comes from the main-hand pass alone, so it is drawn once
        // rather than twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return;
        }
        // The outer push keeps the base transform from reaching later rendering, and each arm gets
        // a nested push so one arm's offset never carries into the other.
        poseStack.pushPose();
        RemoteFirstPerson.base(poseStack, xRot, inverseArmHeight, attack);
        // An invisible player shows no arms, yet the remote below is still drawn.
        if (!avatar.isInvisible) {
            for (HumanoidArm arm : HumanoidArm.values()) {
                poseStack.pushPose();
                RemoteFirstPerson.hand(poseStack, arm == HumanoidArm.RIGHT);
                poseStack.rotateDegrees(Axis.YP, 90.0F);
                renderMapHand(poseStack, submitNodeCollector, lightCoords, arm, playerState);
                poseStack.popPose();
            }
        }
        RemoteFirstPerson.submitRemote(poseStack, submitNodeCollector, remote, attack, lightCoords);
        poseStack.popPose();
    }
}
