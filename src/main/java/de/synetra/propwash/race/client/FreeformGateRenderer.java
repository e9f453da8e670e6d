package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.race.FreeformBlocks;
import de.synetra.propwash.race.FreeformFill;
import de.synetra.propwash.race.FreeformRegion;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateGeometry;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders freeform gates from the outline segments, fill runs and markers a {@link FreeformView} carries.
 */
public final class FreeformGateRenderer {

    public static final int WARNING_COLOR = 0xFFFFA726;

    public static final int IDLE_COLOR = 0xFFB4B4B4;

    /** How many ticks a checked view of a gate is reused before it is checked again. */
    public static final long CHECK_INTERVAL_TICKS = 20L;

    /** Opacity of the fabric filling the shape. See {@link #fill}. */
    public static final float FILL_ALPHA = 0.16f;

    /** Distance at which {@link #approach} reaches full strength, in blocks. */
    public static final float NEAR = 3.0f;

    /** Distance from which on {@link #approach} is zero, in blocks. */
    public static final float FAR = 12.0f;

    /** How far a tube's centre line sits inside the outline, in blocks. */
    private static final float INSET = 0.06f;

    /** Half-thickness of a tube. */
    private static final float CORE = 0.035f;

    /** How far the halo reaches into the shape from an edge. */
    private static final float HALO = 0.34f;

    /** Peak opacity of the halo, relative to the edge colour. */
    private static final float HALO_ALPHA = 0.42f;

    /** How far the wash reaches out of the plane on each side. */
    private static final float WASH = 0.42f;

    /** Peak opacity of the wash, relative to the edge colour. */
    private static final float WASH_ALPHA = 0.36f;

    /** How far inside the outline the halo and wash start. */
    private static final float GAP = 0.014f;

    /** Length of one piece of a checkered tube, in blocks. */
    private static final float CHECKER = 0.5f;

    /** Within this distance edges get the halo and wash as well. */
    private static final double DETAIL_DISTANCE = 64.0;

    /** Radius of the warning triangle. */
    private static final float WARNING_SIZE = 0.32f;

    /** Within this distance a shape that is not intact shows the warning mark. */
    private static final double WARNING_DISTANCE = 32.0;

    private static final float FLOOR_LIFT = 0.04f;

    /** Gap between {@code plateB} and the top of a hanging plate. */
    private static final float PLATE_GAP = 0.14f;

    /** How far a hanging plate sits behind the gate plane. */
    private static final float PLATE_OFFSET = 0.12f;

    /** Keyed weakly — a cache must not pin a gate forever. */
    private static final Map<GateEntity, Cached> ENTITY_VIEWS =
            new WeakHashMap<>();

    // One cached view of a gate, with the game time it was checked at.
    private record Cached(FreeformRegion region, long checkedAt, FreeformView view) {}

    // A weak cache of views for regions drawn without a gate.
    private static final Map<FreeformRegion, WeakReference<FreeformView>> PLAIN_VIEWS =
            new WeakHashMap<>();

    private FreeformGateRenderer() {
    }

    /**
     * The view of a plain region, derived once and reused.
     */
    public static FreeformView view(FreeformRegion region) {
        // The lock is needed because WeakHashMap is not thread-safe. A view is derived once per
        // equal region and reused while it is still reachable elsewhere. The view is held weakly,
        // since it refers back to its region key.
        synchronized (PLAIN_VIEWS) {
            WeakReference<FreeformView> ref = PLAIN_VIEWS.get(region);
            FreeformView view = ref == null ? null : ref.get();
            if (view == null) {
                view = FreeformView.of(region);
                PLAIN_VIEWS.put(region, new WeakReference<>(view));
            }
            return view;
        }
    }

