package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PaintChannel;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.video.client.SpectateSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Propeller, hub and prop guards in the own drone's first-person view.
 *
 * <p>Props and guards are re-projected relative to the lens: the camera tilt is applied, the body is
 * moved so the lens sits at the origin, and every vertex is pushed by the near scale.
 */
public final class FpvProps {
    private static final int MAX_CACHED = 16;
    private static final Map<Key, FpvPropGeometry> GEOMETRY = new HashMap<>();
    private static final Map<DroneBuild, Vector3fc> LENSES = new HashMap<>();
    private static final Map<BlurKey, Shape> BLURS = new HashMap<>();
    private static final int BLUR_SEGMENTS = 64;
    /** Depth in front of the lens below which quads are clipped. */
    static final float CLIP_DEPTH_MM = 0.25f;
    /** {@code x, y, z, depth, a, r, g, b, u, v}. */
    static final int VERTEX_FLOATS = 10;
    private static final float BLUR_SHADE = 0.85f;
    private static final float BLUR_MID = 0.60f;
    private static final float BLUR_EDGE = 0.85f;
    private static final int BLUR_HUB_ALPHA = 88;
    private static final int BLUR_MID_ALPHA = 76;
    private static final int BLUR_EDGE_ALPHA = 64;
    private static final int BLUR_RIM_ALPHA = 28;
    private static volatile int maskRgb = -1;
    /** Guard color for the mask pass, or -1 when the guards keep their own texture. */
    private static volatile int guardMaskRgb = -1;
    /** Drops the geometry cache when the assembly behind it changes. */
    private static int generation = Integer.MIN_VALUE;
    private static boolean warned;
    static int framesDrawn;
    static int propsDrawn;
    static int blursDrawn;
    static int guardFrames;
    static int guardQuadsSubmitted;
    static int shadowPassCalls;

    private FpvProps() {}

    /** True when either the props or the ducts are re-projected into the own FPV. */
    public static boolean enabled() {
        DroneRenderConfig config = DroneRenderConfig.get();
        return config.fpvProps || config.fpvDucts;
    }

    /** The propellers are drawn into the own FPV, independent of the ducts. */
    public static boolean propsEnabled() {
        return DroneRenderConfig.get().fpvProps;
    }

    /** The ducts are drawn into the own FPV, independent of the props. */
    public static boolean ductsEnabled() {
        return DroneRenderConfig.get().fpvDucts;
    }

    /**
     * Whether the entity is the own FPV drone whose props and guards are re-projected into the view.
     */
    public static boolean extractsCameraDrone(Entity entity) {
        return entity instanceof QuadcopterEntity drone
            && enabled()
            && QuadcopterRenderer.isOwnFpvDrone(drone);
    }

    /**
     * Camera uptilt to re-project with, or {@link Float#NaN} when the props are not to be drawn.
     *
     * <p>Follows {@link PilotSession} while piloting in FPV and {@link SpectateSession} while spectating.
     */
    public static float cameraTilt(QuadcopterEntity drone) {
        if (PilotSession.INSTANCE.isFpv() && PilotSession.INSTANCE.drone() == drone) {
            return PilotSession.INSTANCE.cameraUptiltDeg();
        }
        if (FpvView.spectating() && SpectateSession.INSTANCE.drone() == drone) {
            return SpectateSession.INSTANCE.cameraUptiltDeg(drone);
        }
        return Float.NaN;
    }

    /**
     * Geometry for a build at the given camera tilt, or {@code null} when the tilt is not finite.
     *
     * <p>Cached per tenth of a degree.
     */
    public static synchronized @Nullable FpvPropGeometry geometry(DroneBuild build, float tiltDegrees) {
        // cameraTilt returns NaN for drones whose props are not drawn; no geometry is built for
        // them.
        if (!Float.isFinite(tiltDegrees)) {
            return null;
        }
        DroneRenderResources res = DroneVisuals.resources();
        // A new resource generation clears both caches. Starting from Integer.MIN_VALUE makes the
        // first call adopt the current generation.
        if (res.generation() != generation) {
            generation = res.generation();
            GEOMETRY.clear();
            LENSES.clear();
        }
        // Tilt is keyed in tenths of a degree: 27.34° becomes 273, and the geometry is built for
        // 27.3°. The ducts flag is part of the key because geometry with and without guards
        // differs.
        Key key = new Key(build, Math.round(tiltDegrees * 10f), ductsEnabled());
        FpvPropGeometry geometry = GEOMETRY.get(key);
        if (geometry == null) {
            geometry = compute(build, res, key.tenthDegrees() / 10f, key.ducts());
            // At 16 entries the whole cache is dropped rather than one entry evicted, which keeps
            // it bounded.
            if (GEOMETRY.size() >= MAX_CACHED) {
                GEOMETRY.clear();
            }
            GEOMETRY.put(key, geometry);
        }
        return geometry;
    }

