package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.client.render.AfterWaterRenderTypes;
import de.synetra.propwash.drone.client.render.DroneGhost;
import de.synetra.propwash.race.GhostLook;
import de.synetra.propwash.race.GhostTrack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders race ghosts from their poses: optionally the record ghost and the
 * shown personal ghost. Each ghost is drawn through the shared drone ghost
 * renderer; when that cannot draw it, a coloured-box model is used instead.
 */
final class GhostRenderer {

    /** Box model body and prop colours (ARGB). */
    static final int PERSONAL_BODY = 0x8A55C8FF, PERSONAL_PROP = 0x4DBFE9FF;
    static final int RECORD_BODY = 0x8AFFC23D, RECORD_PROP = 0x4DFFE08A;
    /** Drone model tints (ARGB). */
    static final int PERSONAL_MODEL = 0x9CB4E6FF, RECORD_MODEL = 0x9CFFE39A;
    /** Colours (ARGB) for an assisted personal ghost. */
    static final int ASSISTED_BODY = 0x8AC58CFF, ASSISTED_PROP = 0x4DD9B8FF;
    static final int ASSISTED_MODEL = 0x9CD2A8FF;

    private static final float ARM_REACH = 0.3f;
    private static final double HALF_HEIGHT = 0.075;

    /** Cached fallback looks; a new track beyond this many clears the cache. */
    private static final int MAX_FALLBACKS = 4;

    /** Fallback looks built from the current drone, keyed by the exact recording. */
    private static final Map<GhostTrack, GhostLook> FALLBACKS = new IdentityHashMap<>();

    // Single allocation set reused for the current frame's pose.
    private static final double[] POSITION = new double[3];
    /**
     * Shared by both ghosts. pose() fills POSITION and ROTATION and draw reads them, so each ghost
     * must be posed and drawn before the next pose() call overwrites them.
     */
    private static final Quaternionf ROTATION = new Quaternionf();

    private GhostRenderer() {
    }

    /** Copies a track's pose into the buffers; false without a track or pose. */
    static boolean pose(@Nullable GhostTrack track, long lapElapsedNanos, double[] position, Quaternionf rotation) {
        // A null track short-circuits to false, so callers never have to null-check the record or
        // personal track.
        return track != null && track.pose(lapElapsedNanos, position, rotation);
    }

    static void submit(SubmitNodeCollector collector, PoseStack poseStack, LevelRenderState levelState) {
        ClientRaceTracker race = ClientRaceTracker.INSTANCE;
        RaceConfig config = RaceConfig.CONFIG.get();
        // Ghosts are drawn only during a race, and only when the loaded ghosts belong to the
        // course being raced.
        if (!race.tracker().racing() || race.ghosts().courseId() != race.courseId()) {
            return;
        }
        long elapsed = race.tracker().lapElapsedNanos(race.now());
        Vec3 camera = levelState.cameraRenderState.pos;
        GhostTrack record = race.ghosts().record();
        // Pose then draw at once: the personal ghost's pose() below reuses the same buffers.
        if (config.recordGhost && pose(record, elapsed, POSITION, ROTATION)) {
            draw(collector, poseStack, camera, lookFor(record), RECORD_MODEL, RECORD_BODY, RECORD_PROP);
        }
        GhostTrack personal = race.ghosts().shownPersonal();
        if (config.ghost && pose(personal, elapsed, POSITION, ROTATION)) {
            if (race.ghosts().showsAssisted()) {
                draw(collector, poseStack, camera, lookFor(personal), ASSISTED_MODEL,
                        ASSISTED_BODY, ASSISTED_PROP);
            } else {
                draw(collector, poseStack, camera, lookFor(personal), PERSONAL_MODEL,
                        PERSONAL_BODY, PERSONAL_PROP);
            }
        }
    }