    /**
     * The view of a gate's region, checked against the blocks in the world. The result is cached per
     * gate and re-derived after {@link #CHECK_INTERVAL_TICKS} ticks, when the region changed, or when
     * the game time went backwards.
     */
    public static FreeformView view(GateEntity entity, FreeformRegion region) {
        Level level = entity.level();
        long now = level.getGameTime();
        // Lookup, block check and put all run under one lock because WeakHashMap is not
        // thread-safe.
        synchronized (ENTITY_VIEWS) {
            Cached cached = ENTITY_VIEWS.get(entity);
            // Reuse only when the region is unchanged, fewer than CHECK_INTERVAL_TICKS have passed
            // and the game time has not gone backwards. With checkedAt 100, calls at ticks 100 to
            // 119 reuse the view and tick 120 checks again. A time below 100 fails the last test,
            // because a negative difference would otherwise always pass the second one.
            if (cached != null
                    && cached.region().equals(region)
                    && now - cached.checkedAt() < CHECK_INTERVAL_TICKS
                    && now >= cached.checkedAt()) {
                return cached.view();
            }
            GateGeometry geometry = entity.geometry();
            var probe = FreeformBlocks.probe(level);
            int plane = FreeformBlocks.plane(geometry);
            int oa = FreeformBlocks.minA(geometry);
            int ob = FreeformBlocks.minB(geometry);
            var integrity = FreeformFill.check(probe, region, plane, oa, ob);
            // The lambda captures the probe, region, plane and origin but not the entity. A value
            // that referred back to its key would keep the weak key reachable, and the entry would
            // never leave the cache.
            FreeformView view = FreeformView.of(region,
                    (a, b) -> FreeformFill.outsideOpen(probe, region, plane, oa, ob, a, b),
                    integrity.blockedCells());
            // This replaces any earlier entry for the entity, so each gate holds at most one
            // cached view.
            ENTITY_VIEWS.put(entity, new Cached(region, now, view));
            return view;
        }
    }

    /**
     * Drop all cached per-entity views.
     */
    public static void forget() {
        // After this, the next view(entity, region) call for every gate checks the blocks again.
        synchronized (ENTITY_VIEWS) {
            ENTITY_VIEWS.clear();
        }
    }

    /**
     * Capture the freeform shape for one gate into the render state, or clear it when the gate has no
     * region.
     *
     * <p>With an {@code entity}, the view is checked against the world and cached; without one the
     * plain region view is reused.
     */
    static void fill(GateRenderState state, GateGeometry local, @Nullable GateEntity entity, int lightColor, float fill) {
        FreeformRegion region = local.region();
        if (region == null) {
            state.freeform = null;
            return;
        }
        // Without an entity, no blocks are probed, so the plain view never reports blocked cells
        // from the world.
        state.freeform = entity == null ? view(region) : view(entity, region);
        // Variant 0 faces along +axis and every other variant along -axis. The sign flips the
        // frame normal, the plate sides and the chevron direction together.
        state.freeformSign = local.variant() == 0 ? 1.0f : -1.0f;
        state.freeformFill = fill;
        state.lightColor = lightColor;
        state.width = region.width();
        state.height = region.height();
        frame(state.rotation, region.axis(), state.freeformSign);
    }

    /**
     * How close the camera is to the gate: 0 at {@link #FAR} blocks and beyond, 1 at {@link #NEAR}
     * blocks and closer.
     */
    static float approach(GateGeometry geometry, Vec3 camera) {
        double dx = geometry.centerX() - camera.x;
        double dy = geometry.centerY() - camera.y;
        double dz = geometry.centerZ() - camera.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Linear between NEAR and FAR. At 7.5 blocks: 1 - (7.5 - 3) / 9 = 0.5. At 2 blocks the raw
        // value is about 1.11 and is clamped to 1. At 20 blocks it is clamped to 0.
        return (float) Math.clamp(1.0 - (distance - NEAR) / (FAR - NEAR), 0.0, 1.0);
    }