    /** Builds the geometry for a tilt, ducts included. */
    static FpvPropGeometry compute(DroneBuild build, DroneRenderResources res, float tiltDegrees) {
        return compute(build, res, tiltDegrees, true);
    }

    static FpvPropGeometry compute(DroneBuild build, DroneRenderResources res, float tiltDegrees, boolean ducts) {
        DroneAssembly assembly = res.assembly(build);
        Vector3fc[] hubs = new Vector3fc[4];
        for (int slot = 0; slot < 4; slot++) {
            hubs[slot] = assembly.prop(slot).position();
        }
        FpvGuardMesh guards = ducts
            ? FpvGuards.mesh(assembly.frame(), build.frame())
            : FpvGuardMesh.EMPTY;
        return new FpvPropGeometry(
            hubs,
            build.prop().diameterMm * 0.5f,
            lens(build),
            tiltDegrees,
            guards.points()
        );
    }

    /** Lens position of a build, cached alongside the geometry. */
    public static synchronized Vector3fc lens(DroneBuild build) {
        // compute calls this while geometry already holds the class lock. The lock is reentrant,
        // so this does not block.
        Vector3fc cached = LENSES.get(build);
        if (cached == null) {
            cached = lensOf(build);
            if (LENSES.size() >= MAX_CACHED) {
                LENSES.clear();
            }
            LENSES.put(build, cached);
        }
        return cached;
    }

    static Vector3fc lensOf(DroneBuild build) {
        return FpvPropGeometry.lens(build);
    }

    /**
     * Fills the FPV fields of the render state with the camera tilt for this drone; returns whether
     * geometry is available.
     */
    public static boolean prepare(DroneRenderState state, QuadcopterEntity drone) {
        return prepare(state, enabled() ? cameraTilt(drone) : Float.NaN);
    }

    /** As {@link #prepare(DroneRenderState, QuadcopterEntity)} but with an explicit tilt. */
    static boolean prepare(DroneRenderState state, float tiltDegrees) {
        // Reset first, so a disabled config or a failure never leaves the previous frame's
        // geometry or guards in the state.
        state.fpvGeometry = null;
        state.fpvGuards = FpvGuardMesh.EMPTY;
        if (!enabled()) {
            return false;
        }
        try {
            state.fpvGeometry = geometry(state.build, tiltDegrees);
            // Guards are only built when there is geometry and the ducts are switched on.
            if (state.fpvGeometry != null && ductsEnabled()) {
                state.fpvGuards = FpvGuards.mesh(state.frame, state.build.frame());
            }
        } catch (RuntimeException e) {
            // The failure is logged once and the state is left without geometry, so draw skips it.
            warn(e);
            state.fpvGeometry = null;
            state.fpvGuards = FpvGuardMesh.EMPTY;
        }
        return state.fpvGeometry != null;
    }

    /**
     * Submits the props and guards from the drone's position, moved to the camera and turned into its
     * orientation.
     */
    public static void submit(DroneRenderState state, PoseStack ps, SubmitNodeCollector collector, CameraRenderState camera) {
        draw(state, ps, collector, camera, true);
    }

    /**
     * Submits the props and guards with the pose stack already at the camera position.
     */
    public static void submitAtCamera(DroneRenderState state, PoseStack ps, SubmitNodeCollector collector, CameraRenderState camera) {
        draw(state, ps, collector, camera, false);
    }

