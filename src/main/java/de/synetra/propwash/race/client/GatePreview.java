package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.client.render.AfterWaterRenderTypes;
import de.synetra.propwash.drone.client.render.DroneGhost;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.FreeformGateItem;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateItem;
import de.synetra.propwash.race.GateMount;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GatePlacement;
import de.synetra.propwash.race.GatePoleItem;
import de.synetra.propwash.race.GatePoleLinks;
import de.synetra.propwash.race.GatePoles;
import de.synetra.propwash.race.GateSize;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.ui.client.theme.ThemeDraw;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The gate that would be placed right now, shown as a translucent ghost on the surface the player is
 * pointing at, before anything is spawned.
 *
 * <p>The ghost is drawn through the gate renderer: the frame, lamps and banner are filled into a
 * render state and submitted under a tinted material from
 * {@link de.synetra.propwash.drone.client.render.DroneGhost}.
 *
 * <p>Two cues sit on top:
 * <ul>
 *   <li>tint - a light one for a clear spot, red while something is in the way or the surface is refused;</li>
 *   <li>the arrow - drawn on every courseable element to show the direction it is placed with.</li>
 * </ul>
 */
public final class GatePreview {
    /**
     * Ghost tint for a spot where the gate can go; BLOCKED_TINT takes its place when the spot is
     * obstructed or refused. Both are handed to DroneGhost.tinted unchanged.
     */
    public static final int FREE_TINT = -1929379841;

    public static final int BLOCKED_TINT = -1929426368;
    /**
     * Arrow colours, read as ARGB by the arrow drawing. A colour of 0 means "no arrow" in
     * submitTinted, so none of these may be 0.
     */
    public static final int FREE_ARROW = -533463194;
    public static final int BLOCKED_ARROW = -520144080;

    /** Arrow half-length; it runs along the element's own axis. */
    private static final float ARROW_HALF = 1.1F;
    /**
     * SHAFT and HEAD are half-widths across the axis; HEAD_LENGTH runs from the neck to the tip.
     * With ARROW_HALF 1.1 the neck sits at 0.55, so the shaft spans -1.1 to 0.55 and the head 0.55
     * to 1.1.
     */
    private static final float SHAFT = 0.07F;
    private static final float HEAD = 0.32F;
    private static final float HEAD_LENGTH = 0.55F;

    /** The HUD hint's distance from the bottom edge. */
    private static final int HINT_BOTTOM = 76;
    /**
     * Horizontal padding on each side of the hint text.
     */
    private static final int HINT_PAD = 6;

    /** One state for the ghost, refilled for every submit. */
    private static final GateRenderState STATE = new GateRenderState();

    private GatePreview() {}

    /**
     * Where the held item is about to put what, whether that place is free, and whether the pole
     * sits on an existing gate.
     */
    public record Target(GateGeometry geometry, GateItem item, boolean free, GateMount.Surface surface,
            boolean allowed, boolean seated) {
        /**
         * For ordinary placements; only seated() builds a target with seated set.
         */
        public Target(GateGeometry geometry, GateItem item, boolean free, GateMount.Surface surface, boolean allowed) {
            this(geometry, item, free, surface, allowed, false);
        }
    }

    /** Whether a single-gate or a free-form preview is currently shown. */
    public static boolean visible() {
        return target(Minecraft.getInstance()) != null || FreeformPreview.visible();
    }

    /**
     * Where a {@code GateItem} would land, or null when the player holds nothing that places one.
     * Built from the same {@link GateItem#click} the use-handler runs.
     */
    public static GatePlacement.@Nullable Click click(LocalPlayer player, BlockHitResult hit) {
        // No hand holds a gate-placing item, so there is nothing to preview.
        InteractionHand hand = GateMountKeys.gateHand(player);
        if (hand == null) {
            return null;
        }
        // Built from the real hit so the preview and the use-handler see the same inputs and agree
        // on the result.
        BlockPlaceContext place = new BlockPlaceContext(player, hand, player.getItemInHand(hand), hit);
        return GateItem.click(place, hit.getBlockPos(), hit.getDirection(),
                hit.getLocation(), player.getEyePosition(), player.getYRot());
    }