    /**
     * The viewer's position — the flying drone's during a session, else the local player's eyes.
     */
    static @Nullable Vec3 viewer(float partialTick) {
        PilotSession session = PilotSession.INSTANCE;
        // An active session with no drone falls through to the player's eyes.
        QuadcopterEntity drone = session.isActive() ? session.drone() : null;
        if (drone != null) {
            return drone.getPosition(partialTick);
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Null when there is no local player, so callers must handle a missing viewer.
        return minecraft.player == null ? null : minecraft.player.getEyePosition(partialTick);
    }

    /**
     * Set {@code out} to the gate frame whose normal points along {@code axis} with the given sign.
     */
    static void frame(Quaternionf out, int axis, float sign) {
        float[] normal = axisVector(axis, sign);
        float[] up = axisVector(FreeformRegion.bAxis(axis), 1.0f);
        // s = up x normal keeps the frame right-handed.
        float sx = up[1] * normal[2] - up[2] * normal[1];
        float sy = up[2] * normal[0] - up[0] * normal[2];
        float sz = up[0] * normal[1] - up[1] * normal[0];
        // The constructor takes columns, so local x maps to s, local y to up and local z to the
        // signed normal. setFromNormalized assumes these columns are unit length and orthogonal.
        // That holds when bAxis(axis) differs from axis.
        out.setFromNormalized(new Matrix3f(sx, sy, sz, up[0], up[1], up[2], normal[0], normal[1], normal[2]))
                .normalize();
    }

    private static float[] axisVector(int axis, float sign) {
        // An axis outside 0 to 2 yields the zero vector.
        return new float[] {axis == 0 ? sign : 0.0f, axis == 1 ? sign : 0.0f, axis == 2 ? sign : 0.0f};
    }

    /**
     * Maps region coordinates (a, b, and a depth d along the normal) to positions relative to the
     * region's centre.
     */
    private record Basis(float sx, float sy, float sz, float ux, float uy, float uz, float nx, float ny, float nz, float ox, float oy, float oz) {

        /**
         * Unlike frame, the normal here is always +axis. Callers put the gate's sign into d
         * themselves.
         */
        static Basis of(FreeformRegion region) {
            int axis = region.axis();
            float[] s = axisVector(FreeformRegion.aAxis(axis), 1.0f);
            float[] u = axisVector(FreeformRegion.bAxis(axis), 1.0f);
            float[] n = axisVector(axis, 1.0f);
            float hw = region.width() * 0.5f;
            float hh = region.height() * 0.5f;
            // The origin puts the region's centre at (0, 0, 0). For width 4 and height 2, cell
            // corner (0, 0) lands at -2 along s and -1 along u.
            return new Basis(s[0], s[1], s[2], u[0], u[1], u[2], n[0], n[1], n[2],
                    -s[0] * hw - u[0] * hh, -s[1] * hw - u[1] * hh, -s[2] * hw - u[2] * hh);
        }

        float x(float a, float b, float d) {
            return ox + sx * a + ux * b + nx * d;
        }

        float y(float a, float b, float d) {
            return oy + sy * a + uy * b + ny * d;
        }

        float z(float a, float b, float d) {
            return oz + sz * a + uz * b + nz * d;
        }
    }

    /**
     * Draw a freeform gate: the outline tubes, the fabric inside them, the direction chevrons, a warning
     * mark when the shape is not intact, and the label plate.
     */
    static void submit(GateRenderer renderer, GateRenderState g, PoseStack poseStack, SubmitNodeCollector collector) {
        FreeformView view = g.freeform;
        if (view == null) {
            return;
        }
        FreeformRegion region = view.region();
        Basis b = Basis.of(region);
        float age = g.ageInTicks;
        int color = g.lightColor;
        // Swings between 0.1 and 1.0 with a period of 2π / 0.35, about 18 ticks.
        float breathe = 0.55f + 0.45f * (float) Math.sin(age * 0.35f);
        boolean start = g.marking == GateRenderer.Marking.START;

        // Close gates get the halo and wash along every edge; far ones only the tubes.
        boolean detail = g.distanceToCameraSq < DETAIL_DISTANCE * DETAIL_DISTANCE;
        float fill = g.freeformFill;
        collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, vc) -> {
            float[] segments = view.segments();
            for (int i = 0; i < view.segmentCount(); i++) {
                // Seven floats per segment: fixed1, line1, fixed2, line2, inA, inB and the opening
                // flag, in the order edge() takes them.
                int o = i * 7;
                // Edges flagged in the seventh slot pulse red and are never checkered.
                boolean opening = segments[o + 6] > 0.5f;
                int ink = opening ? ARGB.color(breathe, 0xFFFF3B30) : ARGB.opaque(color);
                edge(pose, vc, b, segments[o], segments[o + 1], segments[o + 2], segments[o + 3],
                        segments[o + 4], segments[o + 5],
                        ink, start && !opening, detail);
            }

            // The fabric: one quad per run of cells in a row.
            if (fill > 0.01f) {
                // The alpha is FILL_ALPHA scaled by fill. For example, fill 0.5 gives 0.08.
                int tint = ARGB.color(FILL_ALPHA * fill, color);
                float[] runs = view.runs();
                for (int r = 0; r < view.runCount(); r++) {
                    // Three floats per run: a0, a1 and row b. Each quad covers the cells from a0
                    // to a1 in the row from b to b + 1 on the plane.
                    int o = r * 3;
                    float a0 = runs[o];
                    float a1 = runs[o + 1];
                    float bb = runs[o + 2];
                    GateRenderer.quad(pose, vc,
                            b.x(a0, bb, 0.0f), b.y(a0, bb, 0.0f), b.z(a0, bb, 0.0f), tint,
                            b.x(a1, bb, 0.0f), b.y(a1, bb, 0.0f), b.z(a1, bb, 0.0f), tint,
                            b.x(a1, bb + 1.0f, 0.0f), b.y(a1, bb + 1.0f, 0.0f), b.z(a1, bb + 1.0f, 0.0f), tint,
                            b.x(a0, bb + 1.0f, 0.0f), b.y(a0, bb + 1.0f, 0.0f), b.z(a0, bb + 1.0f, 0.0f), tint);
                }
            }
        });