    private static void draw(DroneRenderState state, PoseStack ps, SubmitNodeCollector collector, CameraRenderState camera, boolean fromDrone) {
        // Nothing is drawn into the Iris shadow pass.
        if (IrisCompat.renderingShadowPass()) {
            shadowPassCalls++;
            return;
        }
        FpvPropGeometry geometry = state.fpvGeometry;
        if (geometry == null || camera == null) {
            return;
        }
        try {
            Matrix4f projection = camera.projectionMatrix;
            // For a perspective matrix, m00 and m11 are 1 / tan of the half field of view. A
            // near-zero or negative entry falls back to the value for 170°, so nothing divides by
            // almost zero.
            float tanX = projection.m00() > 1.0e-4f ? 1f / projection.m00() : FpvPropGeometry.tanHalfFromDegrees(170f);
            float tanY = projection.m11() > 1.0e-4f ? 1f / projection.m11() : FpvPropGeometry.tanHalfFromDegrees(170f);
            // 5% slack on the visibility test.
            tanX *= 1.05f;
            tanY *= 1.05f;
            boolean guardMask = guardMaskRgb >= 0;
            boolean props = false;
            // The mask pass draws the props even when they are switched off.
            boolean showProps = maskRgb >= 0 || propsEnabled();
            // One visible prop is enough, so the loop stops at the first. In the guard mask pass
            // no props are drawn at all.
            for (int slot = 0; slot < 4 && !props && !guardMask && showProps; slot++) {
                props = geometry.visible(slot, tanX, tanY);
            }
            // The prop mask pass leaves the guards out.
            FpvGuardMesh guards = maskRgb >= 0 ? FpvGuardMesh.EMPTY : state.fpvGuards;
            boolean showGuards = !guards.isEmpty() && geometry.guardsVisible(tanX, tanY);
            // When neither props nor guards are in view, nothing is pushed and no counter moves.
            if (!props && !showGuards) {
                return;
            }
            ps.pushPose();
            int drawn = 0;
            try {
                // From the drone origin to the camera, then into the camera's orientation.
                if (fromDrone) {
                    ps.translate(
                        (float) (camera.pos.x - state.x),
                        (float) (camera.pos.y - state.y),
                        (float) (camera.pos.z - state.z)
                    );
                }
                ps.rotate(camera.orientation);
                if (showGuards) {
                    submitGuards(state, ps, collector, geometry, guards);
                }
                if (props) {
                    // Discs come before the model transform below. submitDiscs works on its own
                    // pushed pose, so the scale, tilt and lens translation that follow apply only
                    // to the models.
                    drawn += submitDiscs(state, ps, collector, geometry, tanX, tanY);
                    // Props not drawn as discs are drawn as their model, placed relative to the lens.
                    float near = geometry.nearScale();
                    ps.scale(near, near, near);
                    ps.rotateDegrees(Axis.XP, -geometry.tiltDegrees());
                    float unit = 0.128f;
                    ps.scale(unit, unit, unit);
                    Vector3fc lens = geometry.lensMm();
                    // After the 0.128 scale, moving by -lens / 128 puts the lens at the origin, so
                    // each hub translation below is relative to the lens. Example: a lens at z =
                    // 64 mm moves by -0.5 before the scale, 0.064 units after it.
                    ps.translate(-lens.x() * 0.0078125f, -lens.y() * 0.0078125f, -lens.z() * 0.0078125f);
                    for (int part = 0; part < 4; part++) {
                        // Slots drawn as discs above are skipped, so each visible prop is drawn
                        // exactly once, as a disc or as its model.
                        if (drawsDisc(state, part) || !geometry.visible(part, tanX, tanY)) {
                            continue;
                        }
                        DroneRenderState.PartSlot prop = state.props[part];
                        ps.pushPose();
                        try {
                            Vector3fc hub = prop.position;
                            ps.translate(hub.x() * 0.0078125f, hub.y() * 0.0078125f, hub.z() * 0.0078125f);
                            ps.rotate(Axis.YP, state.rotorAngle[part]);
                            DroneVisuals.submitPart(prop, ps, collector, state.lightCoords, 0);
                        } finally {
                            ps.popPose();
                        }
                        drawn++;
                    }
                }
            } finally {
                ps.popPose();
            }
            framesDrawn++;
            propsDrawn += drawn;
        } catch (RuntimeException e) {
            // The failure is logged once and the frame is skipped; the finally above has already
            // restored the pose stack.
            warn(e);
        }
    }