    /**
     * How a ghost is built: the look recorded with the track when there is one,
     * otherwise the current drone's look when it flies the same frame or the
     * frame has no preset, otherwise the preset for the frame.
     */
    static GhostLook lookFor(GhostTrack track) {
        GhostLook stored = track.look();
        if (stored != null) {
            return stored;
        }
        QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        boolean useDrone = drone != null
                && (drone.build().frame().key().equals(track.frame()) || !GhostLook.hasPreset(track.frame()));
        if (useDrone) {
            // The cache is keyed by track identity, so an equal but distinct track gets its own
            // entry. A cached look is rebuilt when the drone's build or paint no longer matches
            // it.
            GhostLook cached = FALLBACKS.get(track);
            if (cached == null || !cached.matches(drone.build(), drone.paint())) {
                cached = GhostLook.of(drone.build(), drone.paint());
                remember(track, cached);
            }
            return cached;
        }
        return GhostLook.preset(track.frame());
    }

    private static void remember(GhostTrack track, GhostLook look) {
        // The whole cache is dropped rather than one entry. With 4 entries, a fifth distinct track
        // clears everything and leaves 1. Re-putting a cached track never clears.
        if (FALLBACKS.size() >= MAX_FALLBACKS && !FALLBACKS.containsKey(track)) {
            FALLBACKS.clear();
        }
        FALLBACKS.put(track, look);
    }

    private static void draw(SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera, GhostLook look,
            int modelTint, int bodyColor, int propColor) {
        poseStack.pushPose();
        poseStack.translate(POSITION[0] - camera.x, POSITION[1] - camera.y, POSITION[2] - camera.z);
        // The model is drawn inside its own push/pop, so when it fails, the box fallback starts
        // from the untouched pose stack.
        boolean drawn = DroneGhost.submit(look.build(), look.paint(), ROTATION, modelTint, poseStack, collector);
        poseStack.popPose();
        if (!drawn) {
            drawBoxes(collector, poseStack, camera, bodyColor, propColor);
        }
    }

    /**
     * The coloured-box drone: the fallback when the drone model could not be drawn.
     */
    private static void drawBoxes(SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera,
            int bodyColor, int propColor) {
        final RenderType shape = AfterWaterRenderTypes.ghost(BoxDraw.WHITE_TEXTURE);
        // Full-bright packed light (block and sky both 15), so ghosts ignore world lighting.
        final int light = LightCoordsUtil.FULL_BRIGHT;
        poseStack.pushPose();
        // The box model is lifted by HALF_HEIGHT before rotating, so it turns about that raised
        // point.
        poseStack.translate(POSITION[0] - camera.x, POSITION[1] + HALF_HEIGHT - camera.y, POSITION[2] - camera.z);
        poseStack.rotate(ROTATION);
        collector.submitCustomGeometry(poseStack, shape, (pose, buffer) -> {
            BoxDraw.centered(pose, buffer, 0, 0, 0, 0.06, 0.035, 0.1, bodyColor, light);
            BoxDraw.centered(pose, buffer, 0, 0.03, -0.12, 0.03, 0.03, 0.02, bodyColor, light);
            for (int i = 0; i < 4; i++) {
                // 0.7071 is about cos 45°, so each motor sits at ±0.212 on x and z, 0.3 from the
                // centre. Bits 0 and 1 of i pick the signs, so all four corners are covered.
                double x = (i & 1) == 0 ? -ARM_REACH * 0.7071 : ARM_REACH * 0.7071;
                double z = (i & 2) == 0 ? -ARM_REACH * 0.7071 : ARM_REACH * 0.7071;
                BoxDraw.centered(pose, buffer, x, 0.02, z, 0.035, 0.03, 0.035, bodyColor, light);
                BoxDraw.centered(pose, buffer, x, 0.055, z, 0.13, 0.004, 0.13, propColor, light);
            }
        });
        // Rotating 45° lines the two crossed arm bars up with the diagonal motor positions.
        poseStack.rotateDegrees(Axis.YP, 45);
        collector.submitCustomGeometry(poseStack, shape, (pose, buffer) -> {
            BoxDraw.centered(pose, buffer, 0, 0, 0, ARM_REACH, 0.012, 0.02, bodyColor, light);
            BoxDraw.centered(pose, buffer, 0, 0, 0, 0.02, 0.012, ARM_REACH, bodyColor, light);
        });
        poseStack.popPose();
    }
}