        // Direction chevrons at the target cell.
        float ta = region.targetA() + 0.5f;
        // The +0.5 centres the marks in the target cell.
        float tb = region.targetB() + 0.5f;
        float sign = g.freeformSign;
        // The chevron size follows the clearance but is held within 0.16 to 0.42. A clearance of
        // 0.5 gives 0.275, and a clearance of 2 gives 1.1, capped to 0.42.
        float amp = Math.min(0.42f, Math.max(0.16f, view.clearance() * (0.55f)));
        poseStack.pushPose();
        if (region.horizontal()) {
            // Horizontal region: chevrons centred on the target, pointing through the plane.
            poseStack.translate(b.x(ta, tb, 0.0f), b.y(ta, tb, 0.0f), b.z(ta, tb, 0.0f));
            poseStack.rotate(g.rotation);
            collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, vc) -> {
                for (int i = 0; i < 3; i++) {
                    // Three chevrons at frame depths -0.55, -1.25 and -1.95, on the side opposite
                    // the normal, each pointing towards +z.
                    float s = -(0.55f + 0.7f * i);
                    int ci = ARGB.color(CourseElementRenderer.brightness(2 - i, age), color);
                    chevron(pose, vc, s, amp, ci);
                }
            });
        } else {
            // Vertical region: chevrons along the floor under the target.
            float targetY = view.floorB();
            // floorB replaces the target's b, so the chevrons lie at floor height under the target
            // column.
            poseStack.translate(b.x(ta, targetY, 0.0f), b.y(ta, targetY, 0.0f), b.z(ta, targetY, 0.0f));
            poseStack.rotate(g.rotation);
            collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, vc) -> {
                for (int i = 0; i < 3; i++) {
                    // Three chevrons at depths -0.70, -1.45 and -2.20 along the floor.
                    float s = -(0.70f + 0.75f * i);
                    int ci = ARGB.color(CourseElementRenderer.brightness(2 - i, age), color);
                    CourseElementRenderer.chevron(pose, vc, 0.0f, FLOOR_LIFT, s, 0.0f, 1.0f, ci, amp);
                }
            });
        }
        poseStack.popPose();

        // Squared values are compared, so no square root is needed; the mark shows within 32
        // blocks.
        if (!view.intact() && g.distanceToCameraSq < (WARNING_DISTANCE * WARNING_DISTANCE)) {
            poseStack.pushPose();
            poseStack.translate(b.x(ta, tb, 0.0f), b.y(ta, tb, 0.0f), b.z(ta, tb, 0.0f));
            poseStack.rotate(g.rotation);
            int warning = ARGB.color(breathe, WARNING_COLOR);
            collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, vc) ->
                    warning(pose, vc, warning));
            FormattedCharSequence marker = Component.literal("!").getVisualOrderText();
            int markerWidth = Minecraft.getInstance().font.width(marker);
            float markerScale = 0.041142855f;
            renderer.text(poseStack, collector, marker, markerWidth, 0.0f, -0.038399998f, -0.014f, true, false, markerScale, ARGB.opaque(WARNING_COLOR));
            // The "!" is drawn twice, 0.014 in front of and behind the triangle's plane.
            renderer.text(poseStack, collector, marker, markerWidth, 0.0f, -0.038399998f, 0.014f, false, false, markerScale, ARGB.opaque(WARNING_COLOR));
            poseStack.popPose();
        }

        // This return also keeps labelWidth positive for the scale divisions in both plate
        // methods.
        if (g.label == null || g.labelWidth <= 0) {
            return;
        }
        // A column of two or more cells hangs the plate below plateB; otherwise it stands above it.
        if (view.columnHeight() >= 2) {
            // The 0.25 is half the plate height of 0.50, so the plate's top edge sits exactly
            // PLATE_GAP below plateB.
            hangingPlate(renderer, g, poseStack, collector, b, ta, view.plateB() - PLATE_GAP - 0.25f, sign, start);
        } else {
            plate(renderer, g, poseStack, collector, b, ta, view.plateB() + 0.5f, sign, start);
        }
    }

    private static void hangingPlate(GateRenderer renderer, GateRenderState g, PoseStack poseStack,
                                     SubmitNodeCollector collector, Basis b, float a, float hang, float sign, boolean start) {
        float width = start ? 0.96f : 0.70f;
        float height = 0.50f;
        float thickness = 0.08f;
        int color = g.lightColor;
        int light = g.lightCoords;
        // The offset is against the frame normal, so the plate hangs behind the plane for either
        // variant.
        float d = -sign * PLATE_OFFSET;
        poseStack.pushPose();
        poseStack.translate(b.x(a, hang, d), b.y(a, hang, d), b.z(a, hang, d));
        poseStack.rotate(g.rotation);
        float hw = width * 0.5f;
        float hh = height * 0.5f;
        float ht = thickness * 0.5f;
        collector.submitCustomGeometry(poseStack, GateRenderer.solidType(), (pose, vc) -> {
            BoxDraw.box(pose, vc, -hw, -hh, -ht, hw, hh, ht, 0xFF3A3F47, light);
        });
        int frame = ARGB.opaque(color);
        int border = ARGB.color(0.75f, 0xFFFF3B30);
        collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, vc) -> {
            // The front band is opaque in the light colour and the back band is translucent red.
            // Each sits 0.014 beyond its face.
            GateRenderer.frameBand(pose, vc, -hw, -hh, hw, hh, 0.05f, -ht - 0.014f, frame, frame);
            GateRenderer.frameBand(pose, vc, -hw, -hh, hw, hh, 0.05f, ht + 0.014f, border, border);
        });
        // The label is shrunk to fit the plate less 0.12 of margin and never grows past 0.09 /
        // 1.75. At width 0.70 with labelWidth 20 the scale is 0.58 / 20 = 0.029. With labelWidth 5
        // it is capped at about 0.0514.
        float scale = Math.min(0.09f / 1.75f, (width - 0.12f) / g.labelWidth);
        renderer.text(poseStack, collector, g.label, g.labelWidth, 0.0f, 0.0f, -ht - 0.014f, true, false, scale, ARGB.opaque(color));
        renderer.text(poseStack, collector, g.label, g.labelWidth, 0.0f, 0.0f, ht + 0.014f, false, false, scale * 0.7f, 0xFF9AA0A8);
        poseStack.popPose();
    }

    /**
     * A label plate on each side of the gate plane: the entry side rimmed and lettered in the light
     * colour, the exit side rimmed in red with smaller grey lettering.
     */
    private static void plate(GateRenderer renderer, GateRenderState g, PoseStack poseStack,
                              SubmitNodeCollector collector, Basis b, float a, float training, float sign, boolean start) {
        float width = start ? 0.96f : 0.70f;
        float height = 0.50f;
        float thickness = 0.08f;
        int color = g.lightColor;
        int light = g.lightCoords;
        // The loop runs twice: entrySign -1 is the entry side and +1 is the exit side.
        for (int entrySign = -1; entrySign <= 1; entrySign += 2) {
            boolean entrySide = entrySign < 0;
            // Each plate stands half a block from the plane along the signed normal.
            float d = entrySign * sign * 0.5f;
            poseStack.pushPose();
            poseStack.translate(b.x(a, training, d), b.y(a, training, d), b.z(a, training, d));
            poseStack.rotate(g.rotation);
            // Each card grows away from the plane, so the two cards never overlap and each face
            // points outward.
            float z0 = entrySide ? -thickness : 0.0f;
            float z1 = entrySide ? 0.0f : thickness;
            float hw = width * 0.5f;
            float hh = height * 0.5f;
            collector.submitCustomGeometry(poseStack, GateRenderer.solidType(), (pose, vc) -> {
                BoxDraw.box(pose, vc, -hw, -hh, z0, hw, hh, z1, 0xFF3A3F47, light);
            });
            float face = entrySide ? z0 - 0.014f : z1 + 0.014f;
            // The rim sits slightly in front of the outer face of the card.
            int frame = entrySide ? ARGB.opaque(color) : ARGB.color(0.75f, 0xFFFF3B30);
            collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, vc) -> {
                GateRenderer.frameBand(pose, vc, -hw, -hh, hw, hh, 0.05f, face, frame, frame);
            });
            float scale = Math.min(0.09f / 1.75f, (width - 0.12f) / g.labelWidth);
            renderer.text(poseStack, collector, g.label, g.labelWidth, 0.0f, 0.0f, face,
                    entrySide, false, entrySide ? scale : scale * 0.7f,
                    entrySide ? ARGB.opaque(color) : 0xFF9AA0A8);
            poseStack.popPose();
        }
    }

    /**
     * One edge of the outline: tubes along it, broken into alternating pieces of {@link #CHECKER}
     * length when {@code checker} is set, plus a halo and wash when drawn in detail.
     */
    private static void edge(PoseStack.Pose pose, VertexConsumer vc, Basis b,
                             float fixed1, float line1, float fixed2, float line2,
                             float inA, float inB, int color, boolean checker, boolean detail) {
        float dir1 = fixed2 - fixed1;
        float dir2 = line2 - line1;
        // For an axis-aligned edge this sum is its length, and (u1, u2) is its unit direction. A
        // zero-length edge gets a zero direction and a degenerate tube.
        float len = Math.abs(dir1) + Math.abs(dir2);
        float u1 = len < 1.0e-6f ? 0.0f : dir1 / len;
        float u2 = len < 1.0e-6f ? 0.0f : dir2 / len;
        // Pieces of about CHECKER length. Length 3 gives 6 pieces, 3 of them drawn. Length 1.3
        // gives 3 pieces of about 0.433. Length 0.2 rounds to 0 and is raised to one solid piece.
        int segments = checker ? Math.max(1, Math.round(len / CHECKER)) : 1;
        float seg = len / segments;
        for (int seg0 = 0; seg0 < segments; seg0++) {
            if (checker && seg0 % 2 == 1) {
                continue;  // the gap between solid pieces
            }
            float t0 = seg * seg0;
            float t1 = seg * (seg0 + 1);
            tube(pose, vc, b,
                    fixed1 + u1 * t0, line1 + u2 * t0,
                    fixed1 + u1 * t1, line1 + u2 * t1,
                    inA, inB, color);
        }
        if (!detail) {
            return;  // only close gates get the halo and wash
        }
        // The halo: a band in the plane fading out from the edge into the shape.
        int clearCore = ARGB.color(HALO_ALPHA * ARGB.alpha(color) / 255.0f, color);
        // Zero alpha at the far side lets the band fade out.
        int clearTint = ARGB.color(0.0f, color);
        float gn = GAP, go = HALO;
        // The band runs from GAP to HALO along (inA, inB), so it starts just off the edge line.
        GateRenderer.quad(pose, vc,
                b.x(fixed1 + gn * inA, line1 + gn * inB, 0.0f), b.y(fixed1 + gn * inA, line1 + gn * inB, 0.0f),
                b.z(fixed1 + gn * inA, line1 + gn * inB, 0.0f), clearCore,
                b.x(fixed2 + gn * inA, line2 + gn * inB, 0.0f), b.y(fixed2 + gn * inA, line2 + gn * inB, 0.0f),
                b.z(fixed2 + gn * inA, line2 + gn * inB, 0.0f), clearCore,
                b.x(fixed2 + go * inA, line2 + go * inB, 0.0f), b.y(fixed2 + go * inA, line2 + go * inB, 0.0f),
                b.z(fixed2 + go * inA, line2 + go * inB, 0.0f), clearTint,
                b.x(fixed1 + go * inA, line1 + go * inB, 0.0f), b.y(fixed1 + go * inA, line1 + go * inB, 0.0f),
                b.z(fixed1 + go * inA, line1 + go * inB, 0.0f), clearTint);
        // The wash: a band fading out of the plane on both sides of the edge.
        int wash = ARGB.color(WASH_ALPHA * ARGB.alpha(color) / 255.0f, color);
        // One band to each side of the plane, out to ±WASH, fading to zero at its outer edge.
        for (int s = -1; s <= 1; s += 2) {
            float band = s * WASH;
            GateRenderer.quad(pose, vc,
                    b.x(fixed1 + gn * inA, line1 + gn * inB, 0.0f), b.y(fixed1 + gn * inA, line1 + gn * inB, 0.0f),
                    b.z(fixed1 + gn * inA, line1 + gn * inB, 0.0f), wash,
                    b.x(fixed2 + gn * inA, line2 + gn * inB, 0.0f), b.y(fixed2 + gn * inA, line2 + gn * inB, 0.0f),
                    b.z(fixed2 + gn * inA, line2 + gn * inB, 0.0f), wash,
                    b.x(fixed2 + gn * inA, line2 + gn * inB, band), b.y(fixed2 + gn * inA, line2 + gn * inB, band),
                    b.z(fixed2 + gn * inA, line2 + gn * inB, band), clearTint,
                    b.x(fixed1 + gn * inA, line1 + gn * inB, band), b.y(fixed1 + gn * inA, line1 + gn * inB, band),
                    b.z(fixed1 + gn * inA, line1 + gn * inB, band), clearTint);
        }
    }

    /**
     * A square tube along one edge, set {@link #INSET} into the shape: its two side faces and the face
     * furthest from the edge.
     */
    private static void tube(PoseStack.Pose pose, VertexConsumer vc, Basis b,
                             float a0, float b0, float a1, float b1, float inA, float inB, int coreColor) {
        // The tube spans 0.025 to 0.095 from the edge along (inA, inB).
        float near = INSET - CORE;
        float far = INSET + CORE;
        float na0 = a0 + inA * near;
        float nb0 = b0 + inB * near;
        float na1 = a1 + inA * near;
        float nb1 = b1 + inB * near;
        float fa0 = a0 + inA * far;
        float fb0 = b0 + inB * far;
        float fa1 = a1 + inA * far;
        float fb1 = b1 + inB * far;
        // The two side faces lie at depth ±CORE.
        for (int s = -1; s <= 1; s += 2) {
            float band = s * CORE;
            GateRenderer.quad(pose, vc,
                    b.x(na0, nb0, band), b.y(na0, nb0, band), b.z(na0, nb0, band), coreColor,
                    b.x(na1, nb1, band), b.y(na1, nb1, band), b.z(na1, nb1, band), coreColor,
                    b.x(fa1, fb1, band), b.y(fa1, fb1, band), b.z(fa1, fb1, band), coreColor,
                    b.x(fa0, fb0, band), b.y(fa0, fb0, band), b.z(fa0, fb0, band), coreColor);
        }
        // The far face closes the tube; the face nearest the edge is not drawn.
        GateRenderer.quad(pose, vc,
                b.x(fa0, fb0, -CORE), b.y(fa0, fb0, -CORE), b.z(fa0, fb0, -CORE), coreColor,
                b.x(fa1, fb1, -CORE), b.y(fa1, fb1, -CORE), b.z(fa1, fb1, -CORE), coreColor,
                b.x(fa1, fb1, CORE), b.y(fa1, fb1, CORE), b.z(fa1, fb1, CORE), coreColor,
                b.x(fa0, fb0, CORE), b.y(fa0, fb0, CORE), b.z(fa0, fb0, CORE), coreColor);
    }

    /** A four-legged chevron at depth {@code z}, its legs converging on a tip on the axis further along +z. */
    private static void chevron(PoseStack.Pose pose, VertexConsumer vc, float z, float amp, int color) {
        // The legs run from z - aim to the tip at z + aim on the axis. With amp 0.42 they span z -
        // 0.252 to z + 0.252 and are 0.176 wide.
        float aim = amp * 0.6f;
        float w = amp * 0.42f;
        for (int axis = 0; axis < 2; axis++) {
            for (int leg = -1; leg <= 1; leg += 2) {
                float a = axis == 0 ? amp * leg : 0.0f;
                float o = axis == 1 ? amp * leg : 0.0f;
                GateRenderer.quad(pose, vc,
                        a, o, z - aim,
                        color,
                        a, o, z - aim + w,
                        color,
                        0.0f,
                        0.0f,
                        z + aim + w,
                        color,
                        0.0f,
                        0.0f,
                        z + aim,
                        color);
            }
        }
    }

    /** A triangle outline built from three quads. */
    private static void warning(PoseStack.Pose pose, VertexConsumer vc, int color) {
        float r = WARNING_SIZE;
        float w = r * 0.16f;
        // Corners at the top, lower right and lower left of radius r; 0.87 approximates √3 / 2.
        float[][] v = {{0.0f, r}, {r * 0.87f, -r * 0.50f}, {-r * 0.87f, -r * 0.50f}};
        for (int i = 0; i < 3; i++) {
            float[] a = v[i];
            float[] b = v[(i + 1) % 3];
            float dx = b[0] - a[0];
            float dy = b[1] - a[1];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // The edge direction is turned a quarter turn and scaled to w. With these clockwise
            // corners it points away from the centre, so each band grows outward by 0.16 r.
            float nx = -dy / len * w;
            float ny = dx / len * w;
            GateRenderer.quad(pose, vc,
                    a[0], a[1], 0.0f, color,
                    b[0], b[1], 0.0f, color,
                    b[0] + nx, b[1] + ny, 0.0f, color,
                    a[0] + nx, a[1] + ny, 0.0f, color);
        }
    }
}
