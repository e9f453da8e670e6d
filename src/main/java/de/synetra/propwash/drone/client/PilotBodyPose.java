package de.synetra.propwash.drone.client;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/// Pins the piloted body's render state each frame: no name tag, no score text, no crouch.
/// Records what it saw for inspection.
public final class PilotBodyPose {

    /**
     * Inspection counters. They are never reset.
     */
    private static long posedFrames;
    private static boolean lastHeadItemVisible;
    private static boolean lastNameHidden;
    // Pose readings of the last posed frame.
    private static float lastHeadYaw;
    private static float lastHeadPitch;
    private static float lastBodyRot;

    private PilotBodyPose() {
    }

    public static void apply(AvatarRenderState state) {
        // All three are pinned on every call, whatever the state held before.
        state.nameTag = null;
        state.scoreText = null;
        state.isCrouching = false;

        posedFrames++;
        lastHeadItemVisible = !state.headItem.isEmpty();
        lastNameHidden = state.nameTag == null;
        // Read after the pins, so the recorded values match what is rendered.
        lastHeadYaw = state.yRot;
        lastHeadPitch = state.xRot;
        lastBodyRot = state.bodyRot;
    }

    public static long posedFrames() { return posedFrames; }

    public static boolean lastHeadItemVisible() { return lastHeadItemVisible; }

    public static boolean lastNameHidden() { return lastNameHidden; }

    public static float lastHeadYaw() { return lastHeadYaw; }

    public static float lastHeadPitch() { return lastHeadPitch; }

    public static float lastBodyRot() { return lastBodyRot; }
}
