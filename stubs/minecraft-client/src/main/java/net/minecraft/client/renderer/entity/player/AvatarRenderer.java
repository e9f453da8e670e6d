// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** Fills a player's render state: arms, held items, crouching. */
public class AvatarRenderer extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState> {
    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(player, state, partialTicks);
        state.id = player.getId();
        state.mainArm = player.getMainArm();
        state.rightHandItemStack = player.getItemHeldByArm(HumanoidArm.RIGHT).copy();
        state.leftHandItemStack = player.getItemHeldByArm(HumanoidArm.LEFT).copy();
        state.isCrouching = player.isCrouching();
        state.isFallFlying = player.isFallFlying();
        state.isUsingItem = player.isUsingItem();
        state.isSpectator = player.isSpectator();
    }
}
