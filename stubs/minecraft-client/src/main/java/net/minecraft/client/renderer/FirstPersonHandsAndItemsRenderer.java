// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws the first-person hands and held items; here it only positions and submits the item states. */
public class FirstPersonHandsAndItemsRenderer {
    public void submitArmWithItem(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                  float partialTicks, float xRot, InteractionHand hand, float attack, ItemStack itemStack,
                                  float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                  int lightCoords) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        poseStack.pushPose();
        poseStack.translate(mainHand ? 0.56F : -0.56F, -0.52F + inverseArmHeight * -0.6F, -0.72F);
        (mainHand ? state.mainHandItemState : state.offHandItemState)
                .submit(poseStack, submitNodeCollector, lightCoords, 0xA0000, 0);
        poseStack.popPose();
    }

    protected void renderMapHand(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
                               HumanoidArm arm, PlayerRenderState playerState) {
    }
}
