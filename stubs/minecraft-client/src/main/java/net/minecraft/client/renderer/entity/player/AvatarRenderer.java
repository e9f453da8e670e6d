// Stand-in for the game (Minecraft), written from the mod's calls: render states and submissions, no rendering.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;

/** Fills a player's render state (arms, held items, crouching) and submits the posed model with its held items. */
public class AvatarRenderer extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState> {
    /**
     * Every avatar is drawn with this one fixed texture, unlike the game's player renderer, which
     * takes the texture from each player's own skin.
     */
    private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    /**
     * The model is built here from the plain humanoid mesh, whereas the game bakes its player
     * model from the context's model layers.
     */
    private final HumanoidModel<AvatarRenderState> model =
            new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(), 64, 64).bakeRoot());
    private final ItemModelResolver itemModelResolver;

    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
    }

    public HumanoidModel<AvatarRenderState> getModel() {
        return model;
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
        itemModelResolver.updateForLiving(state.rightHandItemState, state.rightHandItemStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, player);
        itemModelResolver.updateForLiving(state.leftHandItemState, state.leftHandItemStack,
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND, player);
        // Arm poses, skin, cape and swimming fields are never filled, so they keep their defaults,
        // such as ArmPose.EMPTY and a null skin; the game's renderer sets them from the player.
        state.isCrouching = player.isCrouching();
        state.isFallFlying = player.isFallFlying();
        state.isUsingItem = player.isUsingItem();
        state.isSpectator = player.isSpectator();
    }

    /** The model turned with the body and posed, then the item in each hand. */
    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        collector.submitModel(model, state, poseStack, SKIN, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        submitArmWithItem(state, HumanoidArm.RIGHT, poseStack, collector, state.lightCoords);
        submitArmWithItem(state, HumanoidArm.LEFT, poseStack, collector, state.lightCoords);
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** The held-item layer for one arm: the item at the end of the posed arm. */
    protected void submitArmWithItem(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack,
                                     SubmitNodeCollector collector, int lightCoords) {
        ItemStackRenderState item = state.getItemStateForArm(arm);
        if (item.isEmpty()) {
            return;
        }
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        poseStack.pushPose();
        model.root().translateAndRotate(poseStack);
        part.translateAndRotate(poseStack);
        poseStack.translate((arm == HumanoidArm.LEFT ? 1.0F : -1.0F) / 16.0F, 0.625F, -0.125F);
        item.submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