    /**
     * Submits the guard batches, re-projected relative to the lens and clipped at
     * {@link #CLIP_DEPTH_MM}.
     */
    private static void submitGuards(
        DroneRenderState state,
        PoseStack ps,
        SubmitNodeCollector collector,
        FpvPropGeometry geometry,
        FpvGuardMesh guards
    ) {
        ps.pushPose();
        try {
            ps.rotateDegrees(Axis.XP, -geometry.tiltDegrees());
            float unit = 0.128f;
            ps.scale(unit, unit, unit);
            // In the guard mask pass the whole mesh is drawn solid in the mask colour at full light.
            Vector3fc lens = geometry.lensMm();
            float tilt = geometry.tiltDegrees();
            float near = geometry.nearScale();
            // The volatile mask colour is read once, so every batch and its lambda use the same
            // value even if it changes while submitting.
            int key = guardMaskRgb;
            // Full block and sky light, so the mask colour is not darkened by the scene.
            int light = key >= 0 ? LightCoordsUtil.FULL_BRIGHT : state.lightCoords;
            for (FpvGuardMesh.Batch batch : guards.batches()) {
                RenderType type = key >= 0 ? DroneVisuals.solidType() : batch.type();
                collector.submitCustomGeometry(ps, type, (pose, buffer) ->
                    emitGuards(batch, pose, buffer, lens, tilt, near, light, key));
                guardQuadsSubmitted += batch.quads();
            }
            guardFrames++;
        } finally {
            ps.popPose();
        }
    }

    /**
     * Emits the quads of a guard batch relative to the lens, each clipped at the depth plane.
     */
    static void emitGuards(
        FpvGuardMesh.Batch batch,
        PoseStack.Pose pose,
        VertexConsumer buffer,
        Vector3fc lensMm,
        float tiltDegrees,
        float nearScale,
        int light,
        int keyRgb
    ) {
        double tilt = Math.toRadians(tiltDegrees);
        float sin = (float) Math.sin(tilt);
        float cos = (float) Math.cos(tilt);
        float[] xyz = batch.xyz();
        float[] uv = batch.uv();
        float[] normals = batch.normals();
        int[] argb = batch.argb();
        float[][] quad = new float[4][];
        List<float[]> polygon = new ArrayList<>(8);
        Vector3f normal = new Vector3f();
        int quads = batch.quads();
        for (int q = 0; q < quads; q++) {
            for (int k = 0; k < 4; k++) {
                // Batch layout: 12 position floats and 3 normal floats per quad, and one colour
                // plus two UV floats per vertex.
                int p = q * 12 + k * 3;
                int v = q * 4 + k;
                float x = xyz[p] - lensMm.x();
                float y = xyz[p + 1] - lensMm.y();
                float z = xyz[p + 2] - lensMm.z();
                // In the mask pass every vertex gets the mask colour at full alpha and UV 0.5,
                // 0.5.
                int color = keyRgb >= 0 ? 0xFF000000 | keyRgb : argb[v];
                float u = keyRgb >= 0 ? 0.5f : uv[v * 2];
                float w = keyRgb >= 0 ? 0.5f : uv[v * 2 + 1];
                // Depth is the distance along the tilted view direction (0, sin, -cos); at zero
                // tilt it is simply -z. It is taken before the push scaling, so clipping works on
                // the unpushed positions.
                quad[k] = vertex(x, y, z, y * sin - z * cos, color, u, w);
            }
            normal.set(normals[q * 3], normals[q * 3 + 1], normals[q * 3 + 2]);
            emitClipped(quad, polygon, normal, pose, buffer, nearScale, light);
        }
    }

    private static float[] vertex(float x, float y, float z, float depth, int argb, float u, float v) {
        // Colour is kept as four float channels so clipping can interpolate them; the unsigned
        // shift keeps alpha in 0 to 255.
        return new float[] {x, y, z, depth, argb >>> 24, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, u, v};
    }

