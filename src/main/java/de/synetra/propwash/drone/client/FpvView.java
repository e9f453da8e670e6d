package de.synetra.propwash.drone.client;

import de.synetra.propwash.accessory.client.AddonCamera;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.video.client.SpectateSession;
import de.synetra.propwash.video.client.VideoState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// The FPV camera as queries: the flown drone's camera pose, or the spectated drone's when
/// watching someone else's, plus the pilot-body tests and screen-effect clears that go with it.
public final class FpvView {

    /**
     * Shared scratch vectors. cameraPose and spectatePose overwrite them on every call, so callers
     * must stay on one thread.
     */
    private static final Vector3d SAMPLE_POS = new Vector3d();
    private static final Quaternionf SAMPLE_ROT = new Quaternionf();
    private static final Vector3f LENS = new Vector3f();
    // The displayed body pose: CoM position and body rotation of the last camera pose.
    private static final Vector3d ANCHOR = new Vector3d();
    private static final Quaternionf BODY = new Quaternionf();
    /// Whether the last camera pose published a body pose.
    private static boolean bodyKnown;

    /// The body the operator is flying, or null.
    private static volatile @Nullable Object pilotBody;

    /// Within this distance of the body's center the camera hides the body.
    public static final double BODY_HIDE_DISTANCE = 2.0;

    private FpvView() {
    }

    public static boolean active() {
        return PilotSession.INSTANCE.isFpv() || spectating();
    }

    /// Watching another pilot's drone: no own piloting session, but a spectated drone.
    public static boolean spectating() {
        return !PilotSession.INSTANCE.isActive() && SpectateSession.INSTANCE.drone() != null;
    }

    public static boolean hidesBody(Entity entity, double camX, double camY, double camZ) {
        if (!active() || !isPilotBody(entity)) return false;
        var center = entity.getBoundingBox().getCenter();
        // The comparison is squared, so 2 blocks becomes 4. The box test also hides large bodies
        // when the camera is inside them but far from the centre.
        return center.distanceToSqr(camX, camY, camZ) < BODY_HIDE_DISTANCE * BODY_HIDE_DISTANCE
                || entity.getBoundingBox().contains(camX, camY, camZ);
    }

    /// Whether `entity` is the body this operator is flying, nothing more.
    public static boolean isPilotBody(Object entity) {
        var body = pilotBody;
        // Identity comparison: only the very same object matches.
        return body != null && body == entity;
    }

    /// Clears the overlays and screen distortions the pilot body's state would put on the FPV
    /// view.
    public static void clearPilotScreenEffects(PlayerRenderState state) {
        state.blockOverlay = null;
        state.waterOverlay = null;
        state.isEyeInWater = false;
        state.isOnFire = false;
        state.isUnderWater = false;
        state.portalEffectIntensity = 0f;
        state.nauseaEffectIntensity = 0f;
        state.spinningEffectAngle = 0f;
        state.itemActivation = null;
    }

    /// Clears night vision and darkness from the lightmap and sets brightness from the gamma
    /// option.
    public static void clearPilotLightEffects(LightmapRenderState state) {
        state.nightVisionEffectIntensity = 0f;
        state.darknessEffectScale = 0f;
        // Brightness is taken straight from the gamma option.
        state.brightness = (float) Minecraft.getInstance().options.gamma().get().doubleValue();
    }

    static void setPilotBody(@Nullable Object body) {
        pilotBody = body;
    }

    /// Sets the body reference while no piloting session is active; an active session owns it.
    public static void holdBody(@Nullable Object body) {
        // While a session is active only setPilotBody changes the body.
        if (!PilotSession.INSTANCE.isActive()) pilotBody = body;
    }

    /**
     * Returns the live vector. The next camera pose changes it.
     */
    public static Vector3dc anchor() {
        return ANCHOR;
    }

