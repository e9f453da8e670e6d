package de.synetra.propwash.drone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.content.ContentIds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// Remote held in both hands on the player model: arm pose and the remote placed between the
/// hands.
public final class RemoteHoldPose {
    /// Arm pitch of the hold.
    public static final float PITCH = (float) Math.toRadians(-40.0);

    /// Arm yaw, applied per hand in opposite directions.
    public static final float YAW = (float) Math.toRadians(23.0);

    /// Tilt of the remote in the hands, in degrees.
    public static final float TILT = 55.0f;

    public static final float SCALE = 0.6f;

    /// Height of the hand mount along the arm, in model pixels.
    public static final float HAND_Y = 9.5f;

    public static final float GRIP_Y = 3.5f;
    public static final float GRIP_Z = 8.5f;

    /// Extra arm pitch while crouching.
    public static final float CROUCH_PITCH = 0.4f;

    private static final float BREATH = 0.025f;
    private static final float BREATH_RATE = 0.067f;
    private static final float HAND_X = 1.0f;

    private static int frames;

    private RemoteHoldPose() {}

    /// The arm holding the remote, or null when no remote is held or the pose does not allow
    /// the hold.
    public static @Nullable HumanoidArm holdingArm(HumanoidRenderState state) {
        // Only avatar states qualify, and spectators and non-upright poses never hold.
        if (!(state instanceof AvatarRenderState avatar) || avatar.isSpectator || !upright(state)) {
            return null;
        }

        HumanoidArm main = avatar.mainArm;
        if (ContentIds.isRemote(state.getUseItemStackForArm(main))) {
            return main;
        }
        // The off hand only counts while the main hand is empty.
        HumanoidArm off = main.getOpposite();
        if (ContentIds.isRemote(state.getUseItemStackForArm(off)) && state.getUseItemStackForArm(main).isEmpty()) {
            return off;
        }

        return null;
    }

    public static boolean hidesItemIn(HumanoidRenderState state, HumanoidArm arm) {
        HumanoidArm holding = holdingArm(state);
        // True for the arm opposite the holding one when it carries an item, for example a shield
        // in the off hand while the main hand holds the remote.
        return holding != null && holding != arm && !state.getUseItemStackForArm(arm).isEmpty();
    }

    /// Raises both arms into the hold, with a slight breathing sway.
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
        if (holdingArm(state) == null) {
            return;
        }

        // Angles in radians. Breathing sways by ±0.025 with a period of 2π/0.067, about 94 ticks.
        float pitch = PITCH + (state.isCrouching ? CROUCH_PITCH : 0.0f)
                + Mth.sin(state.ageInTicks * BREATH_RATE) * BREATH;
        // Both arms add the body's yaw, so the hold turns with the torso.
        float twist = model.body.yRot;
        pose(model.rightArm, pitch, -YAW + twist);
        pose(model.leftArm, pitch, YAW + twist);
    }

    public static void extract(LivingEntity entity, AvatarRenderState state) {
        ItemStackRenderState resolver = ((RemoteHoldAccess) state).propwash$remoteHold();
        // Cleared on every extract, so a reused state never keeps the previous entity's remote.
        resolver.clear();
        HumanoidArm arm = holdingArm(state);
        if (arm == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getItemModelResolver().updateForLiving(
                resolver, entity.getItemHeldByArm(arm), ItemDisplayContext.NONE, entity);
    }

    /// The remote between the hands, in the model's space.
    public static void submit(
            HumanoidModel<?> model,
            AvatarRenderState state,
            HumanoidArm arm,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int lightCoords) {
        ItemStackRenderState resolver = ((RemoteHoldAccess) state).propwash$remoteHold();
        // With no extracted remote, the item is resolved from the arm's stack against the level,
        // without an entity.
        if (resolver.isEmpty()) {
            // Nothing was extracted; resolve the item from the arm's stack instead.
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getItemModelResolver().updateForTopItem(
                    resolver, state.getUseItemStackForArm(arm), ItemDisplayContext.NONE, minecraft.level, null, 0);
        }

        poseStack.pushPose();
        // The root transform goes first because hand() measures mounts in the arm parts' own
        // space, under the root.
        model.root().translateAndRotate(poseStack);
        transform(model, poseStack);
        resolver.submit(poseStack, submitNodeCollector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
        frames++;
    }

    /// Moves to the midpoint of both hand mounts, turns with the averaged arm rotation and
    /// applies the remote's tilt, scale and grip offset.
    public static void transform(HumanoidModel<?> model, PoseStack poseStack) {
        // Mounts sit one model pixel to either side of the arm centre, mirrored between the arms.
        Vector3f right = hand(model.rightArm, -HAND_X);
        Vector3f left = hand(model.leftArm, HAND_X);
        poseStack.translate(
                (right.x + left.x) * 0.5f, (right.y + left.y) * 0.5f, (right.z + left.z) * 0.5f);
        poseStack.rotate(Axis.YP, (model.rightArm.yRot + model.leftArm.yRot) * 0.5f);
        // Subtracting PITCH keeps the base hold level. Only crouch and breathing pitch tilt the
        // remote on top of TILT.
        poseStack.rotate(Axis.XP, (model.rightArm.xRot + model.leftArm.xRot) * 0.5f - PITCH);

        poseStack.rotateDegrees(Axis.ZP, 180.0f);
        poseStack.rotateDegrees(Axis.XP, -TILT);

        poseStack.scale(SCALE, SCALE, SCALE);
        poseStack.translate(0.0f, 0.28125f, -0.03125f);
    }

    /// A hand mount through the arm part's own animated transform.
    public static Vector3f hand(ModelPart arm, float x) {
        PoseStack local = new PoseStack();
        arm.translateAndRotate(local);
        // Model pixels to blocks: HAND_Y 9.5 becomes 0.59375 along the arm.
        return local.last().pose().transformPosition(x / 16.0f, HAND_Y / 16.0f, 0.0f, new Vector3f());
    }

    /// Number of held remote submits so far.
    public static int frames() {
        return frames;
    }

    private static boolean upright(HumanoidRenderState state) {
        // A swimAmount above zero also catches the transition into and out of swimming.
        return !state.isFallFlying // elytra
                && !state.isVisuallySwimming
                && !(state.swimAmount > 0.0f)
                && !state.isUsingItem // bow, spyglass, blocking
                && !state.isAutoSpinAttack // riptide
                && !state.hasPose(Pose.SLEEPING);
    }

    private static void pose(ModelPart arm, float pitch, float yaw) {
        arm.xRot = pitch;
        arm.yRot = yaw;
        // Roll is cleared so none set earlier on the part carries into the hold.
        arm.zRot = 0.0f;
    }
}