    /** Clips a convex quad to the depth plane, pushes what remains against the lens and emits it. */
    static void emitClipped(float[][] quad, List<float[]> polygon, Vector3f normal, PoseStack.Pose pose,
            VertexConsumer buffer, float nearScale, int light) {
        clip(quad, polygon);
        if (polygon.size() < 3) {
            return;
        }
        for (float[] vertex : polygon) {
            float scale = FpvPropGeometry.pushScale(vertex[3], nearScale);
            vertex[0] *= scale;
            vertex[1] *= scale;
            vertex[2] *= scale;
        }
        int n = polygon.size();
        // Emits the convex polygon as a fan packed into quads. Each step covers triangles (0, i,
        // i+1) and (0, i+1, i+2); where i + 2 runs past the end, the last vertex is repeated,
        // giving a degenerate quad that draws one triangle. A clipped quad has 3 to 5 corners: 3
        // gives 0,1,2,2; 4 gives 0,1,2,3; 5 gives 0,1,2,3 and 0,3,4,4.
        for (int i = 1; i + 1 < n; i += 2) {
            emitVertex(polygon.get(0), pose, buffer, normal, light);
            emitVertex(polygon.get(i), pose, buffer, normal, light);
            emitVertex(polygon.get(i + 1), pose, buffer, normal, light);
            emitVertex(polygon.get(Math.min(i + 2, n - 1)), pose, buffer, normal, light);
        }
    }

    /** Whether a slot is drawn as a disc: always while masked, otherwise when its prop blurs. */
    private static boolean drawsDisc(DroneRenderState state, int slot) {
        return maskRgb >= 0 || state.propBlur[slot];
    }

    /** Submits the disc of every visible slot that draws one; returns how many were submitted. */
    private static int submitDiscs(
        DroneRenderState state,
        PoseStack ps,
        SubmitNodeCollector collector,
        FpvPropGeometry geometry,
        float tanX,
        float tanY
    ) {
        int drawn = 0;
        ps.pushPose();
        try {
            ps.rotateDegrees(Axis.XP, -geometry.tiltDegrees());
            float unit = 0.128f;
            ps.scale(unit, unit, unit);
            Vector3fc lens = geometry.lensMm();
            float tilt = geometry.tiltDegrees();
            float near = geometry.nearScale();
            for (int slot = 0; slot < 4; slot++) {
                if (!drawsDisc(state, slot) || !geometry.visible(slot, tanX, tanY)) {
                    continue;
                }
                // Read once per slot, so the disc choice, light and blur counter all agree on one
                // value.
                int mask = maskRgb;
                Shape disc = mask >= 0
                    ? mask(state.build.prop(), mask)
                    : blur(state.build.prop(), blurRgb(state, slot));
                int light = mask >= 0 ? LightCoordsUtil.FULL_BRIGHT : state.lightCoords;
                // Copied, so the lambda holds its own hub position independent of the render
                // state.
                Vector3fc hub = new Vector3f(state.props[slot].position);
                collector.submitCustomGeometry(ps, AfterWaterRenderTypes.fpvDisc(), (pose, buffer) ->
                    emitAtLens(disc, pose, buffer, hub, lens, tilt, near, light));
                if (mask < 0) {
                    blursDrawn++;
                }
                drawn++;
            }
        } finally {
            ps.popPose();
        }
        return drawn;
    }

    /**
     * Emits a disc shape placed at its hub, relative to the lens, each quad clipped at the depth plane.
     */
    static void emitAtLens(
        Shape shape,
        PoseStack.Pose pose,
        VertexConsumer buffer,
        Vector3fc hubMm,
        Vector3fc lensMm,
        float tiltDegrees,
        float nearScale,
        int light
    ) {
        double tilt = Math.toRadians(tiltDegrees);
        float sin = (float) Math.sin(tilt);
        float cos = (float) Math.cos(tilt);
        Vector3f p = new Vector3f();
        Vector3f normal = new Vector3f();
        float[][] quad = new float[4][];
        List<float[]> polygon = new ArrayList<>(8);
        // A trailing group of fewer than four vertices is ignored.
        for (int v = 0; v + 3 < shape.vertexCount(); v += 4) {
            for (int k = 0; k < 4; k++) {
                shape.position(v + k, p);
                // Disc positions are multiplied back by 128, the inverse of the factor the discs
                // are built with. This puts them in millimetres like the hub and lens.
                float x = p.x / 0.0078125f + hubMm.x() - lensMm.x();
                float y = p.y / 0.0078125f + hubMm.y() - lensMm.y();
                float z = p.z / 0.0078125f + hubMm.z() - lensMm.z();
                quad[k] = vertex(x, y, z, y * sin - z * cos, shape.color(v + k), 0.5f, 0.5f);
            }
            shape.normal(v, normal);
            emitClipped(quad, polygon, normal, pose, buffer, nearScale, light);
        }
    }