    /// The displayed body pose, if one is known and the FPV view is active.
    public static boolean displayedBody(Vector3d outCom, Quaternionf outRotation) {
        if (bodyKnown && active()) {
            outCom.set(ANCHOR);
            outRotation.set(BODY);
            return true;
        }
        return false;
    }

    /// The FPV camera pose: the flown drone's when piloting in FPV, the spectated drone's
    /// otherwise. Publishes the displayed body pose along the way. Returns false when there is
    /// no camera to place.
    public static boolean cameraPose(Vector3d outPosition, Quaternionf outRotation) {
        var session = PilotSession.INSTANCE;
        if (!session.isFpv()) {
            // bodyKnown follows the spectator result, so displayedBody reports nothing when no
            // drone is being watched.
            return bodyKnown = spectatePose(outPosition, outRotation);
        }
        // The displayed frame if one is available, else the session's own pose.
        if (!VideoState.INSTANCE.sampleDisplayed(session.physicsFrameNanos(), SAMPLE_POS, SAMPLE_ROT)) {
            // Falls back to the session's current CoM and orientation.
            session.comPosition(SAMPLE_POS);
            session.bodyOrientation(SAMPLE_ROT);
        }
        ANCHOR.set(SAMPLE_POS);
        BODY.set(SAMPLE_ROT);
        bodyKnown = true;
        // Lens offset in body axes, rotated into the world.
        LENS.set((float) session.lensRightOffset(), (float) session.lensUpOffset(),
                (float) -session.lensForwardOffset());
        SAMPLE_ROT.transform(LENS);
        outPosition.set(SAMPLE_POS.x + LENS.x, SAMPLE_POS.y + LENS.y, SAMPLE_POS.z + LENS.z);
        // Uptilt is applied after the body rotation, so it tilts about the body's own X axis.
        outRotation.set(SAMPLE_ROT).rotateX((float) Math.toRadians(session.cameraUptiltDeg()));
        var flown = session.drone();
        // The own FPV lens shakes only when no addon camera took the rotation. The spectator path
        // never calls the shake.
        if (flown == null || !AddonCamera.apply(flown, SAMPLE_ROT,
                session.cameraUptiltDeg(), outRotation, false)) {
            // No addon camera took over: the body-mounted lens shakes.
            FpvShake.INSTANCE.apply(VideoState.INSTANCE.lastSampleNanos(), outRotation);
        }
        return true;
    }

    /// The spectator camera: the displayed frame when one is available, the entity's
    /// replicated position and orientation otherwise.
    private static boolean spectatePose(Vector3d outPosition, Quaternionf outRotation) {
        // Spectating requires that no own piloting session is active.
        if (!spectating()) return false;
        var spectate = SpectateSession.INSTANCE;
        var drone = spectate.drone();
        if (drone == null) return false;
        if (!VideoState.INSTANCE.sampleDisplayed(spectate.frameNanos(), SAMPLE_POS, SAMPLE_ROT)) {
            // The replicated entity position is raised by the CoM offset so both branches give a
            // CoM.
            SAMPLE_POS.set(drone.getX(), drone.getY() + spectate.comOffset(drone), drone.getZ());
            SAMPLE_ROT.set(drone.orientation());
        }
        ANCHOR.set(SAMPLE_POS);
        BODY.set(SAMPLE_ROT);
        LENS.set((float) spectate.lensRightOffset(drone), (float) spectate.lensUpOffset(drone),
                (float) -spectate.lensForwardOffset(drone));
        SAMPLE_ROT.transform(LENS);
        outPosition.set(SAMPLE_POS.x + LENS.x, SAMPLE_POS.y + LENS.y, SAMPLE_POS.z + LENS.z);
        outRotation.set(SAMPLE_ROT).rotateX(
                (float) Math.toRadians(spectate.cameraUptiltDeg(drone)));
        // The result is ignored here; either way the pose is placed.
        AddonCamera.apply(drone, SAMPLE_ROT, spectate.cameraUptiltDeg(drone), outRotation, true);
        return true;
    }
}
