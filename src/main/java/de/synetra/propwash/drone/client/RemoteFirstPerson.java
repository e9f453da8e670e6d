package de.synetra.propwash.drone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.content.ContentIds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Geometry of the remote drawn in hand in first-person, looking ahead and looking down.
public final class RemoteFirstPerson {
    /// Remote scale, depth in front of the eye, and the height and tilt for looking ahead and
    /// looking down.
    public static final float SCALE = 0.58f;
    public static final float DEPTH = 0.57f;
    public static final float AHEAD_Y = -0.36f;
    public static final float DOWN_Y = -0.35f;
    public static final float AHEAD_TILT = -50.0f;
    public static final float DOWN_TILT = -36.0f;

    /// Pitch past which looking down counts as holding the device in the hands.
    public static final float LOOK_DOWN_FULL = 45.0f;

    /// Hand placement on the remote, mirrored between right and left.
    public static final float HAND_X = 0.05f;
    public static final float HAND_Y = 0.48f;
    public static final float HAND_Z = 0.08f;
    public static final float HAND_ROLL = 14.0f;
    public static final float HAND_PITCH = -10.0f;
    public static final float HAND_SCALE = 0.7f;
    public static final float FOREARM_PITCH = 55.0f;
    public static final float HOLD_SCALE = 0.5f;
    /// Offset of the remote's grip from the hand mount.
    private static final float GRIP_Y = 0.390625f;
    private static final float GRIP_Z = -0.03125f;

    /**
     * Fixed at class load from the hand constants, which are final, so the pivot always matches
     * the transform hand() applies.
     */
    private static final Vector3f RIGHT_FIST = fist(true);
    private static final Vector3f LEFT_FIST = fist(false);

    private static final ItemStackRenderState RENDER = new ItemStackRenderState();
    private static int frames;

    private RemoteFirstPerson() {}

    /// The remote to draw in first-person, empty while vanilla handles the hands.
    public static ItemStack held(FirstPersonHandsAndItemsRenderState state, AvatarRenderState avatar) {
        // While scoping or using an item, vanilla draws the hands.
        if (state.isScoping || avatar.isUsingItem) {
            return ItemStack.EMPTY;
        }
        if (ContentIds.isRemote(state.mainHandItem)) {
            return state.mainHandItem;
        }
        // The off-hand remote counts only while the main hand is empty.
        if (state.mainHandItem.isEmpty() && ContentIds.isRemote(state.offHandItem)) {
            return state.offHandItem;
        }

        return ItemStack.EMPTY;
    }

    /// Position of the fist in hand space, used as the pivot for the forearm pitch.
    private static Vector3f fist(boolean right) {
        float sign = right ? 1.0f : -1.0f;
        // The result is a point in the space before hand() applies its translate, roll, pitch and
        // scale. That is the space where the forearm pitch turns about it.
        return new Matrix4f()
                .translate(-sign * HAND_X, HAND_Y, HAND_Z)
                .rotateZ(sign * HAND_ROLL * Mth.DEG_TO_RAD)
                .rotateX(HAND_PITCH * Mth.DEG_TO_RAD)
                .scale(HAND_SCALE)
                .rotateY((float) Math.PI / 2.0f)
                .rotateY(92.0f * Mth.DEG_TO_RAD)
                .rotateX((float) Math.PI / 4.0f)
                .rotateZ(sign * -41.0f * Mth.DEG_TO_RAD)
                .translate(sign * 0.3f, -1.1f, 0.45f)
                .translate(sign * -5.0f / 16.0f, 0.125f, 0.0f)
                .rotateZ(sign * 0.1f)
                .transformPosition(new Vector3f(-sign / 16.0f, 0.625f, 0.0f));
    }

    /// Gaze weight between the straight-ahead and tilted-down poses. Smoothstep, so the pose
    /// settles in rather than sliding on a linear ramp.
    public static float lookDown(float xRot) {
        // Example: xRot 22.5 gives t 0.5 and weight 0.5. Looking up clamps to 0, and 45 degrees or
        // more gives 1.
        float t = Mth.clamp(xRot / LOOK_DOWN_FULL, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /// Lifts the modelled arm to the camera, before the hand transforms build on it.
    public static void base(PoseStack poseStack, float xRot, float inverseArmHeight, float attack) {
        // Swing offsets, with attack 0 giving none. At attack 0.5, ySwing is -0.2 and zSwing is
        // about -0.32.
        float sqrtAttack = Mth.sqrt(attack);
        float ySwing = -0.2f * Mth.sin(attack * (float) Math.PI);
        float zSwing = -0.4f * Mth.sin(sqrtAttack * (float) Math.PI);
        poseStack.translate(0.0f, -ySwing / 2.0f, zSwing);
        float t = lookDown(xRot);
        // Each unit of inverseArmHeight lowers the pose by a further 1.2.
        poseStack.translate(0.0f, Mth.lerp(t, AHEAD_Y, DOWN_Y) + inverseArmHeight * -1.2f, -DEPTH);
        poseStack.rotateDegrees(Axis.XP, Mth.lerp(t, AHEAD_TILT, DOWN_TILT));

        // The scale comes last, so the translations above stay in unscaled units.
        poseStack.scale(HOLD_SCALE, HOLD_SCALE, HOLD_SCALE);
    }

    /// Places one hand on the remote, mirrored for the left hand.
    public static void hand(PoseStack poseStack, boolean right) {
        float sign = right ? 1.0f : -1.0f;
        Vector3f fist = right ? RIGHT_FIST : LEFT_FIST;

        // Pitch the forearm about the fist, so the fist stays where it is.
        poseStack.translate(fist.x, fist.y, fist.z);
        poseStack.rotateDegrees(Axis.XP, FOREARM_PITCH);
        poseStack.translate(-fist.x, -fist.y, -fist.z);

        poseStack.translate(-sign * HAND_X, HAND_Y, HAND_Z);
        poseStack.rotateDegrees(Axis.ZP, sign * HAND_ROLL);
        poseStack.rotateDegrees(Axis.XP, HAND_PITCH);
        poseStack.scale(HAND_SCALE, HAND_SCALE, HAND_SCALE);
    }

    /// The held remote, grip dropped into the hands and centred on the hand mount.
    public static void submitRemote(
            PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, float attack, int lightCoords) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // RENDER is shared and refilled right before each submit, so it holds only the current
        // remote.
        minecraft.getItemModelResolver().updateForLiving(RENDER, stack, ItemDisplayContext.NONE, minecraft.player);

        // The swing tilt peaks at 20 degrees where sqrt(attack) is 0.5, that is attack 0.25.
        poseStack.rotateDegrees(Axis.XP, Mth.sin(Mth.sqrt(attack) * (float) Math.PI) * 20.0f);
        poseStack.scale(SCALE, SCALE, SCALE);
        // Applied after the scale, so the grip offset is in remote units.
        poseStack.translate(0.0f, GRIP_Y, GRIP_Z);
        RENDER.submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        frames++;
    }

    /// Number of first-person remote submits so far.
    public static int frames() {
        return frames;
    }
}