    /**
     * Clips a quad to the {@code depth >= CLIP_DEPTH_MM} half space, interpolating every attribute.
     *
     * <p>Without clipping, parts behind the lens would project through infinity. A convex polygon
     * clipped against one plane stays convex, so the fan in {@link #emitClipped} is exact.
     */
    static void clip(float[][] quad, List<float[]> out) {
        out.clear();
        for (int i = 0; i < quad.length; i++) {
            float[] current = quad[i];
            float[] previous = quad[(i + quad.length - 1) % quad.length];
            boolean currentIn = current[3] >= CLIP_DEPTH_MM;
            boolean previousIn = previous[3] >= CLIP_DEPTH_MM;
            if (currentIn != previousIn) {
                // Only reached when exactly one end is inside, so the two depths differ and the
                // divisor is never zero. t stays within [0, 1], which keeps interpolated colour
                // channels within 0 to 255.
                float t = (CLIP_DEPTH_MM - previous[3]) / (current[3] - previous[3]);
                float[] cut = new float[current.length];
                for (int c = 0; c < cut.length; c++) {
                    cut[c] = previous[c] + t * (current[c] - previous[c]);
                }
                // Set exactly rather than interpolated, so rounding cannot leave the cut vertex
                // just behind the plane.
                cut[3] = CLIP_DEPTH_MM;
                out.add(cut);
            }
            if (currentIn) {
                // Cloned because emitClipped scales the output vertices in place; the input quad
                // stays untouched.
                out.add(current.clone());
            }
        }
    }

