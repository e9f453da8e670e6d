/*
 * Fills one reusable player avatar render state from a scene actor and dispatches it the same way
 * as the gate visual. prepare() sets skin, rotations, crouch pose, light and the head and
 * right-hand items, and submit() translates and scales the pose before dispatching the prepared
 * state, so prepare() must come first.
 */
package de.synetra.propwash.guide.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.guide.scene.ActorState;
import de.synetra.propwash.guide.scene.ScenePos;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A deliberately bare avatar: no name tag, no cape, no shadow. */
final class ScenePilotVisual {
    /**
     * Standing player dimensions, used as the avatar's bounding box and eye height.
     */
    private static final float WIDTH = 0.6f;
    private static final float HEIGHT = 1.8f;
    private static final float EYE_HEIGHT = 1.62f;

    private final AvatarRenderState state = new AvatarRenderState();
    private final CameraRenderState camera = new CameraRenderState();

    void prepare(ActorState actor, float animationTicks) {
        Minecraft client = Minecraft.getInstance();
        ItemModelResolver models = client.getItemModelResolver();
        AvatarRenderState s = this.state;
        s.entityType = EntityTypes.PLAYER;
        // Uses the local player's skin when a player exists, otherwise the default skin.
        s.skin = client.player != null ? client.player.getSkin() : DefaultPlayerSkin.getDefaultSkin();
        s.id = Integer.MIN_VALUE;
        s.ageInTicks = animationTicks;
        // The body turns with the actor's yaw; a head yaw of 0 keeps the head aligned with the
        // body, and the pitch comes from headPitch.
        s.bodyRot = actor.yaw();
        s.yRot = 0f;
        s.xRot = actor.headPitch();
        // The crouch flag and the pose are set from the same value so they always agree.
        s.isCrouching = actor.crouching();
        s.pose = actor.crouching() ? Pose.CROUCHING : Pose.STANDING;
        s.scale = 1f;
        s.ageScale = 1f;
        s.lightCoords = LightCoordsUtil.FULL_BRIGHT;
        s.outlineColor = 0;
        s.nameTag = null;
        s.shadowPieces.clear();
        s.boundingBoxWidth = WIDTH;
        s.boundingBoxHeight = HEIGHT;
        s.eyeHeight = EYE_HEIGHT;
        s.mainArm = HumanoidArm.RIGHT;
        s.showCape = false;
        ItemStack head = SceneAssets.item(actor.headItem());
        // Head items resolve in the HEAD display context with seed 0; the hand item uses its own
        // context and seed 1.
        models.updateForTopItem(s.headItem, head, ItemDisplayContext.HEAD, client.level, null, 0);
        ItemStack hand = SceneAssets.item(actor.handItem());
        s.rightHandItemStack = hand;
        models.updateForTopItem(s.rightHandItemState, hand,
            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, client.level, null, 1);
        // The arm is raised into the ITEM pose only when the hand stack is non-empty.
        s.rightArmPose = hand.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // The left hand is always empty; its item state is cleared because this state object is
        // reused.
        s.leftHandItemStack = ItemStack.EMPTY;
        s.leftHandItemState.clear();
        s.leftArmPose = HumanoidModel.ArmPose.EMPTY;
    }

    void submit(ActorState actor, PoseStack pose, SubmitNodeCollector collector) {
        ScenePos p = actor.position();
        float presence = actor.presence();
        // Same placement as the gate: translate to the actor, scale uniformly by presence, then
        // dispatch with zero offsets.
        pose.translate(p.x(), p.y(), p.z());
        pose.scale(presence, presence, presence);
        Minecraft.getInstance().getEntityRenderDispatcher().submit(
            this.state, this.camera, 0d, 0d, 0d, pose, collector);
    }
}
