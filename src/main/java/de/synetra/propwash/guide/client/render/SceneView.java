/*
 * Turns a scene snapshot into a list of deferred draw callbacks, and separately into screen-space
 * boxes used for marking things. build first drops cached models and visuals when the drone render
 * resources report a new generation. It then queues the scaled blocks, one draw per visible actor,
 * and the pulsing highlight wireframes. Per-actor visuals and item render states live in maps
 * keyed by actor id, and each build prunes them to the actors it saw. Gate stacking is worked out
 * before any actor is drawn, so each gate visual can be told where it rests and whether something
 * sits on it. screenBoxes reads the drone visuals left by the last build, so a drone that has not
 * been built yet gets fallback sizes.
 */
package de.synetra.propwash.guide.client.render;

import com.mojang.math.Axis;

import de.synetra.propwash.drone.client.render.DroneRenderResources;
import de.synetra.propwash.drone.client.render.RemoteGimbalRenderer;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.ActorState;
import de.synetra.propwash.guide.scene.BlockSpec;
import de.synetra.propwash.guide.scene.ScenePos;
import de.synetra.propwash.guide.scene.SceneProjection;
import de.synetra.propwash.guide.scene.SceneState;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateSize;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.ui.client.theme.Palette;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Shared scene builder. Given a {@link SceneState} snapshot it emits a {@link SceneFrame} holding the
 * blocks, actors and highlight wireframes. Also exposes {@link #screenBoxes} for screen-space marks.
 */
public final class SceneView {

    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();
    /**
     * Wireframe thickness in screen pixels; build divides it by pixels per block to get it in
     * block units.
     */
    private static final float HIGHLIGHT_PIXELS = 1.6f;
    /**
     * Spinning items add time times this to their yaw, so 90 units of scene time make a full turn.
     */
    private static final float ITEM_SPIN_DEGREES_PER_TICK = 4f;
    /** Vertical offset of the remote model, applied after scaling. */
    private static final float REMOTE_LIFT = 0.46875f;

    /** Id prefix of the screen boxes of frame blocks. */
    public static final String BLOCK_PREFIX = "block@";

    /**
     * Resolved block models per spec, shared by frame blocks and block actors; emptied only by
     * checkReload.
     */
    private final Map<BlockSpec, BlockModelRenderState> blockModels = new HashMap<>();
    /**
     * Drone visuals per actor id, reused while the actor stays visible, removed by build once it
     * is gone, and cleared on reload.
     */
    private final Map<String, SceneDroneVisual> drones = new HashMap<>();
    private final Map<String, ScenePilotVisual> pilots = new HashMap<>();
    private final Map<String, SceneGateVisual> gates = new HashMap<>();
    /** Fully present gates and their geometry, stacked per {@link GateStacking}. */
    private final List<String> gateIds = new java.util.ArrayList<>();
    /**
     * Parallel to gateIds: index i of both lists describes the same gate, since GateStacking works
     * on indices.
     */
    private final List<GateGeometry> gateGeometry = new java.util.ArrayList<>();
    /**
     * Item render states per actor id, used by both Item and Remote actors.
     */
    private final Map<String, ItemStackRenderState> items = new HashMap<>();
    /**
     * Created lazily in blockModel and reset to null on reload, so the next miss builds it against
     * the current model manager.
     */
    private @Nullable BlockModelResolver resolver;
    /**
     * Starts at MIN_VALUE so the first build records the current generation; the caches are empty
     * at that point anyway.
     */
    private int generation = Integer.MIN_VALUE;

    /**
     * checkReload must come first so no stale model is reused, and stackGates must run before the
     * actor loop because addActor asks for each gate's base and cover.
     */
    public SceneFrame build(SceneState state, SceneProjection projection) {
        checkReload();
        SceneFrame frame = new SceneFrame(projection);

        // 1) Blocks, scaled about their centre.
        for (SceneState.BlockView block : state.blocks()) {
            BlockModelRenderState model = blockModel(block.block());
            // An unresolved block has no model. A scale of zero or less means the block has faded
            // out and is not drawn.
            if (model == null || block.scale() <= 0f) continue;
            float x = (float) block.at().x();
            float y = (float) block.at().y() + block.lift();
            float z = (float) block.at().z();
            float scale = block.scale();
            // The lambda captures the copied coordinates and scale, so it draws the values from
            // this snapshot whenever the frame is submitted.
            frame.add((ps, collector) -> {
                // Translate to the centre, scale, then translate back so the block shrinks about
                // its centre; with scale 0.5 it spans x+0.25 to x+0.75.
                ps.translate(x + 0.5f, y + 0.5f, z + 0.5f);
                ps.scale(scale, scale, scale);
                ps.translate(-0.5f, -0.5f, -0.5f);
                model.submit(ps, collector,
                        LightCoordsUtil.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, 0);
            });
        }
        // 2) Actors.
        Set<String> seen = new HashSet<>();
        stackGates(state);
        for (ActorState actor : state.visibleActors()) {
            seen.add(actor.id());
            addActor(frame, actor, state.time());
        }
        // Any actor missing from this build loses its cached visual, and gets a fresh one if it
        // appears again.
        drones.keySet().retainAll(seen);
        pilots.keySet().retainAll(seen);
        gates.keySet().retainAll(seen);
        items.keySet().retainAll(seen);

        // 3) Pulsing highlight wireframes.
        float thickness = HIGHLIGHT_PIXELS / Math.max(1f, projection.pixelsPerBlock());
        for (SceneState.HighlightView highlight : state.highlights()) {
            // The pulse swings between 0.5 and 1.0, with a period of 2π/0.25, about 25.1 age
            // units.
            float pulse = 0.75f + 0.25f * (float) Math.sin(highlight.age() * 0.25f);
            // With a highlight alpha of 0.5 and a pulse of 0.75 this gives 96; values of 2 or less
            // are nearly invisible and are skipped.
            int alpha = Math.round(255f * highlight.alpha() * pulse);
            if (alpha <= 2) continue;
            // A fixed base colour with its alpha replaced by the pulsed value.
            int color = Palette.withAlpha(-17664, alpha);
            ScenePos min = highlight.min();
            ScenePos max = highlight.max();
            frame.add((ps, collector) ->
                    HighlightGeometry.submit(ps, collector, min, max, thickness, color));
        }
        return frame;
    }

    /** Screen-space boxes of the visible actors and of the frame blocks above the ground row,
     *  recomputed from the snapshot on every call. */
    public List<ScreenBox> screenBoxes(SceneState state, SceneProjection projection) {
        List<ScreenBox> boxes = new java.util.ArrayList<>();
        // Output buffer reused for every projection; only the first two slots are read.
        float[] xy = new float[3];
        org.joml.Vector3f centre = new org.joml.Vector3f();
        for (ActorState actor : state.visibleActors()) {
            float s = Math.max(0f, actor.presence());
            // Presence scales every box below; actors at or under 0.05 get no box.
            if (s <= 0.05f) continue;
            ScenePos pos = actor.position();
            float cx, cz, halfX, halfZ, y0, y1, yawDeg;
            switch (actor.spec()) {
                case ActorSpec.Drone d -> {
                    SceneDroneVisual visual = drones.get(actor.id());
                    // Before build has made a visual for this drone, a radius of 0.25 is used. The
                    // lift works out to visual.lift() times presence, or 0.08 times drone scale
                    // times presence.
                    float r = (visual != null ? visual.visualRadius() : 0.25f) * (d.scale() * s);
                    float lift = (visual != null ? visual.lift() / d.scale() : 0.08f) * (d.scale() * s);
                    // tilt pads the box vertically so it still covers the drone at any attitude
                    float tumble = (float) Math.toRadians(
                            Math.min(90f, Math.max(Math.abs(actor.pitch()), Math.abs(actor.roll()))));
                    // Pad is at least 1.2 times the lift. With a radius of 0.5 and a pitch of 30
                    // degrees, the tilt term adds 0.25; tilt is capped at 90 degrees.
                    float pad = Math.max(lift * 1.2f, r * (float) Math.sin(tumble));
                    cx = pos.x(); cz = pos.z(); yawDeg = 0f;
                    halfX = r; halfZ = r;
                    y0 = pos.y() + lift - pad; y1 = pos.y() + lift + pad;
                }
                // Only standing, non-element, non-custom gates with no pitch or roll use the size
                // table; every other gate falls through to the next case.
                case ActorSpec.Gate g when !g.isElement() && g.standing() && !g.customSize()
                        && actor.pitch() == 0f && actor.roll() == 0f -> {
                    // standing, untilted gate: footprint from the selected size, rotated by yaw
                    GateSize size = GateSize.byKey(g.size());
                    // Yaw is negated, as addActor does for remote and block actors.
                    cx = pos.x(); cz = pos.z(); yawDeg = -actor.yaw();
                    // Presence scales the footprint about the centre and the height upward from
                    // the base, which stays at pos.y.
                    halfX = size.width() * 0.5f * s; halfZ = size.depth() * 0.5f * s;
                    y0 = pos.y(); y1 = y0 + size.height() * s;
                }
                case ActorSpec.Gate g -> {
                    // tilted / custom / element gates: world bounds of the real geometry, grown by presence
                    float[] box = new float[6];
                    SceneGateVisual.geometry(g, actor, pos.x(), pos.y(), pos.z())
                            .bounds((nx, ny, nz, xx, xy2, xz) -> {
                                box[0] = (float) nx; box[1] = (float) ny; box[2] = (float) nz;
                                box[3] = (float) xx; box[4] = (float) xy2; box[5] = (float) xz;
                            });
                    // The bounds are already world-aligned, so no yaw is applied. The half extents
                    // shrink about the centre and the height grows from the bottom.
                    cx = (box[0] + box[3]) * 0.5f; cz = (box[2] + box[5]) * 0.5f; yawDeg = 0f;
                    halfX = (box[3] - box[0]) * 0.5f * s; halfZ = (box[5] - box[2]) * 0.5f * s;
                    y0 = box[1]; y1 = box[1] + (box[4] - box[1]) * s;
                }
                case ActorSpec.Pilot p -> {
                    cx = pos.x(); cz = pos.z(); yawDeg = 0f;
                    halfX = 0.30f * s; halfZ = 0.30f * s;
                    // A crouching pilot's box is 1.5 tall instead of 1.8, before presence.
                    y0 = pos.y(); y1 = y0 + (actor.crouching() ? 1.5f : 1.8f) * s;
                }
                case ActorSpec.Item item -> {
                    cx = pos.x(); cz = pos.z(); yawDeg = 0f;
                    // A cube with half-size 0.28 times item scale times presence, centred 0.12 of
                    // the same factor above the position.
                    float half = 0.28f * item.scale() * s;
                    halfX = half; halfZ = half;
                    y0 = pos.y() + 0.12f * item.scale() * s - half;
                    y1 = pos.y() + 0.12f * item.scale() * s + half;
                }
                case ActorSpec.Remote rc -> {
                    cx = pos.x(); cz = pos.z(); yawDeg = -actor.yaw();
                    float k = rc.scale() * s;
                    halfX = 0.42f * k; halfZ = 0.22f * k;
                    y0 = pos.y(); y1 = y0 + 0.92f * k;
                }
                case ActorSpec.Block b -> {
                    // unit shell, rotated about the centre
                    cx = pos.x(); cz = pos.z(); yawDeg = -actor.yaw();
                    // Matches addActor's block draw, which centres the unit block on x/z and
                    // stands it on the actor's y.
                    halfX = 0.5f * s; halfZ = 0.5f * s;
                    y0 = pos.y(); y1 = y0 + s;
                }
            }
            float cos = (float) Math.cos(Math.toRadians(yawDeg));
            float sin = (float) Math.sin(Math.toRadians(yawDeg));
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            // world-space x/z extent of the rotated corners
            float wMinX = Float.MAX_VALUE, wMinZ = Float.MAX_VALUE, wMaxX = -Float.MAX_VALUE, wMaxZ = -Float.MAX_VALUE;
            // Bit 0 picks the x side, bit 1 the z side and bit 2 bottom or top. At yaw 90, the
            // local corner (halfX, 0) lands at (cx, cz - halfX).
            for (int i = 0; i < 8; i++) {
                // local corner, rotated by yaw about the actor centre
                float lx = (i & 1) == 0 ? -halfX : halfX;
                float lz = (i & 2) == 0 ? -halfZ : halfZ;
                float y = (i & 4) == 0 ? y0 : y1;
                centre.set(cx + lx * cos + lz * sin, y, cz - lx * sin + lz * cos);
                // The screen rectangle bounds the projected corners, while the world x/z extent of
                // the same rotated corners is tracked alongside it.
                projection.project(centre.x, centre.y, centre.z, xy);
                minX = Math.min(minX, xy[0]); minY = Math.min(minY, xy[1]);
                maxX = Math.max(maxX, xy[0]); maxY = Math.max(maxY, xy[1]);
                wMinX = Math.min(wMinX, centre.x); wMinZ = Math.min(wMinZ, centre.z);
                wMaxX = Math.max(wMaxX, centre.x); wMaxZ = Math.max(wMaxZ, centre.z);
            }
            // The world box keeps the unrotated y0 and y1 but uses the rotated x/z extent, so a
            // yawed box widens to hold its corners.
            boxes.add(new ScreenBox(actor.id(), minX, minY, maxX, maxY,
                    new ScenePos(wMinX, y0, wMinZ), new ScenePos(wMaxX, y1, wMaxZ)));
        }
        // block boxes: the id carries the block cell. Cells on the ground row get no box.
        for (SceneState.BlockView block : state.blocks()) {
            // build draws any scale above zero, but blocks scaled under 0.5 get no box.
            if (block.at().y() < 1 || block.scale() < 0.5f) continue; // ghosts can't be marked
            float bx = (float) block.at().x();
            // The box is the unit cube at the lifted cell, whatever scale is drawn.
            float by = (float) block.at().y() + block.lift();
            float bz = (float) block.at().z();
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                // Here bit 1 picks z and bit 2 picks y, unlike the actor loop; it still visits all
                // 8 corners.
                projection.project(bx + (i & 1), by + ((i >> 2) & 1), bz + ((i >> 1) & 1), xy);
                minX = Math.min(minX, xy[0]); minY = Math.min(minY, xy[1]);
                maxX = Math.max(maxX, xy[0]); maxY = Math.max(maxY, xy[1]);
            }
            // A block at cell 3,2,-1 gets the id "block@3,2,-1".
            boxes.add(new ScreenBox(BLOCK_PREFIX + block.at().x() + "," + block.at().y() + "," + block.at().z(),
                    minX, minY, maxX, maxY,
                    new ScenePos(bx, by, bz), new ScenePos(bx + 1, by + 1, bz + 1)));
        }
        return boxes;
    }

    /**
     * Vertical lift of the drone visual for this actor; 0 if there is none.
     */
    public float droneLift(String actorId) {
        // Reflects the visual prepared by the last build; 0 until then or after the actor was
        // pruned.
        SceneDroneVisual visual = drones.get(actorId);
        return visual != null ? visual.lift() : 0f;
    }

    // ---- per-actor dispatch ------------------------------------------------------------------

    private void addActor(SceneFrame frame, ActorState actor, float time) {
        // Visuals and render states are prepared now, and the queued lambda submits them when the
        // frame is drawn.
        switch (actor.spec()) {
            case ActorSpec.Drone d -> {
                // prepare runs during build; the queued submit uses the same visual object later.
                SceneDroneVisual visual = drones.computeIfAbsent(actor.id(), k -> new SceneDroneVisual());
                visual.prepare(d.build(), d.scale(), actor, time);
                frame.add((ps, c) -> visual.submit(actor, ps, c));
            }
            case ActorSpec.Pilot p -> {
                ScenePilotVisual visual = pilots.computeIfAbsent(actor.id(), k -> new ScenePilotVisual());
                visual.prepare(actor, time);
                frame.add((ps, c) -> visual.submit(actor, ps, c));
            }
            case ActorSpec.Gate g -> {
                SceneGateVisual visual = gates.computeIfAbsent(actor.id(), k -> new SceneGateVisual());
                // pass the stacked base and whether another gate sits on top of this one
                visual.prepare(g, actor, gateBase(actor.id()), gateCovered(actor.id()), time);
                frame.add((ps, c) -> visual.submit(actor, ps, c));
            }
            case ActorSpec.Item item -> {
                ItemStack stack = SceneAssets.item(item.itemId(), actor.propCondition(0));
                if (stack.isEmpty()) return; // unregistered item: nothing to draw
                ItemStackRenderState render =
                        items.computeIfAbsent(actor.id(), k -> new ItemStackRenderState());
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The render state is refreshed on every build for the ground display context.
                mc.getItemModelResolver().updateForTopItem(render, stack,
                        net.minecraft.world.item.ItemDisplayContext.GROUND, mc.level, null, 0);
                // With spin on, a time of 45 adds 180 degrees; unlike remote and block actors, the
                // yaw here is not negated.
                float yaw = actor.yaw() + (item.spin() ? time * ITEM_SPIN_DEGREES_PER_TICK : 0f);
                float scale = item.scale() * actor.presence();
                float x = actor.position().x();
                float y = actor.position().y();
                float z = actor.position().z();
                float pitch = actor.pitch();
                float roll = actor.roll();
                frame.add((ps, c) -> {
                    ps.translate(x, y, z);
                    ps.rotate(Axis.YP, (float) Math.toRadians(yaw));
                    tilt(ps, pitch, roll);
                    ps.scale(scale, scale, scale);
                    render.submit(ps, c, LightCoordsUtil.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY, 0);
                });
            }
            case ActorSpec.Remote rc -> {
                // Every remote actor draws the same item, and nothing is drawn if it is not
                // registered.
                ItemStack stack = SceneAssets.item("propwash:remote");
                if (stack.isEmpty()) return;
                ItemStackRenderState render =
                        items.computeIfAbsent(actor.id(), k -> new ItemStackRenderState());
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // the actor's stick positions pose the remote's gimbals
                RemoteGimbalRenderer.Pose pose =
                        RemoteGimbalRenderer.Pose
                                .ofMode2(actor.leftX(), actor.leftY(), actor.rightX(), actor.rightY(),
                                        de.synetra.propwash.input.InputConfig.get().stickMode());
                // The model update runs as extractPosed's callback, with the pose passed
                // alongside.
                RemoteGimbalRenderer.extractPosed(stack, pose, () ->
                        mc.getItemModelResolver().updateForTopItem(render, stack,
                                net.minecraft.world.item.ItemDisplayContext.NONE,
                                mc.level, null, 0));
                float x = actor.position().x();
                float y = actor.position().y();
                float z = actor.position().z();
                float yaw = actor.yaw();
                float pitch = actor.pitch();
                float roll = actor.roll();
                float scale = rc.scale() * actor.presence();
                frame.add((ps, c) -> {
                    ps.translate(x, y, z);
                    ps.rotate(Axis.YP, (float) Math.toRadians(-yaw));
                    tilt(ps, pitch, roll);
                    ps.scale(scale, scale, scale);
                    // The lift comes after the scale, so in the world it is REMOTE_LIFT times
                    // scale; at scale 2 that is 0.9375.
                    ps.translate(0f, REMOTE_LIFT, 0f);
                    render.submit(ps, c, LightCoordsUtil.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY, 0);
                });
            }
            case ActorSpec.Block b -> {
                // a block actor: rendered at the actor's pose and presence
                BlockModelRenderState model = blockModel(b.block());
                if (model == null) return;
                float x = actor.position().x();
                float y = actor.position().y();
                float z = actor.position().z();
                float yaw = actor.yaw();
                float pitch = actor.pitch();
                float roll = actor.roll();
                // Only presence scales a block actor; the spec carries no scale of its own.
                float scale = actor.presence();
                frame.add((ps, c) -> {
                    ps.translate(x, y, z);
                    ps.rotate(Axis.YP, (float) Math.toRadians(-yaw));
                    tilt(ps, pitch, roll);
                    ps.scale(scale, scale, scale);
                    ps.translate(-0.5f, 0f, -0.5f); // centre the unit block on the actor's x/z
                    model.submit(ps, c,
                            LightCoordsUtil.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY, 0);
                });
            }
        }
    }

    /** Applies the negated pitch about X, then the negated roll about Z. */
    private static void tilt(com.mojang.blaze3d.vertex.PoseStack ps, float pitch, float roll) {
        // Pitch is applied before roll, and a zero angle adds no rotation.
        if (pitch != 0f) ps.rotate(Axis.XP, (float) Math.toRadians(-pitch));
        if (roll != 0f) ps.rotate(Axis.ZP, (float) Math.toRadians(-roll));
    }

    /** Collects the fully present gates and their geometry for stacking. */
    private void stackGates(SceneState state) {
        // Rebuilt from scratch on each build, so gates that left or faded drop out of the stack.
        gateIds.clear();
        gateGeometry.clear();
        for (ActorState actor : state.visibleActors()) {
            // The 0.999 threshold keeps gates that are still fading in or out out of the stack.
            if (actor.spec() instanceof ActorSpec.Gate gate && actor.presence() > 0.999F) {
                ScenePos pos = actor.position();
                gateIds.add(actor.id());
                gateGeometry.add(SceneGateVisual.geometry(gate, actor, pos.x(), pos.y(), pos.z()));
            }
        }
    }

    /** Where the gate rests; {@link GateStacking.Base#BAR} for gates not in the stack. */
    private GateStacking.Base gateBase(String id) {
        // A linear search, so looking up every gate costs time quadratic in the number of stacked
        // gates.
        int index = gateIds.indexOf(id);
        return index < 0 ? GateStacking.Base.BAR : GateStacking.base(gateGeometry, index);
    }

    /** Whether another gate is stacked on top of this one. */
    private boolean gateCovered(String id) {
        int index = gateIds.indexOf(id);
        // GateStacking.above returns a non-negative index when some gate rests on this one.
        return index >= 0 && GateStacking.above(gateGeometry, index) >= 0;
    }

    private @Nullable BlockModelRenderState blockModel(BlockSpec spec) {
        BlockModelRenderState cached = blockModels.get(spec);
        // Only hits are returned early; specs that fail to resolve are not cached and are looked
        // up again on every call.
        if (cached != null) return cached;
        net.minecraft.world.level.block.state.BlockState state = SceneAssets.block(spec);
        if (state == null) return null;
        if (resolver == null) {
            resolver = new BlockModelResolver(net.minecraft.client.Minecraft.getInstance().getModelManager());
        }
        BlockModelRenderState model = new BlockModelRenderState();
        // Resolves the model once per spec with the shared display context and caches it.
        resolver.update(model, state, DISPLAY);
        blockModels.put(spec, model);
        return model;
    }

    private void checkReload() {
        // drop cached models and visuals when the render resources change
        int now = DroneRenderResources.INSTANCE.generation();
        // The generation is unchanged, so every cache is still valid.
        if (now == generation) return;
        generation = now;
        // Clears block models, item states, drone and gate visuals, and the resolver; the next
        // build recreates them on demand.
        blockModels.clear();
        items.clear();
        drones.clear();
        gates.clear();
        resolver = null;
    }
}