    private static void emitVertex(float[] v, PoseStack.Pose pose, VertexConsumer buffer, Vector3f normal, int light) {
        // Rounds the interpolated channels back into one packed ARGB value.
        int argb = (Math.round(v[4]) << 24)
            | (Math.round(v[5]) << 16)
            | (Math.round(v[6]) << 8)
            | Math.round(v[7]);
        // Scaling by 1/128 here and by 0.128 on the pose turns 1 mm into 0.128 / 128 = 0.001
        // units.
        buffer.addVertex(pose, v[0] * 0.0078125f, v[1] * 0.0078125f, v[2] * 0.0078125f)
            .setColor(argb)
            .setUv(v[8], v[9])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, normal.x, normal.y, normal.z);
    }

    /** Painted prop colour, else the model's prop tint group, else the fallback prop colour. */
    static int blurRgb(DroneRenderState state, int slot) {
        OptionalInt painted = state.paint.color(PaintChannel.PROP, slot);
        if (painted.isPresent()) {
            // Alpha is dropped because ring combines its own alpha with the colour.
            return painted.getAsInt() & 0xFFFFFF;
        }
        PropType prop = state.build.prop();
        for (DroneRenderResources.TintGroup group
                : DroneVisuals.resources().paintGroups(PartModel.of(prop))) {
            if (group.channel() == PaintChannel.PROP) {
                return group.base() & 0xFFFFFF;
            }
        }
        return FallbackShapes.propColor(prop) & 0xFFFFFF;
    }

    /**
     * Draw every propeller disc of the own drone as a solid mask.
     *
     * @param rgb mask colour, or negative to leave the mask pass
     */
    public static void maskColor(int rgb) {
        // Negative input becomes -1. Any other value loses its alpha bits, so maskRgb >= 0 exactly
        // when a pass is active.
        maskRgb = rgb < 0 ? -1 : rgb & 0xFFFFFF;
    }

    /** Current mask colour, negative when no mask pass is active. */
    public static int maskColor() {
        return maskRgb;
    }

    /**
     * Draw every guard segment of the own drone as a solid mask, overriding the mesh's own texture.
     *
     * @param rgb guard colour, or negative to leave the mask pass
     */
    public static void guardMaskColor(int rgb) {
        guardMaskRgb = rgb < 0 ? -1 : rgb & 0xFFFFFF;
    }

    /** Current guard mask colour, negative when the guards keep their own texture. */
    public static int guardMaskColor() {
        return guardMaskRgb;
    }

    /** Solid mask disc of a prop type, cached per color. */
    static synchronized Shape mask(PropType prop, int rgb) {
        return shape(prop, rgb, true);
    }

    /** Nested-ring blur disc of a prop type, cached per color. */
    static synchronized Shape blur(PropType prop, int rgb) {
        return shape(prop, rgb, false);
    }

    private static Shape shape(PropType prop, int rgb, boolean opaque) {
        // Masks and blurs share one cache; the opaque flag keeps a mask and a blur of the same
        // colour apart.
        BlurKey key = new BlurKey(prop, rgb, opaque);
        Shape shape = BLURS.get(key);
        if (shape == null) {
            shape = opaque ? buildMask(prop, rgb) : buildBlur(prop, rgb);
            if (BLURS.size() >= MAX_CACHED) {
                BLURS.clear();
            }
            BLURS.put(key, shape);
        }
        return shape;
    }

    /** Concentric translucent rings from the hub, fading toward the rim. */
    static Shape buildBlur(PropType prop, int rgb) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float radius = prop.diameterMm * 0.5f;
        float hub = FallbackShapes.hubDiameter(prop) * 0.5f;
        float y = FallbackShapes.hubHeight(prop) * 0.55f;
        // Example: 0xFF8040 at 0.85 becomes r 217, g 109, b 54.
        int shaded = shade(rgb, BLUR_SHADE);
        // Three rings run from the hub to 60% of the radius (alpha 88 to 76), from 60% to 85% (76
        // to 64), and from 85% to the rim (64 to 28).
        ring(b, y, hub, radius * BLUR_MID, shaded, BLUR_HUB_ALPHA, BLUR_MID_ALPHA);
        ring(b, y, radius * BLUR_MID, radius * BLUR_EDGE, shaded, BLUR_MID_ALPHA, BLUR_EDGE_ALPHA);
        ring(b, y, radius * BLUR_EDGE, radius, shaded, BLUR_EDGE_ALPHA, BLUR_RIM_ALPHA);
        return b.build();
    }

    /** Single opaque ring from the hub to the rim. */
    static Shape buildMask(PropType prop, int rgb) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float radius = prop.diameterMm * 0.5f;
        float hub = FallbackShapes.hubDiameter(prop) * 0.5f;
        float y = FallbackShapes.hubHeight(prop) * 0.55f;
        // The mask is one fully opaque ring with the unshaded colour.
        ring(b, y, hub, radius, rgb, 255, 255);
        return b.build();
    }

    private static void ring(ShapeBuilder b, float y, float inner, float outer, int rgb, int innerAlpha, int outerAlpha) {
        // The annulus is scaled to the outer diameter and gets its inner edge as a fraction of the
        // outer: inner 10, outer 40 gives 0.25. rgb must carry no alpha bits, since they would mix
        // with the ring alpha.
        b.annulus(ShapeBuilder.at(0f, y, 0f).scale(outer * 2f, 1f, outer * 2f), inner / outer, BLUR_SEGMENTS,
            (innerAlpha << 24) | rgb, (outerAlpha << 24) | rgb);
    }

    private static int shade(int rgb, float factor) {
        int r = Math.round(((rgb >> 16) & 0xFF) * factor);
        int g = Math.round(((rgb >> 8) & 0xFF) * factor);
        int b = Math.round((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /** Frames that drew at least one prop or guard. */
    public static int framesDrawn() {
        return framesDrawn;
    }

    /** Props emitted for the own FPV view, as discs or models. */
    public static int propsDrawn() {
        return propsDrawn;
    }

    /** Discs drawn as blur. */
    public static int blursDrawn() {
        return blursDrawn;
    }

    /** Draw calls skipped during the Iris shadow pass. */
    public static int shadowPassCalls() {
        return shadowPassCalls;
    }

    /** Frames that submitted the guard meshes. */
    public static int guardFrames() {
        return guardFrames;
    }

    /** Quads submitted for the re-projected guard meshes, summed over all batches and frames. */
    public static int guardQuadsSubmitted() {
        return guardQuadsSubmitted;
    }

    private static void warn(RuntimeException e) {
        // Only the first failure is logged; later ones are dropped silently.
        if (!warned) {
            warned = true;
            Constants.LOG.error("Props und Guards im FPV-Bild konnten nicht gezeichnet werden", e);
        }
    }

    private record Key(DroneBuild build, int tenthDegrees, boolean ducts) {}

    private record BlurKey(PropType prop, int rgb, boolean opaque) {}
}