    /** What the held item is about to place, or null when nothing places in this tick. */
    public static @Nullable Target target(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        // While any of these hold, neither the ghost nor the HUD hint appears.
        if (player == null || level == null || minecraft.gui.hud.isHidden()
                || player.isSpectator() || PilotSession.INSTANCE.isActive()
                || GateEditor.active()) {
            return null;
        }
        InteractionHand hand = GateMountKeys.gateHand(player);
        // Must run before the block-hit test: aiming at a gate gives an entity hit, which that
        // test would turn away.
        if (hand != null && player.getItemInHand(hand).getItem() instanceof GatePoleItem pole
                && minecraft.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof GateEntity seat) {
            return seated(player, level, pole, seat, hit.getLocation());
        }
        // A block hit of type MISS means the player aims at nothing placeable.
        if (hand == null || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // Free-form gates have their own preview.
        if (player.getItemInHand(hand).getItem() instanceof GateItem item && !(item instanceof FreeformGateItem)) {
            GatePlacement.Click click = click(player, hit);
            if (click == null) {
                return null;
            }
            GateGeometry geometry = item.placement(click, GateMountKeys.preference());
            // free depends on allowed, so a refused spot is never reported free; the HUD uses
            // allowed to tell "blocked" from "not allowed".
            boolean allowed = player.mayBuild() && item.allowed(click);
            // insideWorld comes first, so free is only asked about a geometry inside the world.
            boolean free = allowed && GateItem.insideWorld(level, geometry)
                    && GateItem.free(level, geometry, GateStacking.placedBase(geometry), false);
            return new Target(geometry, item, free, click.surface(), allowed);
        }
        return null;
    }

    /**
     * A pole about to sit on {@code seat}, using {@link GatePoles#onSeat}; anything refused is tinted
     * as blocked instead of vanishing.
     */
    private static @Nullable Target seated(LocalPlayer player, ClientLevel level, GatePoleItem item, GateEntity seat, Vec3 at) {
        // Null when the hit point maps to no spot on the seat; then no ghost is shown.
        GatePoleLinks.Target target = GatePoleLinks.target(seat, at.x, at.z);
        if (target == null) {
            return null;
        }
        GatePlacement.Preference preference = GateMountKeys.preference();
        GateGeometry geometry = GatePoles.onSeat(target.seat(), preference.variant(CourseElement.GATE_POLE), 4.0);
        boolean allowed = player.mayBuild();
        boolean free = allowed && target.refusal() == GatePoles.Refusal.NONE && GatePoleItem.fits(level, geometry);
        // Seated poles always report the FLOOR surface; seated set skips the arrow and picks the
        // seated hint.
        return new Target(geometry, item, free, GateMount.Surface.FLOOR, allowed, true);
    }

    /** Submits the ghost through the current frame's shared gate renderer ({@code GateRenderer.current}). */
    static void submit(SubmitNodeCollector collector, PoseStack poseStack, LevelRenderState levelState) {
        Minecraft minecraft = Minecraft.getInstance();
        Target target = target(minecraft);
        // Without a single-gate target the free-form preview gets its turn.
        GateRenderer renderer = GateRenderer.current();
        // The free-form preview is submitted whether or not a gate renderer exists this frame.
        if (target == null) {
            FreeformPreview.submit(collector, poseStack, levelState);
            return;
        }
        // Without a renderer for this frame the single-gate ghost is skipped.
        if (renderer == null) {
            return;
        }
        GateGeometry gate = target.geometry();
        if (target.seated()) {
            // Seated poles stand on a stacked base and carry no arrow.
            submitTinted(renderer, gate, target.item().size(),
                    target.free() ? FREE_TINT : BLOCKED_TINT, 0, GateStacking.Base.STACKED,
                    minecraft.level, collector, poseStack, levelState.cameraRenderState.pos);
            return;
        }
        submitGhost(renderer, gate, target.item(), target.free(),
                minecraft.level, collector, poseStack, levelState.cameraRenderState.pos);
    }

    /** A single-gate ghost: tint and arrow colour from the {@code free} verdict. */
    public static void submitGhost(GateRenderer renderer, GateGeometry gate, GateItem item, boolean free,
            @Nullable ClientLevel level, SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera) {
        submitGhost(renderer, gate, item.size(), free, level, collector, poseStack, camera);
    }

    /**
     * The same ghost from the {@link GateSize} and the placement verdict alone, for callers whose
     * gate is not an item in a hand.
     */
    public static void submitGhost(GateRenderer renderer, GateGeometry gate, GateSize size, boolean free,
            @Nullable ClientLevel level, SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera) {
        submitTinted(renderer, gate, size, free ? FREE_TINT : BLOCKED_TINT,
                free ? FREE_ARROW : BLOCKED_ARROW, level, collector, poseStack, camera);
    }

    /**
     * An arrowColor of 0 draws no arrow; the base comes from ghostBase.
     */
    public static void submitTinted(GateRenderer renderer, GateGeometry gate, GateSize size, int tint, int arrowColor,
            @Nullable ClientLevel level, SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera) {
        submitTinted(renderer, gate, size, tint, arrowColor, ghostBase(gate), level, collector, poseStack, camera);
    }

    /** The base shape a ghost carries: a pole's own base, otherwise the placed one. */
    private static GateStacking.Base ghostBase(GateGeometry gate) {
        return GatePoles.pole(gate)
                ? GatePoles.base(gate.mount(), false)
                : GateStacking.placedBase(gate);
    }

    public static void submitTinted(GateRenderer renderer, GateGeometry gate, GateSize size, int tint, int arrowColor,
            GateStacking.Base base, @Nullable ClientLevel level, SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera) {
        // STATE is shared, so it is refilled right before the body and arrow read it; a fill for
        // another gate in between would draw the wrong shape.
        fillGhost(renderer, gate, size, base, level);
        poseStack.pushPose();
        // The state is filled at the origin; this moves it to the gate, relative to the camera.
        poseStack.translate(gate.x() - camera.x, gate.y() - camera.y, gate.z() - camera.z);
        renderer.submitBody(STATE, poseStack, DroneGhost.tinted(collector, tint));
        // Both must hold: a zero colour or a non-courseable kind draws no arrow.
        if (arrowColor != 0 && gate.kind().courseable()) {
            arrowAt(gate, arrowColor, collector, poseStack);
        }
        poseStack.popPose();
    }

    /** Just the direction mark for a gate, without its body; nothing for non-courseable elements. */
    public static void submitArrow(GateRenderer renderer, GateGeometry gate, GateSize size, int color,
            @Nullable ClientLevel level, SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera) {
        if (!gate.kind().courseable()) {
            return;
        }
        // Filled even though no body is drawn, because arrowAt takes its frame from STATE.
        fillGhost(renderer, gate, size, ghostBase(gate), level);
        poseStack.pushPose();
        poseStack.translate(gate.x() - camera.x, gate.y() - camera.y, gate.z() - camera.z);
        arrowAt(gate, color, collector, poseStack);
        poseStack.popPose();
    }

    /** Fills one gate into the shared render state, posed at the origin, full bright and without outline. */
    private static void fillGhost(GateRenderer renderer, GateGeometry gate, GateSize size, GateStacking.Base base,
            @Nullable ClientLevel level) {
        renderer.fill(STATE, gate.at(0, 0, 0), size, base, false, GateRenderer.Marking.NONE, 0, -1, level);
        // Full-bright light coordinates.
        STATE.lightCoords = LightCoordsUtil.FULL_BRIGHT;
        STATE.outlineColor = 0;
    }

    /** The direction arrow, laid in the gate's frame at half its height. */
    private static void arrowAt(GateGeometry gate, int color, SubmitNodeCollector collector, PoseStack poseStack) {
        poseStack.pushPose();
        GateRenderer.toFrame(STATE, poseStack);
        // Elements other than gates get an extra frame from the element renderer before the arrow.
        if (!gate.gate()) {
            CourseElementRenderer.arrowFrame(STATE, poseStack);
        }
        poseStack.translate(0.0F, (float) gate.height() * 0.5F, 0.0F);
        collector.submitCustomGeometry(poseStack, AfterWaterRenderTypes.ghost(BoxDraw.WHITE_TEXTURE),
                (pose, buffer) -> arrow(pose, buffer, color));
        poseStack.popPose();
    }

    /**
     * A shaft and a tapered head. The shaft's tail fades to a translucent version of the colour.
     */
    private static void arrow(PoseStack.Pose pose, VertexConsumer buffer, int color) {
        // Only the shaft's rear edge uses this colour, so the shaft fades from full colour at the
        // neck to alpha 0.35 at the tail.
        int tail = ARGB.color(0.35F, color);
        float tip = ARROW_HALF;
        float neck = ARROW_HALF - HEAD_LENGTH;

        // Two crossed planes, so the arrow is visible from every side.
        for (int plane = 0; plane < 2; plane++) {
            boolean vertical = plane == 1;
            // The shaft, from -ARROW_HALF to the neck: tail colour at the back, full colour at the
            // front.
            quad(pose, buffer, vertical, -SHAFT, -ARROW_HALF, tail, SHAFT, -ARROW_HALF, tail, SHAFT, neck, color, -SHAFT, neck, color);
            // The head repeats the tip vertex, so the quad collapses to a triangle.
            quad(pose, buffer, vertical, -HEAD, neck, color, HEAD, neck, color, 0, tip, color, 0, tip, color);
        }
    }

    /** A quad wound both ways so backface culling cannot eat it; {@code vertical} turns it into the second crossing face. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, boolean vertical,
            float a0, float z0, int c0, float a1, float z1, int c1,
            float a2, float z2, int c2, float a3, float z3, int c3) {
        float[][] points = {{a0, z0}, {a1, z1}, {a2, z2}, {a3, z3}};
        int[] colors = {c0, c1, c2, c3};
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                // The second pass walks the vertices backwards, giving the opposite winding.
                int k = pass == 0 ? i : 3 - i;
                float a = points[k][0];
                float z = points[k][1];
                // The vertical face puts the across-axis offset on y instead of x; z stays the
                // arrow's length axis.
                if (vertical) {
                    RaceLineRenderer.vertex(pose, buffer, 0, a, z, colors[k]);
                } else {
                    RaceLineRenderer.vertex(pose, buffer, a, 0, z, colors[k]);
                }
            }
        }
    }

    /** The hint for the held gate: where it would land and which keys turn it. */
    static void extractHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        Target target = target(minecraft);
        if (target == null) {
            FreeformPreview.extractHud(graphics, deltaTracker);
            return;
        }
        Font font = minecraft.font;
        // An element describes its own geometry; a gate describes the mount chosen for the surface it rests on.
        GatePlacement.Preference preference = GateMountKeys.preference();
        GateMount.Surface surface = target.surface();
        boolean element = !target.geometry().gate();
        boolean pole = GatePoles.pole(target.geometry());
        Component pose = element ? GateMounting.describe(target.geometry())
                : GateMounting.describe(preference.mount(surface), preference.turn(surface), preference.fine(surface));
        // Only used when the spot is not free. The floor-only message wins for non-pole elements
        // off the floor; otherwise allowed picks between blocked and not allowed.
        String refusal = element && !pole && (surface != GateMount.Surface.FLOOR)
                ? "propwash.race.element.preview_floor_only"
                : (target.allowed() ? "propwash.race.mount.preview_blocked" : "propwash.race.mount.preview_not_allowed");
        // A free spot shows just the pose; a refused one wraps the pose in the refusal message.
        Component status = target.free() ? pose : Component.translatable(refusal, pose);
        String hint;
        if (pole) {
            hint = target.seated() ? "propwash.race.pole.hint_seated" : "propwash.race.pole.hint";
        } else {
            hint = element ? "propwash.race.element.hint" : "propwash.race.mount.hint";
        }
        // The same key name fills both arguments of the hint text.
        Component keys = Component.translatable(hint,
                GateMountKeys.keyName(), GateMountKeys.keyName());

        // The shared notice bar with two lines: status and key hint.
        int width = Math.max(font.width(status), font.width(keys)) + HINT_PAD * 2 + 2;
        int centerX = graphics.guiWidth() / 2;
        int bottom = graphics.guiHeight() - HINT_BOTTOM;
        // Two lines plus 8 pixels of spacing; with the 9-pixel font line the bar is 26 pixels
        // tall.
        int top = bottom - font.lineHeight * 2 - 8;
        int accent = target.free() ? 0xFFFFBB00 : 0xFFE53935;
        // Halving with integer division drops a pixel for odd widths.
        ThemeDraw.notice(graphics, centerX - width / 2, top, centerX + width / 2, bottom, accent, 1.0F);
        graphics.centeredText(font, status, centerX + 1, top + 4,
                target.free() ? 0xFFE8E8E8 : 0xFFFF8A80);
        graphics.centeredText(font, keys, centerX + 1, top + 5 + font.lineHeight, 0xFFB0B0B0);
    }
}
