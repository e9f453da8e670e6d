/*
 * Renders placed race gates, course elements, poles and freeform gates, and the editor's preview
 * of a gate being replaced. Rendering runs in two stages: extractRenderState, or submitEdited for
 * previews, fills a GateRenderState through the fill overloads, and submit then dispatches on the
 * state's kind to the body and marking drawers. A gate body is drawn as the whole fitted kit
 * model, as tiled piece models for non-standard sizes, or as plain boxes when no frame model
 * resolves. The constructor checks the resource manager once for which model files exist. Item
 * stacks, per-size fits and number labels are cached in maps and arrays for the renderer's
 * lifetime, and the light color comes from the client race tracker.
 */
package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.CourseToolItem;
import de.synetra.propwash.race.FreeformRegion;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateMount;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GatePoles;
import de.synetra.propwash.race.GateSize;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.race.GateTilt;
import de.synetra.propwash.race.LapTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders a {@link GateEntity}: the fitted kit models (frame, tinted lights,
 * start frame and banner), tiled piece models for non-standard sizes, or a
 * box fallback when no model exists, plus chevrons, halo, exit marks,
 * plate and labels. Course elements and freeform gates are delegated to
 * their own renderers.
 */
public final class GateRenderer extends EntityRenderer<GateEntity, GateRenderState> {
    /**
     * Opaque ARGB colors. lightColor picks one of the five LIGHT_* values for each gate from the
     * race state, and pulse blends from LIGHT_WHITE toward LIGHT_GREEN.
     */
    public static final int LIGHT_WHITE = 0xFFFFFFFF;
    public static final int LIGHT_GREEN = 0xFF33FF66;
    public static final int LIGHT_IDLE = 0xFF8A8A8A;
    public static final int LIGHT_RED = 0xFFFF3B30;
    public static final int LIGHT_AMBER = 0xFFFFA726;
    public static final int FRAME_COLOR = 0xFF3A3F47;
    public static final int EXIT_COLOR = 0xFFFF3B30;
    public static final int EXIT_TEXT_COLOR = 0xFF9AA0A8;

    /**
     * BANNER_HEIGHT and BANNER_DEPTH size the box that stands in for the banner. BANNER_CAP is the
     * length kept at each end for the cap pieces of a tiled banner. The plate is PLATE_HEIGHT tall
     * and PLATE_DEPTH thick, so its faces lie at ±0.06.
     */
    public static final float BANNER_HEIGHT = 1.0f;
    public static final float BANNER_DEPTH = 0.125f;
    public static final float BANNER_CAP = 0.5f;
    public static final float PLATE_HEIGHT = 0.8f;
    public static final float PLATE_DEPTH = 0.12f;
    /**
     * Number of floor chevrons. It is also the divisor that staggers their wave phases in
     * chevronBrightness.
     */
    public static final int CHEVRONS = 3;

    /**
     * pulse rounds its wave to multiples of 1/12, which gives at most 13 distinct tints and so at
     * most 13 cached tinted stacks per lights model.
     */
    private static final int PULSE_STEPS = 12;
    /**
     * The fallback light boxes are inset from each frame edge by this fraction of the frame
     * thickness.
     */
    private static final float LIGHT_INSET = 0.3f;
    private static final float CORNER_HALF_DEPTH = 0.3125f;
    /**
     * Added to the half depth so the start halo sits beyond the frame's light strips.
     */
    private static final float LIGHT_THICKNESS = 0.03125f;
    /**
     * Chevron layout along -z, in front of the entry face: centres at -1.0, -1.85 and -2.7, each
     * 0.6 long on the z axis, 0.2 thick, and lifted 0.035 above the floor.
     */
    private static final float CHEVRON_FIRST = 1.0f;
    private static final float CHEVRON_STEP = 0.85f;
    private static final float CHEVRON_HALF_LENGTH = 0.3f;
    private static final float CHEVRON_THICKNESS = 0.2f;
    private static final float CHEVRON_LIFT = 0.035f;
    /**
     * Phase added per tick, so one wave takes 20 ticks. CHEVRON_MIN is the dimmest a chevron gets.
     */
    private static final float CHEVRON_WAVE = 0.05f;
    private static final float CHEVRON_MIN = 0.35f;
    /**
     * The halo band is HALO_WIDTH wide, and its outer edge peaks at HALO_ALPHA before the pulse
     * scales it. RIM is both the width of the plate rim and the height and inset of the exit bar.
     */
    private static final float HALO_WIDTH = 0.32f;
    private static final float HALO_ALPHA = 0.6f;
    private static final float RIM = 0.06f;
    /**
     * Half the side length of each square exit mark, so each mark is 0.22 across.
     */
    private static final float EXIT_MARK = 0.11f;
    private static final float EXIT_ALPHA = 0.75f;
    /**
     * NUMBER_HEIGHT lifts the banner label above the top bar and caps the plate text at
     * NUMBER_HEIGHT / GLYPH_HEIGHT, about 0.071 per font unit. Exit-side plate text is scaled by
     * EXIT_TEXT_SCALE. Labels keep TEXT_MARGIN free at each side.
     */
    private static final float NUMBER_HEIGHT = 0.5f;
    private static final float BANNER_TEXT_HEIGHT = 0.42f;
    private static final float EXIT_TEXT_SCALE = 0.6f;
    private static final float TEXT_MARGIN = 0.08f;
    /**
     * Font line height in font units. It is used to centre text vertically and to turn a target
     * height into a scale.
     */
    private static final float GLYPH_HEIGHT = 7.0f;
    // Small offset that keeps marks and text off coplanar faces.
    private static final float FACE_GAP = 0.012f;
    /**
     * NAME_DROP lowers a covered gate's tag below its top bar. PLATE_GAP separates a covered
     * gate's plate from the left post. NAME_LIFT raises the tag of a mounted or tilted gate above
     * its bounding box.
     */
    private static final double NAME_DROP = 0.35;
    private static final float PLATE_GAP = 0.0625f;
    private static final float NAME_LIFT = 0.3f;
    /**
     * Tolerance for the end conditions of the tiling loops, and the smallest model extent fit
     * accepts before treating a model as degenerate.
     */
    private static final double TILE_EPSILON = 1.0e-4;
    // Minimum horizontal share of a tilted gate's normal for chevrons laid
    // under the gate instead of on its floor.
    private static final double LEVEL_CHEVRONS = 0.6;
    // Fill used for freeform previews in the editor.
    private static final float EDITED_FILL = 0.55f;

    /** The live instance, for rendering paths outside an entity renderer's arguments. */
    private static @Nullable GateRenderer current;

    /**
     * Resolves the paper item stacks built by stack and pieceStack into renderable item states.
     */
    private final ItemModelResolver items;
    /**
     * Indexed by GateSize ordinal. modelPresent records whether the frame json exists.
     * startPresent records whether both the start frame and the banner json exist.
     */
    private final boolean[] modelPresent = new boolean[GateSize.values().length];
    private final boolean[] startPresent = new boolean[GateSize.values().length];
    // A base variant is used only when its frame, lights and start frame
    // models all exist; otherwise the bar kit is used.
    private final boolean[][] variantPresent = new boolean[GateSize.values().length][GateStacking.Base.values().length];
    // Scratch item state for measuring the shared frame model in fit().
    private final ItemStackRenderState probe = new ItemStackRenderState();
    /**
     * Per-size fits, null until fit succeeds. A failed measurement is not cached, so it is retried
     * on the next fill.
     */
    private final Fit[] fits = new Fit[GateSize.values().length];
    /**
     * Indexed by Part ordinal. Only PLATE and HANGER are ever set, by updatePart.
     */
    private final PartFit[] partFits = new PartFit[Part.values().length];
    // Tiled rendering needs every piece model; a missing one disables it.
    private final boolean piecesPresent;
    // The plate and hanger models must both exist for mount parts.
    private final boolean mountPartsPresent;
    /**
     * Handles fill and submission for non-gate course elements.
     */
    private final CourseElementRenderer elements;

    /**
     * Item stack caches keyed by the packed longs from stack and pieceStack, plus the label text
     * for each gate number. Entries are added on first use and kept.
     */
    private final Map<Long, ItemStack> stacks = new HashMap<>();
    private final Map<Long, ItemStack> pieceStacks = new HashMap<>();
    private final Map<Integer, FormattedCharSequence> numbers = new HashMap<>();
    // Reused state for editor previews.
    private final GateRenderState edited = new GateRenderState();
    /**
     * Created lazily on first use and shared by all renderer instances.
     */
    private static @Nullable RenderType glowType;
    private static @Nullable RenderType solidType;

    /**
     * Maps model space to gate space. Each model point is shifted by (-x, -bottom, -z), scaled by
     * scale and turned 90° about Y when rotate is set, so that the model's bottom centre lands on
     * the gate origin.
     */
    private record Fit(float scale, float x, float bottom, float z, boolean rotate) {}
    /** A mount part model's anchor, measured the same way as {@link Fit}. */
    private record PartFit(float x, float bottom, float z) {}

    /**
     * Checks every model file once at construction. The results decide between model, tiled and
     * box rendering for the life of this renderer. Each construction replaces the static current
     * instance.
     */
    public GateRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemModelResolver();
        this.shadowRadius = 0.0f;
        for (GateSize size : GateSize.values()) {
            // These are resource file paths under models/gate/. The item model ids built by
            // frameModelId and the other id methods use a different path, race/gate_*.
            Identifier frame = Constants.id("models/gate/" + size.key() + "_frame.json");
            modelPresent[size.ordinal()] = context.getResourceManager().getResource(frame).isPresent();
            Identifier start = Constants.id("models/gate/" + size.key() + "_start_frame.json");
            Identifier banner = Constants.id("models/gate/" + size.key() + "_banner.json");
            startPresent[size.ordinal()] = context.getResourceManager().getResource(start).isPresent()
                && context.getResourceManager().getResource(banner).isPresent();
            for (GateStacking.Base base : GateStacking.Base.values()) {
                String suffix = variantSuffix(base);
                // A base counts as present only if all three of its suffixed files exist. BAR,
                // whose suffix is empty, is always marked present, so it can serve as the fallback
                // in fill.
                variantPresent[size.ordinal()][base.ordinal()] = suffix.isEmpty() || (
                    context.getResourceManager()
                        .getResource(Constants.id("models/gate/" + size.key() + "_frame" + suffix + ".json"))
                        .isPresent()
                        && context.getResourceManager()
                            .getResource(Constants.id("models/gate/" + size.key() + "_lights" + suffix + ".json"))
                            .isPresent()
                        && context.getResourceManager()
                            .getResource(Constants.id("models/gate/" + size.key() + "_start_frame" + suffix + ".json"))
                            .isPresent()
                );
            }
        }
        mountPartsPresent = context.getResourceManager().getResource(Constants.id("models/gate/mount_plate.json")).isPresent()
            && context.getResourceManager().getResource(Constants.id("models/gate/hanger.json")).isPresent();
        // Every Piece is checked, including the hanger and pole pieces, so a single absent piece
        // file turns off tiling and straps.
        boolean pieces = true;
        for (Piece piece : Piece.values()) {
            pieces &= context.getResourceManager()
                .getResource(Constants.id("models/gate/piece/" + piece.key() + ".json")).isPresent();
        }
        piecesPresent = pieces;
        // Shares this renderer's item resolver and resource manager.
        elements = new CourseElementRenderer(items, context.getResourceManager());
        current = this;
    }

    /** The active instance for rendering paths outside an entity renderer's arguments. */
    public static @Nullable GateRenderer current() {
        return current;
    }

    /** The model name suffix of each base variant. */
    public static String variantSuffix(GateStacking.Base base) {
        // The suffix is appended after _frame, _lights and _start_frame, both in the resource
        // paths checked by the constructor and in the item model ids.
        return switch (base) {
            case BAR -> "";
            case LEGS -> "_legs";
            case STACKED -> "_stacked";
            case MOUNTED -> "_mount";
        };
    }

    /**
     * The single-argument overloads use the BAR base. The returned ids have the form
     * race/gate_<size key>_frame<suffix> in Constants' namespace.
     */
    public static Identifier frameModelId(GateSize size) {
        return frameModelId(size, GateStacking.Base.BAR);
    }

    public static Identifier frameModelId(GateSize size, GateStacking.Base base) {
        return Constants.id("race/gate_" + size.key() + "_frame" + variantSuffix(base));
    }

    public static Identifier lightsModelId(GateSize size) {
        return lightsModelId(size, GateStacking.Base.BAR);
    }

    public static Identifier lightsModelId(GateSize size, GateStacking.Base base) {
        return Constants.id("race/gate_" + size.key() + "_lights" + variantSuffix(base));
    }

    public static Identifier startFrameModelId(GateSize size) {
        return startFrameModelId(size, GateStacking.Base.BAR);
    }

    public static Identifier startFrameModelId(GateSize size, GateStacking.Base base) {
        return Constants.id("race/gate_" + size.key() + "_start_frame" + variantSuffix(base));
    }

    /**
     * The banner has no base variants, so every base uses the same banner model.
     */
    public static Identifier bannerModelId(GateSize size) {
        return Constants.id("race/gate_" + size.key() + "_banner");
    }

    /**
     * The plate and hanger models are shared by all sizes. stack uses MEDIUM and BAR as their
     * cache key.
     */
    public static Identifier mountPlateModelId() {
        return Constants.id("race/gate_mount_plate");
    }

    public static Identifier hangerModelId() {
        return Constants.id("race/gate_hanger");
    }

    /**
     * The gate's orientation as a quaternion built from its basis: +x along
     * the side, +y up the panel, +z along the normal through the opening.
     */
    public static void rotation(Quaternionf out, GateGeometry gate) {
        // JOML's Matrix3f constructor takes its arguments column by column, so the columns are
        // side, up and normal, and the quaternion maps local x, y and z onto those axes.
        // setFromNormalized assumes an orthonormal basis, and normalize removes float drift.
        out.setFromNormalized(new Matrix3f(
            (float) gate.sideX(), (float) gate.sideY(), (float) gate.sideZ(),
            (float) gate.upX(), (float) gate.upY(), (float) gate.upZ(),
            (float) gate.normalX(), (float) gate.normalY(), (float) gate.normalZ()
        )).normalize();
    }

    /** What a gate's label shows. */
    public enum Marking { NONE, NUMBER, START }

    /**
     * The tileable fragments of a gate, loaded from
     * {@code models/gate/piece/<key>.json}; {@code led_*} pieces are tinted
     * with the light color.
     */
    public enum Piece {
        /**
         * Declaration order matters. frame() treats every constant up to FOOT_RIGHT as frame
         * geometry, ordinals index state.pieces, and pieceStack packs the ordinal into its cache
         * key.
         */
        CORNER_LEFT("corner_left"),
        CORNER_RIGHT("corner_right"),
        TEE_LEFT("tee_left"),
        TEE_RIGHT("tee_right"),
        POST_LEFT("post_left"),
        POST_LEFT_HALF("post_left_half"),
        POST_RIGHT("post_right"),
        POST_RIGHT_HALF("post_right_half"),
        BAR_BOTTOM("bar_bottom"),
        BAR_BOTTOM_HALF("bar_bottom_half"),
        BAR_TOP("bar_top"),
        BAR_TOP_HALF("bar_top_half"),
        FOOT_LEFT("foot_left"),
        FOOT_RIGHT("foot_right"),
        LED_POST_LEFT("led_post_left"),
        LED_POST_LEFT_HALF("led_post_left_half"),
        LED_POST_RIGHT("led_post_right"),
        LED_POST_RIGHT_HALF("led_post_right_half"),
        LED_BOTTOM_OUTER("led_bottom_outer"),
        LED_BOTTOM_OUTER_HALF("led_bottom_outer_half"),
        LED_BOTTOM_INNER("led_bottom_inner"),
        LED_BOTTOM_INNER_HALF("led_bottom_inner_half"),
        LED_TOP("led_top"),
        LED_TOP_HALF("led_top_half"),
        BANNER_CAP_LEFT("banner_cap_left"),
        BANNER_CAP_RIGHT("banner_cap_right"),
        BANNER_PANEL("banner_panel"),
        BANNER_PANEL_HALF("banner_panel_half"),
        HANGER_CLAMP("hanger_clamp"),
        HANGER_STRAP("hanger_strap"),
        HANGER_CEILING_PLATE("hanger_ceiling_plate"),
        POLE_END("pole_end"),
        POLE_TEE("pole_tee"),
        POLE_FOOT("pole_foot");

        private final String key;

        Piece(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /** Tinted glow geometry. */
        public boolean lights() {
            // These pieces are tinted with the gate's light color in fillPieces and drawn at full
            // brightness in submitTiled.
            return key.startsWith("led_");
        }

        /** Frame geometry, which has a start-gate texture. */
        public boolean frame() {
            // Covers the fourteen constants CORNER_LEFT (0) through FOOT_RIGHT (13). Only these
            // get the start_ model when the gate is a start gate.
            return ordinal() <= FOOT_RIGHT.ordinal();
        }

        /** Start banner geometry. */
        public boolean banner() {
            return key.startsWith("banner_");
        }

        /** The hanging mount's strap parts. */
        public boolean hanger() {
            return key.startsWith("hanger_");
        }
    }

    public static Identifier pieceModelId(Piece piece, boolean start) {
        // For example, POST_LEFT on a start gate gives race/gate_piece_start_post_left, while
        // LED_TOP on a start gate stays race/gate_piece_led_top because it is not a frame piece.
        return Constants.id("race/gate_piece_" + (start && piece.frame() ? "start_" : "") + piece.key());
    }

    public static Marking marking(GateEntity gate) {
        // Index 0 is the start gate. Callers display gateIndex + 1 as the number.
        if (!gate.inCourse()) return Marking.NONE;
        return gate.gateIndex() == 0 ? Marking.START : Marking.NUMBER;
    }

    @Override
    public GateRenderState createRenderState() {
        return new GateRenderState();
    }

    /** Gates the editor is replacing are skipped; their preview submits through {@link #submitEdited}. */
    @Override
    public boolean shouldRender(GateEntity entity, Frustum culler, double camX, double camY, double camZ, float partialTicks) {
        // Skipping the replaced entity keeps it from being drawn in the same place as its edited
        // preview.
        return !GateEditor.replaces(entity) && super.shouldRender(entity, culler, camX, camY, camZ, partialTicks);
    }

    /** Submits an editor preview of the gate with the given geometry, in place of the replaced gate. */
    public void submitEdited(GateEntity entity, GateGeometry geometry, PoseStack poseStack, SubmitNodeCollector collector, Vec3 camera, float ageInTicks) {
        // All previews share the single edited state, so each call overwrites the previous one.
        // Nothing from that state should be kept after this call.
        GateRenderState state = edited;
        Level level = entity.level();
        Marking marking = marking(entity);
        int number = entity.gateIndex() + 1;
        if (geometry.freeform()) {
            // A freeform gate outside a course uses this fixed color instead of lightColor's idle
            // value. Previews always use full fill.
            int light = entity.inCourse() ? lightColor(entity, ageInTicks) : 0xFFB4B4B4;
            fill(state, geometry.at(0, 0, 0), null, marking, number, light, EDITED_FILL);
        } else {
            // Poles derive their base from the mount and support; other
            // kinds from the placed geometry.
            GateStacking.Base base = entity.kind() == CourseElement.GATE_POLE
                ? GatePoles.base(geometry.mount(), entity.supported())
                : GateStacking.placedBase(geometry);
            // Previews are never covered, so they always get the uncovered banner or plate layout.
            fill(state, geometry.at(0, 0, 0), entity.size(), base, false, marking, number, lightColor(entity, ageInTicks), level);
        }
        // Light is sampled at the edited geometry's centre, not at the entity, because the preview
        // may have moved away from it.
        BlockPos lightAt = BlockPos.containing(geometry.centerX(), geometry.centerY(), geometry.centerZ());
        state.lightCoords = LightCoordsUtil.pack(
            level.getBrightness(LightLayer.BLOCK, lightAt),
            level.getBrightness(LightLayer.SKY, lightAt)
        );
        // A zero outline color and a null name tag keep the preview free of the outline and name
        // tag that the normal entity path would draw.
        state.outlineColor = 0;
        state.ageInTicks = ageInTicks;
        state.distanceToCameraSq = camera.distanceToSqr(geometry.centerX(), geometry.centerY(), geometry.centerZ());
        state.nameTag = null;

        poseStack.pushPose();
        // The preview is placed relative to the camera by hand, since it is not drawn at the
        // entity's own position.
        poseStack.translate(geometry.x() - camera.x, geometry.y() - camera.y, geometry.z() - camera.z);
        if (geometry.freeform()) FreeformGateRenderer.submit(this, state, poseStack, collector);
        else {
            submitBody(state, poseStack, collector);
            // Poles have no markings; other elements bring their own.
            if (state.kind == CourseElement.GATE_POLE) { poseStack.popPose(); return; }
            if (state.kind != CourseElement.GATE) elements.submitMarkings(this, state, poseStack, collector);
            else if (state.marking != Marking.NONE) {
                submitMarkings(state, poseStack, collector);
            }
        }
        poseStack.popPose();
    }

    @Override
    public void extractRenderState(GateEntity entity, GateRenderState state, float partialTicks) {
        // super runs first because lightColor below reads state.ageInTicks, which the base
        // extraction sets.
        super.extractRenderState(entity, state, partialTicks);
        if (entity.kind() == CourseElement.FREEFORM) {
            extractFreeform(entity, state, partialTicks);
            return;
        }
        // Carried gates are drawn in the covered layout, the same as covered ones.
        fill(
            state,
            entity.geometry().at(0, 0, 0),
            entity.size(),
            entity.base(),
            entity.covered() || entity.carrying(),
            marking(entity),
            entity.gateIndex() + 1,
            lightColor(entity, state.ageInTicks),
            entity.level()
        );
        // A covered gate's name tag sits just below its top bar.
        if (state.covered && state.nameTag != null) {
            // For example, a gate 2 tall with a 0.2 frame gets its tag at y = 2 - 0.2 - 0.35 =
            // 1.45, relative to the entity.
            state.nameTagAttachment = new Vec3(0, state.height - state.size.frame() - NAME_DROP, 0);
        } else if (state.mount != GateMount.STANDING || !state.tilt.none()) {
            // Mounted and tilted gates take the tag from their bounding box:
            // a small gap above its top, over its centre.
            AABB box = entity.getBoundingBox();
            // The offsets are taken from the entity's position because the attachment point is
            // entity-relative. The box may not be centred on the entity when the gate is mounted
            // or tilted.
            state.nameTagAttachment = new Vec3(
                (box.minX + box.maxX) * 0.5 - entity.getX(),
                box.maxY - entity.getY() + NAME_LIFT,
                (box.minZ + box.maxZ) * 0.5 - entity.getZ()
            );
        }
    }

    /**
     * Freeform gates fill with an approach-based fill amount; the next gate
     * of the course being raced is kept well lit.
     */
    private void extractFreeform(GateEntity entity, GateRenderState state, float partialTicks) {
        GateGeometry geometry = entity.geometry();
        Marking marking = marking(entity);
        // This duplicates the idle color choice made in submitEdited for freeform gates.
        int light = entity.inCourse() ? lightColor(entity, state.ageInTicks) : 0xFFB4B4B4;
        Vec3 viewer = FreeformGateRenderer.viewer(partialTicks);
        // With no viewer the fill is 0. Otherwise it comes from how the viewer is approaching the
        // gate.
        float fill = viewer == null ? 0f : FreeformGateRenderer.approach(geometry, viewer);
        ClientRaceTracker tracker = ClientRaceTracker.INSTANCE;
        // All four conditions must hold: the gate is in a course, that course is the tracker's, a
        // race is running, and this gate is the next one. The fill is then raised to at least
        // 0.85.
        if (entity.inCourse() && entity.courseId() == tracker.courseId()
            && tracker.tracker().racing() && entity.gateIndex() == tracker.nextGateIndex()) {
            fill = Math.max(fill, 0.85f);
        }
        fill(state, geometry.at(0, 0, 0), entity, marking, entity.gateIndex() + 1, light, fill);
        FreeformRegion region = geometry.region();
        if (region != null && state.nameTag != null) {
            // The tag rides above the region itself rather than the bounding box.
            double top = region.horizontal() ? 0.9 : region.height() * 0.5 + 0.4;
            state.nameTagAttachment = new Vec3(
                geometry.centerX() - entity.getX(),
                top,
                geometry.centerZ() - entity.getZ()
            );
        }
    }

    /** Fills the state for a freeform gate. */
    public void fill(GateRenderState state, GateGeometry local, @Nullable GateEntity entity, Marking marking, int number, int lightColor, float fill) {
        // Render states are reused from frame to frame, and the edited state is shared, so every
        // field that the gate and element paths read is reset here before FreeformGateRenderer
        // fills in the rest.
        state.kind = CourseElement.FREEFORM;
        state.variant = local.variant();
        state.marking = marking;
        state.number = number;
        state.offsetX = state.offsetY = state.offsetZ = 0.0f;
        state.tilt = GateTilt.NONE;
        state.mount = GateMount.STANDING;
        state.covered = false;
        state.modelled = false;
        state.startModelled = false;
        state.frame.clear();
        state.lights.clear();
        state.startFrame.clear();
        state.banner.clear();
        state.plate.clear();
        state.hanger.clear();
        for (ItemStackRenderState piece : state.pieces) piece.clear();
        for (ItemStackRenderState piece : state.elementPieces) piece.clear();
        state.straps = 0;
        state.levelChevrons = false;
        FreeformGateRenderer.fill(state, local, entity, lightColor, fill);
        state.label = switch (marking) {
            case NONE -> null;
            // The label for each number is built once and then reused from numbers.
            case NUMBER -> numbers.computeIfAbsent(number, n -> Component.literal(Integer.toString(n)).getVisualOrderText());
            case START -> startShort();
        };
        // Measured in font units. A width of 0 makes submitMarkings skip the label.
        state.labelWidth = state.label == null ? 0 : getFont().width(state.label);
    }

    public void fill(GateRenderState state, GateSize size, float yaw, GateMount mount, boolean flipped, GateStacking.Base base, boolean covered, Marking marking, int number, int lightColor, @Nullable Level level) {
        // Builds an unplaced geometry at the origin from the given yaw, size, mount and flip, then
        // fills from it.
        fill(state, GateGeometry.of(0, 0, 0, yaw, size, mount, flipped), size, base, covered, marking, number, lightColor, level);
    }

    public void fill(GateRenderState state, GateGeometry local, GateSize size, GateStacking.Base base, boolean covered, Marking marking, int number, int lightColor, @Nullable Level level) {
        // A freeform geometry reaching this overload is filled with no entity and zero fill.
        if (local.freeform()) {
            fill(state, local, null, marking, number, lightColor, 0f);
            return;
        }
        float yaw = local.yawDegrees();
        GateMount mount = local.mount();
        boolean flipped = local.flipped();
        state.width = (float) local.width();
        state.height = (float) local.height();
        state.tilt = local.tilt();
        state.offsetX = (float) local.originX();
        // toFrame applies this origin offset before the rotation, in axes that are not rotated.
        state.offsetY = (float) local.originY();
        state.offsetZ = (float) local.originZ();
        // Non-standard sizes are assembled from pieces when all piece models exist.
        state.tiled = !size.standard(local.width(), local.height()) && piecesPresent;
        state.size = size;
        state.yaw = yaw;
        state.mount = mount;
        state.flipped = flipped;
        rotation(state.rotation, local);
        state.lightColor = lightColor;
        state.marking = marking;
        state.covered = covered;
        state.base = base;
        state.number = number;
        state.kind = local.kind();
        state.variant = local.variant();

        // The shared fields above are set first, then non-gate kinds take their own fill and skip
        // all kit handling.
        if (!local.gate()) {
            fillElement(state, local, lightColor, level);
            return;
        }

        // A start model needs three things: a frame model for the size, the START marking, and
        // both the start frame and banner files.
        state.modelled = modelPresent[size.ordinal()];
        state.startModelled = state.modelled && marking == Marking.START && startPresent[size.ordinal()];
        // Incomplete variants fall back to the bar kit.
        GateStacking.Base variant = variantPresent[size.ordinal()][base.ordinal()] ? base : GateStacking.Base.BAR;
        if (state.modelled) {
            // The fit is measured once per size from the bar frame model.
            Fit fit = fits[size.ordinal()];
            if (fit == null) {
                items.updateForTopItem(probe, stack(size, Part.FRAME, GateStacking.Base.BAR, 0), ItemDisplayContext.NONE, level, null, 0);
                fit = fit(size, probe);
                probe.clear();
            }
            // The frame and lights are resolved even when fit fails. The !modelled branch below
            // clears them again in that case.
            items.updateForTopItem(state.frame, stack(size, Part.FRAME, variant, 0), ItemDisplayContext.NONE, level, null, 0);
            items.updateForTopItem(state.lights, stack(size, Part.LIGHTS, variant, lightColor), ItemDisplayContext.NONE, level, null, 0);
            if (fit == null) {
                // An empty or degenerate frame model falls back to boxes.
                state.modelled = false;
                state.startModelled = false;
            } else {
                state.fitScale = fit.scale;
                state.fitX = fit.x;
                state.fitBottom = fit.bottom;
                state.fitZ = fit.z;
                state.fitRotate = fit.rotate;
            }
        }
        if (state.startModelled) {
            items.updateForTopItem(state.startFrame, stack(size, Part.START_FRAME, variant, 0), ItemDisplayContext.NONE, level, null, 0);
            items.updateForTopItem(state.banner, stack(size, Part.BANNER, GateStacking.Base.BAR, 0), ItemDisplayContext.NONE, level, null, 0);
            // A file can exist yet resolve to an empty item model, so the start model also depends
            // on the resolved items.
            state.startModelled = !state.startFrame.isEmpty() && !state.banner.isEmpty();
        }
        // Clears whatever a previous fill left in the reused state.
        if (!state.startModelled) {
            state.startFrame.clear();
            state.banner.clear();
        }
        if (!state.modelled) {
            state.frame.clear();
            state.lights.clear();
        }

        // Mount parts only for untilted, modelled gates.
        state.plate.clear();
        state.hanger.clear();
        boolean tilted = !state.tilt.none();
        if (state.modelled && mountPartsPresent && !tilted) {
            // Only WALL_SIDE and HANGING mounts have a part. updatePart also measures the part's
            // anchor the first time.
            if (mount == GateMount.WALL_SIDE) updatePart(state.plate, Part.PLATE, level);
            else if (mount == GateMount.HANGING) updatePart(state.hanger, Part.HANGER, level);
        }
        // Tilted gates whose normal is mostly horizontal get chevrons laid
        // flat under their lowest point, pointing along the normal.
        state.levelChevrons = false;
        if (local.tilted()) {
            // For example, a normal of (0.8, 0.6, 0) has a horizontal length of 0.8, above 0.6.
            // The forward axis is then (1, 0, 0) and the side axis (nz, 0, -nx)/h = (0, 0, -1).
            // Together with up, these become the chevron rotation's columns.
            double nx = local.normalX();
            double nz = local.normalZ();
            double horizontal = Math.sqrt(nx * nx + nz * nz);
            if (horizontal > LEVEL_CHEVRONS) {
                state.levelChevrons = true;
                float sx = (float) (nz / horizontal);
                float sz = (float) (-nx / horizontal);
                float fx = (float) (nx / horizontal);
                float fz = (float) (nz / horizontal);
                state.chevronRotation.setFromNormalized(new Matrix3f(
                    sx, 0f, sz,
                    0f, 1f, 0f,
                    fx, 0f, fz
                )).normalize();
                // A one-element array lets the lambda store a value. It keeps the last minY the
                // bounds callback reports, and stays +infinity if the callback is never run.
                double[] lowest = new double[] { Double.POSITIVE_INFINITY };
                local.bounds((minX, minY, minZ, maxX, maxY, maxZ) -> lowest[0] = minY);
                // The chevrons are centred horizontally under the gate's centre, at its lowest
                // point.
                state.chevronX = (float) local.centerX();
                state.chevronY = (float) lowest[0];
                state.chevronZ = (float) local.centerZ();
            }
        }
        // Straps only for tilted hanging gates.
        state.straps = 0;
        // Each strap is stored by its bottom centre and its height. Callbacks beyond the capacity
        // of strapX are ignored.
        if (mount == GateMount.HANGING && tilted) {
            local.straps((minX, minY, minZ, maxX, maxY, maxZ) -> {
                if (state.straps < state.strapX.length) {
                    state.strapX[state.straps] = (float) ((minX + maxX) * 0.5);
                    state.strapY[state.straps] = (float) minY;
                    state.strapZ[state.straps] = (float) ((minZ + maxZ) * 0.5);
                    state.strapLength[state.straps] = (float) (maxY - minY);
                    state.straps++;
                }
            });
        }
        // This must run after straps, tiled and modelled are set, because fillPieces reads all
        // three.
        fillPieces(state, base, lightColor, level);
        state.label = switch (marking) {
            case NONE -> null;
            case NUMBER -> numbers.computeIfAbsent(number, n -> Component.literal(Integer.toString(n)).getVisualOrderText());
            // A covered start gate has no banner, so it shows the short start text on its plate.
            // An uncovered one shows the full banner text.
            case START -> covered ? startShort() : Component.translatable("propwash.race.gate.banner").getVisualOrderText();
        };
        state.labelWidth = state.label == null ? 0 : getFont().width(state.label);
    }

    /** Fills the state for a course element, using the medium gate's fit. */
    private void fillElement(GateRenderState state, GateGeometry local, int lightColor, @Nullable Level level) {
        // Elements are sized by the MEDIUM gate's fit, measured here if it is not cached yet and
        // the MEDIUM frame file exists.
        GateSize size = GateSize.MEDIUM;
        Fit fit = fits[size.ordinal()];
        if (fit == null && modelPresent[size.ordinal()]) {
            items.updateForTopItem(probe, stack(size, Part.FRAME, GateStacking.Base.BAR, 0), ItemDisplayContext.NONE, level, null, 0);
            fit = fit(size, probe);
            probe.clear();
        }
        // When no fit is available, the fit fields keep whatever the reused state last held.
        // Element fill is told this through its last argument.
        if (fit != null) {
            state.fitScale = fit.scale;
            state.fitX = fit.x;
            state.fitBottom = fit.bottom;
            state.fitZ = fit.z;
            // Elements never take the frame's rotation.
            state.fitRotate = false;
        }
        state.frame.clear();
        state.lights.clear();
        state.startFrame.clear();
        state.banner.clear();
        state.plate.clear();
        state.hanger.clear();
        for (ItemStackRenderState piece : state.pieces) piece.clear();
        state.straps = 0;
        state.levelChevrons = false;
        // Poles take their own fill and never carry a label.
        if (local.kind() == CourseElement.GATE_POLE) {
            GatePoleRenderer.fill(this, state, local, level, fit != null);
            state.label = null;
            state.labelWidth = 0;
            return;
        }
        elements.fill(state, local, lightColor, level, fit != null);
        // state.number and state.marking were set by fill before it delegated here.
        state.label = state.marking == Marking.NONE ? null
            : numbers.computeIfAbsent(state.number, n -> Component.literal(Integer.toString(n)).getVisualOrderText());
        state.labelWidth = state.label == null ? 0 : getFont().width(state.label);
    }

    /** Resolves the piece models a tiled gate (and a strapped hanger) needs. */
    private void fillPieces(GateRenderState state, GateStacking.Base variant, int lightColor, @Nullable Level level) {
        // The start texture depends on the START marking and the size's start files, not on
        // whether the gate is covered. The banner pieces additionally require the gate to be
        // uncovered.
        boolean start = state.marking == Marking.START && startPresent[state.size.ordinal()];
        boolean hangers = state.straps > 0;
        for (Piece piece : Piece.values()) {
            ItemStackRenderState out = state.pieces[piece.ordinal()];
            // Hanger pieces depend only on straps and the piece files, so a strapped hanger gets
            // them even when the gate is not tiled. Every other piece needs a tiled, modelled gate
            // and a true result from neededPiece.
            boolean needed = piece.hanger() ? hangers && piecesPresent
                : state.tiled && state.modelled && neededPiece(piece, variant, start && !state.covered);
            if (!needed) {
                out.clear();
            } else {
                // A piece that is not needed has its slot cleared, and piece() skips empty slots.
                // That is how the choices made here take effect when submitTiled draws.
                items.updateForTopItem(out, pieceStack(piece, start, piece.lights() ? lightColor : 0), ItemDisplayContext.NONE, level, null, 0);
            }
        }
        // A tiled gate replaces the earlier whole-model start check with the start flag computed
        // here.
        if (state.tiled && state.modelled) state.startModelled = start;
    }

    /** Which pieces a tiled gate with the given base needs. */
    private static boolean neededPiece(Piece piece, GateStacking.Base variant, boolean banner) {
        // The default case covers the corners, posts, top bars, post lights and top lights, which
        // every tiled gate uses.
        return switch (piece) {
            case TEE_LEFT, TEE_RIGHT -> variant == GateStacking.Base.STACKED;
            case BAR_BOTTOM, BAR_BOTTOM_HALF, LED_BOTTOM_OUTER, LED_BOTTOM_OUTER_HALF -> variant.bottomBar();
            case FOOT_LEFT, FOOT_RIGHT -> variant.feet();
            // A legs base has no inner bottom lights.
            case LED_BOTTOM_INNER, LED_BOTTOM_INNER_HALF -> variant != GateStacking.Base.LEGS;
            case BANNER_CAP_LEFT, BANNER_CAP_RIGHT, BANNER_PANEL, BANNER_PANEL_HALF -> banner;
            case HANGER_CLAMP, HANGER_STRAP, HANGER_CEILING_PLATE -> false;
            case POLE_END, POLE_TEE, POLE_FOOT -> false;
            default -> true;
        };
    }

    /** One cached stack per piece, start texture and (for lights) color. */
    private ItemStack pieceStack(Piece piece, boolean start, int color) {
        boolean lights = piece.lights();
        // The key holds the piece ordinal from bit 26 upward, bit 25 for the start texture, and
        // the 24-bit RGB for light pieces only. For example, LED_TOP (ordinal 22) with LIGHT_GREEN
        // gives 22 << 26 | 0x33FF66.
        long rgb = color & 0xFFFFFFL;
        boolean startTexture = start && piece.frame();
        long key = (long) piece.ordinal() << 26 | (startTexture ? 1L << 25 : 0) | (lights ? rgb : 0);
        return pieceStacks.computeIfAbsent(key, lights ? k -> {
                ItemStack stack = new ItemStack(Items.PAPER);
                stack.set(DataComponents.ITEM_MODEL, pieceModelId(piece, startTexture));
                // The RGB goes in as the custom model data's single color entry. The alpha is
                // dropped, because only the low 24 bits are kept.
                stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(), List.of((int) rgb)));
                return stack;
            }
            // Non-light pieces carry no tint.
            : k -> {
                ItemStack stack = new ItemStack(Items.PAPER);
                stack.set(DataComponents.ITEM_MODEL, pieceModelId(piece, startTexture));
                return stack;
            });
    }

    boolean piecesPresent() {
        return piecesPresent;
    }

    /**
     * Resolves the given piece without the start texture into the state's slot for that piece.
     */
    void updatePiece(GateRenderState state, Piece piece, int color, @Nullable Level level) {
        items.updateForTopItem(state.pieces[piece.ordinal()], pieceStack(piece, false, color), ItemDisplayContext.NONE, level, null, 0);
    }

    /** Resolves a mount part and measures its anchor once. */
    private void updatePart(ItemStackRenderState out, Part part, @Nullable Level level) {
        // The plate and hanger ids ignore size and base, so MEDIUM and BAR serve only as the cache
        // key.
        items.updateForTopItem(out, stack(GateSize.MEDIUM, part, GateStacking.Base.BAR, 0), ItemDisplayContext.NONE, level, null, 0);
        if (out.isEmpty()) return;
        // The anchor is the bottom centre of the first non-empty resolution, kept for the
        // renderer's lifetime.
        if (partFits[part.ordinal()] == null) {
            AABB box = out.getModelBoundingBox();
            partFits[part.ordinal()] = new PartFit((float) ((box.minX + box.maxX) * 0.5), (float) box.minY, (float) ((box.minZ + box.maxZ) * 0.5));
        }
    }

    private FormattedCharSequence startShort() {
        return Component.translatable("propwash.race.gate.start_short").getVisualOrderText();
    }

    /** The plate's centre: beside the left post for a covered gate, centred otherwise. */
    public static float plateCenterX(GateSize size, boolean covered) {
        return plateCenterX(size, size.width(), covered);
    }

    public static float plateCenterX(GateSize size, float width, boolean covered) {
        // For example, a covered SMALL gate 3 wide centres its plate at -(1.5 + 0.0625 + 0.45) =
        // -2.0125, just outside the left post.
        return covered ? -(width * 0.5f + PLATE_GAP + plateWidth(size) * 0.5f) : 0f;
    }

    public static float plateBottom(GateSize size, boolean covered) {
        return plateBottom(size.height(), covered);
    }

    public static float plateBottom(float height, boolean covered) {
        // A covered gate's plate hangs below the top, with its bottom at height - 0.8. An
        // uncovered gate's plate sits on top of the frame.
        return covered ? height - PLATE_HEIGHT : height;
    }

    @Override
    public void submit(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Every path ends in super.submit, after the gate's own geometry has been submitted.
        if (state.kind == CourseElement.FREEFORM) {
            FreeformGateRenderer.submit(this, state, poseStack, collector);
            super.submit(state, poseStack, collector, camera);
            return;
        }
        submitBody(state, poseStack, collector);
        // Poles have no markings; other elements bring their own.
        if (state.kind == CourseElement.GATE_POLE) {
            super.submit(state, poseStack, collector, camera);
            return;
        }
        if (state.kind != CourseElement.GATE) elements.submitMarkings(this, state, poseStack, collector);
        else if (state.marking != Marking.NONE) submitMarkings(state, poseStack, collector);
        super.submit(state, poseStack, collector, camera);
    }

    private static boolean offset(GateRenderState state) {
        // Lets toFrame skip the translate when the origin offset is zero.
        return state.offsetX != 0f || state.offsetY != 0f || state.offsetZ != 0f;
    }

    /** Moves the pose into the gate's frame: origin offset, then its rotation. */
    public static void toFrame(GateRenderState state, PoseStack poseStack) {
        if (offset(state)) poseStack.translate(state.offsetX, state.offsetY, state.offsetZ);
        // Translating before rotating puts the offset in the unrotated parent axes, while
        // everything drawn afterwards is in the gate's rotated axes.
        poseStack.rotate(state.rotation);
    }

    public void submitBody(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        // Freeform gates draw through FreeformGateRenderer, so they have no body here.
        if (state.kind == CourseElement.FREEFORM) return;
        if (state.kind == CourseElement.GATE_POLE) GatePoleRenderer.submitBody(state, poseStack, collector);
        else if (state.kind != CourseElement.GATE) CourseElementRenderer.submitBody(state, poseStack, collector);
        else if (!state.modelled) submitFallback(state, poseStack, collector);
        else if (state.tiled) {
            submitTiled(state, poseStack, collector);
            submitMountParts(state, poseStack, collector);
        } else {
            poseStack.pushPose();
            toFrame(state, poseStack);
            // Read from the bottom up: the model's bottom centre is moved to the origin, scaled by
            // fitScale, optionally turned 90° about Y, and then placed into the gate's frame.
            if (state.fitRotate) poseStack.rotateDegrees(Axis.YP, 90f);
            poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
            poseStack.translate(-state.fitX, -state.fitBottom, -state.fitZ);
            // The start frame replaces the normal frame, and the same lights are drawn over either
            // one.
            ItemStackRenderState frame = state.startModelled ? state.startFrame : state.frame;
            frame.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            // FULL_BRIGHT packs full block and sky light, so the lights glow regardless of world
            // light.
            state.lights.submit(poseStack, collector, LightCoordsUtil.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();

            // The start banner sits on top of an uncovered start gate.
            if (state.startModelled && !state.covered) {
                poseStack.pushPose();
                toFrame(state, poseStack);
                // The banner uses the same fit as the frame and is raised by the gate height, so
                // its bottom rests on the top of the frame.
                poseStack.translate(0f, state.height, 0f);
                if (state.fitRotate) poseStack.rotateDegrees(Axis.YP, 90f);
                poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
                poseStack.translate(-state.fitX, -state.fitBottom, -state.fitZ);
                state.banner.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
                poseStack.popPose();
            }
            submitMountParts(state, poseStack, collector);
        }
    }

    /**
     * Assembles a gate from pieces: corners, then whole posts and bars with a
     * half piece where less than a whole one remains, then feet and banner.
     */
    private void submitTiled(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        // The posts are centred at ±half. Bars run between ±inner, the inner faces of the posts,
        // and frame is the thickness of the posts and bars.
        float half = state.width * 0.5f;
        float frame = state.size.frame();
        float inner = half - frame;
        float height = state.height;
        GateStacking.Base variant = state.base;
        int light = state.lightCoords;
        // Light pieces render full bright.
        int glow = LightCoordsUtil.FULL_BRIGHT;

        poseStack.pushPose();
        toFrame(state, poseStack);
        boolean stacked = variant == GateStacking.Base.STACKED;
        // A stacked base takes tees at the bottom instead of corners. The top corners start one
        // frame thickness below the gate height.
        piece(state, stacked ? Piece.TEE_LEFT : Piece.CORNER_LEFT, -half, 0f, light, poseStack, collector);
        piece(state, stacked ? Piece.TEE_RIGHT : Piece.CORNER_RIGHT, half, 0f, light, poseStack, collector);
        piece(state, Piece.CORNER_LEFT, -half, height - frame, light, poseStack, collector);
        piece(state, Piece.CORNER_RIGHT, half, height - frame, light, poseStack, collector);
        // Whole pieces are used while at least one block remains, then a half piece. For example,
        // with height 3 and frame 0.25, posts start at 0.25 and 1.25 (whole) and at 2.25 (half),
        // and the loop ends at 2.75. Any remainder under a whole piece gets a half piece.
        for (float y = frame; y < height - frame - TILE_EPSILON; y += height - frame - y >= 0.9999 ? 1f : 0.5f) {
            boolean whole = height - frame - y >= 0.9999;
            piece(state, whole ? Piece.POST_LEFT : Piece.POST_LEFT_HALF, -half, y, light, poseStack, collector);
            piece(state, whole ? Piece.POST_RIGHT : Piece.POST_RIGHT_HALF, half, y, light, poseStack, collector);
            piece(state, whole ? Piece.LED_POST_LEFT : Piece.LED_POST_LEFT_HALF, -half, y, glow, poseStack, collector);
            piece(state, whole ? Piece.LED_POST_RIGHT : Piece.LED_POST_RIGHT_HALF, half, y, glow, poseStack, collector);
        }
        // This uses the same whole-or-half stepping across the width. The bottom bar and its
        // lights start at y = 0, and the top bar and its lights at y = height.
        for (float x = -inner; x < inner - TILE_EPSILON; x += inner - x >= 0.9999 ? 1f : 0.5f) {
            boolean whole = inner - x >= 0.9999;
            if (variant.bottomBar()) {
                piece(state, whole ? Piece.BAR_BOTTOM : Piece.BAR_BOTTOM_HALF, x, 0f, light, poseStack, collector);
                piece(state, whole ? Piece.LED_BOTTOM_OUTER : Piece.LED_BOTTOM_OUTER_HALF, x, 0f, glow, poseStack, collector);
            }
            // The inner bottom lights are drawn on every base except LEGS, even where there is no
            // bottom bar.
            if (variant != GateStacking.Base.LEGS) piece(state, whole ? Piece.LED_BOTTOM_INNER : Piece.LED_BOTTOM_INNER_HALF, x, 0f, glow, poseStack, collector);
            piece(state, whole ? Piece.BAR_TOP : Piece.BAR_TOP_HALF, x, height, light, poseStack, collector);
            piece(state, whole ? Piece.LED_TOP : Piece.LED_TOP_HALF, x, height, glow, poseStack, collector);
        }
        // One foot per post.
        if (variant.feet()) {
            piece(state, Piece.FOOT_LEFT, -half, 0f, light, poseStack, collector);
            piece(state, Piece.FOOT_RIGHT, half, 0f, light, poseStack, collector);
        }
        // The start banner sits on top of an uncovered start gate.
        if (state.startModelled && !state.covered) {
            piece(state, Piece.BANNER_CAP_LEFT, -half, height, light, poseStack, collector);
            piece(state, Piece.BANNER_CAP_RIGHT, half, height, light, poseStack, collector);
            // The panels fill the span between the caps, starting BANNER_CAP in from each end,
            // with the same whole-or-half stepping.
            for (float x = -half + BANNER_CAP; x < half - BANNER_CAP - TILE_EPSILON;
                x += half - BANNER_CAP - x >= 0.9999 ? 1f : 0.5f) {
                boolean whole = half - BANNER_CAP - x >= 0.9999;
                piece(state, whole ? Piece.BANNER_PANEL : Piece.BANNER_PANEL_HALF, x, height, light, poseStack, collector);
            }
        }
        poseStack.popPose();
    }

    private void piece(GateRenderState state, Piece piece, float x, float y, int light, PoseStack poseStack, SubmitNodeCollector collector) {
        ItemStackRenderState out = state.pieces[piece.ordinal()];
        // Slots cleared by fillPieces draw nothing, so neededPiece has the final say even when
        // this method asks for a piece.
        if (out.isEmpty()) return;
        poseStack.pushPose();
        poseStack.translate(x, y, 0f);
        // Every piece is scaled and anchored with the whole frame's fit, which puts pieces and
        // whole models in the same units.
        poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
        poseStack.translate(-state.fitX, -state.fitBottom, -state.fitZ);
        out.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }

    /**
     * Mount parts in the gate's frame: two hangers on the top bar above the
     * posts, two wall plates on the mounted side, turned outward.
     */
    private void submitMountParts(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        float half = state.width * 0.5f;
        float frame = state.size.frame();
        float height = state.height;

        // One hanger is placed over the middle of each post's thickness, at x = ±(half - frame /
        // 2), on top of the frame.
        PartFit hanger = partFits[Part.HANGER.ordinal()];
        if (state.mount == GateMount.HANGING && !state.hanger.isEmpty() && hanger != null) {
            for (int side = -1; side <= 1; side += 2) {
                poseStack.pushPose();
                toFrame(state, poseStack);
                poseStack.translate(side * (half - frame * 0.5f), height, 0f);
                poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
                poseStack.translate(-hanger.x, -hanger.bottom, -hanger.z);
                state.hanger.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
                poseStack.popPose();
            }
        }
        // Straps are drawn whether or not the hanger model resolved.
        if (state.straps > 0) submitStraps(state, poseStack, collector);

        PartFit plate = partFits[Part.PLATE.ordinal()];
        if (state.mount == GateMount.WALL_SIDE && !state.plate.isEmpty() && plate != null) {
            // A flipped gate is mounted on the other side.
            float sign = state.flipped ? -1f : 1f;
            // One plate is placed at each end of the mounted post, half a frame thickness in from
            // the bottom and from the top. Each is turned 90° about z, in the direction given by
            // sign, so it faces outward.
            for (int end = 0; end < 2; end++) {
                poseStack.pushPose();
                toFrame(state, poseStack);
                poseStack.translate(sign * half, end == 0 ? frame * 0.5f : height - frame * 0.5f, 0f);
                poseStack.rotateDegrees(Axis.ZP, 90f * sign);
                poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
                poseStack.translate(-plate.x, -plate.bottom, -plate.z);
                state.plate.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
                poseStack.popPose();
            }
        }
    }

    /**
     * One strap per strap box: clamp at the bottom, a rod stretched to fill
     * the length, and the ceiling plate at the top.
     */
    private void submitStraps(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        ItemStackRenderState clamp = state.pieces[Piece.HANGER_CLAMP.ordinal()];
        ItemStackRenderState strap = state.pieces[Piece.HANGER_STRAP.ordinal()];
        ItemStackRenderState plate = state.pieces[Piece.HANGER_CEILING_PLATE.ordinal()];
        // A strap needs all three parts; if any one is empty, no straps are drawn.
        if (clamp.isEmpty() || strap.isEmpty() || plate.isEmpty()) return;
        float scale = state.fitScale;
        // Part heights are converted to blocks. For example, a 3-block strap with a 0.25 clamp and
        // a 0.125 plate leaves a 2.625 rod, and the rod model is stretched by 2.625 / rodHeight on
        // y.
        float clampHeight = (float) clamp.getModelBoundingBox().getYsize() * scale;
        float plateHeight = (float) plate.getModelBoundingBox().getYsize() * scale;
        float rodHeight = (float) strap.getModelBoundingBox().getYsize() * scale;
        for (int i = 0; i < state.straps; i++) {
            float length = state.strapLength[i];
            float rod = length - clampHeight - plateHeight;
            if (rod <= 0f || rodHeight <= 1.0e-4f) continue; // too short for a rod
            poseStack.pushPose();
            poseStack.translate(state.strapX[i], state.strapY[i], state.strapZ[i]);
            // Straps are placed in world-aligned entity space, not through toFrame, so only the
            // gate's yaw and the tilt's yaw are undone to turn them with the gate.
            poseStack.rotateDegrees(Axis.YP, -state.yaw - state.tilt.yaw());
            strapPart(clamp, state, 0f, 1f, poseStack, collector);
            strapPart(strap, state, clampHeight, rod / rodHeight, poseStack, collector);
            strapPart(plate, state, length - plateHeight, 1f, poseStack, collector);
            poseStack.popPose();
        }
    }

    private void strapPart(ItemStackRenderState part, GateRenderState state, float y, float stretch, PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.translate(0f, y, 0f);
        // Only y is stretched, so the rod keeps its cross-section.
        poseStack.scale(state.fitScale, state.fitScale * stretch, state.fitScale);
        poseStack.translate(-state.fitX, -state.fitBottom, -state.fitZ);
        part.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }

    static RenderType glowType() {
        // The eyes render type glows regardless of world light. The glowType uses it for chevrons,
        // marks, halo and rim.
        if (glowType == null) glowType = RenderTypes.eyes(BoxDraw.WHITE_TEXTURE);
        return glowType;
    }

    static RenderType solidType() {
        if (solidType == null) solidType = RenderTypes.entitySolid(BoxDraw.WHITE_TEXTURE);
        return solidType;
    }

    private void submitMarkings(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        GateSize size = state.size;
        float width = state.width;
        float height = state.height;
        float frame = size.frame();
        float inner = width * 0.5f - frame;
        float halfDepth = size.depth() * 0.5f;
        int color = state.lightColor;
        float age = state.ageInTicks;
        boolean start = state.marking == Marking.START;
        // Numbered gates and covered start gates carry a plate; an
        // uncovered start gate carries the banner instead.
        boolean plate = !start || state.covered;
        // Despite its name, this is half the plate's width. plateRim, exitBar and the plate box
        // all measure it outward from plateCenter.
        float plateWidth = plateWidth(size) * 0.5f;
        float plateCenter = plateCenterX(size, width, state.covered);
        float plateBottom = plateBottom(height, state.covered);

        // The chevron floor is raised on a stacked base.
        float floor = chevronFloor(size, state.base);
        boolean covered = state.covered;
        // Level chevrons are laid at their own position and rotation instead
        // of on the gate's floor.
        boolean level = state.levelChevrons;
        if (level) {
            poseStack.pushPose();
            poseStack.translate(state.chevronX, state.chevronY, state.chevronZ);
            poseStack.rotate(state.chevronRotation);
            // Level chevrons are already placed at the lowest point, so they use a floor of 0.
            collector.order(1).submitCustomGeometry(poseStack, glowType(),
                (pose, buffer) -> floorChevrons(pose, buffer, inner, 0f, color, age));
            poseStack.popPose();
        }
        poseStack.pushPose();
        toFrame(state, poseStack);
        // The lambda runs later and reads only copies made above, not the reused state.
        collector.order(1).submitCustomGeometry(poseStack, glowType(), (pose, buffer) -> {
            if (!level) floorChevrons(pose, buffer, inner, floor, color, age);
            if (!covered) exitMarks(pose, buffer, inner, frame, height);
            if (start) {
                // A halo on both sides of the start gate.
                halo(pose, buffer, inner, frame, height, halfDepth + LIGHT_THICKNESS + FACE_GAP, color, age);
                halo(pose, buffer, inner, frame, height, -(halfDepth + LIGHT_THICKNESS + FACE_GAP), color, age);
            }
            if (plate) {
                // The plate's faces lie at ±PLATE_DEPTH / 2 = ±0.06, so ±0.072 is FACE_GAP beyond
                // them. The rim goes on the entry face and the exit bar on the exit face.
                plateRim(pose, buffer, plateCenter, plateWidth, plateBottom, -0.072f, color);
                exitBar(pose, buffer, plateCenter, plateWidth, plateBottom, 0.072f);
            }
        });
        int light = state.lightCoords;
        if (plate) {
            collector.submitCustomGeometry(poseStack, solidType(), (pose, buffer) -> BoxDraw.box(
                pose, buffer,
                plateCenter - plateWidth, plateBottom, -PLATE_DEPTH * 0.5f,
                plateCenter + plateWidth, plateBottom + PLATE_HEIGHT, PLATE_DEPTH * 0.5f,
                FRAME_COLOR, light
            ));
        } else if (!state.startModelled) {
            // Without a banner model, a plain box stands in for the banner.
            collector.submitCustomGeometry(poseStack, solidType(), (pose, buffer) -> BoxDraw.box(
                pose, buffer,
                -width * 0.5f, height, -BANNER_DEPTH * 0.5f, width * 0.5f, height + BANNER_HEIGHT, BANNER_DEPTH * 0.5f,
                FRAME_COLOR, light
            ));
        }

        FormattedCharSequence label = state.label;
        if (label != null && state.labelWidth > 0) {
            float labelX = 0;
            float labelY;
            float face;
            float scale;
            int language;
            // Banner text goes on the banner face, which is BANNER_DEPTH / 2 + FACE_GAP = 0.0745
            // out, and must fit between the two 0.5 caps. For example, a width of 4 leaves 4 - 1 -
            // 0.16 = 2.84, so a 50-unit label gets min(0.06, 0.0568) = 0.0568.
            if (!plate) {
                labelY = height + NUMBER_HEIGHT;
                face = 0.0745f;
                float room = width - 1.0f - TEXT_MARGIN * 2f;
                scale = Math.min(0.06f, room / state.labelWidth);
                language = LIGHT_WHITE;
            } else {
                // For example, a MEDIUM plate is 1 wide and leaves 0.84 for text, so a 12-unit
                // label scales to min(0.0714, 0.07) = 0.07.
                labelY = plateBottom + 0.4f;
                labelX = plateCenter;
                face = 0.072f;
                scale = Math.min(NUMBER_HEIGHT / GLYPH_HEIGHT, (plateWidth * 2f - TEXT_MARGIN * 2f) / state.labelWidth);
                // language holds the text color: white on the banner, and the opaque light color
                // on the plate.
                language = ARGB.opaque(color);
            }
            // Wall-dive gates show their text upside down.
            boolean towardWall = state.mount == GateMount.WALL_DIVE;
            // The entry face is at -face, turned to face -z. The exit copy is at +face, in
            // EXIT_TEXT_COLOR, and smaller on a plate.
            text(poseStack, collector, label, state.labelWidth, labelX, labelY, -face, true, towardWall, scale, language);
            // The exit side repeats the label, smaller on a plate.
            text(poseStack, collector, label, state.labelWidth, labelX, labelY, face, false, towardWall, scale * (plate ? EXIT_TEXT_SCALE : 1f), EXIT_TEXT_COLOR);
        }
        poseStack.popPose();
    }

    public static float plateWidth(GateSize size) {
        return size == GateSize.SMALL ? 0.9f : 1f;
    }

    /**
     * Draws one centred label face. {@code entry} turns it to face the
     * entry side; {@code upsideDown} rolls it 180° on its face.
     */
    void text(PoseStack poseStack, SubmitNodeCollector collector, FormattedCharSequence label, int labelWidth, float labelX, float labelY, float face, boolean entry, boolean upsideDown, float scale, int color) {
        poseStack.pushPose();
        poseStack.translate(labelX, labelY, face);
        // Pose operations apply to the geometry in reverse order, so the entry turn happens first
        // and the roll second, both about the label's own centre.
        if (upsideDown) poseStack.rotateDegrees(Axis.ZP, 180f);
        if (entry) poseStack.rotateDegrees(Axis.YP, 180f);
        // The pose's +y points up, the font's points down.
        poseStack.scale(scale, -scale, scale);
        // Text is centred on its anchor, drawn at full brightness, and uses polygon offset to
        // avoid depth fighting with the face behind it.
        collector.submitText(
            poseStack, -labelWidth * 0.5f, -GLYPH_HEIGHT * 0.5f, label,
            false, Font.DisplayMode.POLYGON_OFFSET, LightCoordsUtil.FULL_BRIGHT, color, 0, 0
        );
        poseStack.popPose();
    }

    /** Brightness of a chevron: a wave sweeping from far to near, fading quadratically. */
    public static float chevronBrightness(int fromFar, float ageInTicks) {
        // At age 0, the far chevron (fromFar 0) is at 1.0, the middle one at 0.35 + 0.65 × (2/3)²
        // ≈ 0.64, and the near one ≈ 0.42. As the phase grows, each dims, then jumps back to full
        // when the phase wraps.
        float phase = ageInTicks * CHEVRON_WAVE + fromFar / (float) CHEVRONS;
        phase -= (float) Math.floor(phase);
        float fall = 1f - phase;
        return CHEVRON_MIN + (1f - CHEVRON_MIN) * fall * fall;
    }

    /** The chevrons' floor height: the frame's thickness for a stacked base, otherwise 0. */
    public static float chevronFloor(GateSize size, GateStacking.Base base) {
        return base == GateStacking.Base.STACKED ? size.frame() : 0f;
    }

    /** Chevrons on the floor in front of the gate, pointing into the opening. */
    private static void floorChevrons(PoseStack.Pose pose, VertexConsumer buffer, float inner, float floor, int color, float age) {
        // Each chevron is a V of two quads, running from its back ends at x = ±half to its tip at
        // x = 0, with the tip nearer the gate. The half span is min(0.55 × inner, 1.1). Index 0 is
        // nearest and passes fromFar = 2.
        float lift = floor + CHEVRON_LIFT;
        float half = Math.min(inner * 0.55f, 1.1f);
        for (int i = 0; i < CHEVRONS; i++) {
            float center = -(CHEVRON_FIRST + CHEVRON_STEP * i);
            float tip = center + CHEVRON_HALF_LENGTH;
            float back = center - CHEVRON_HALF_LENGTH;
            int shade = ARGB.color(chevronBrightness(CHEVRONS - 1 - i, age), color);
            for (int side = -1; side <= 1; side += 2) {
                float x = half * side;
                quad(
                    pose, buffer,
                    x, lift, back, shade, x, lift, back + CHEVRON_THICKNESS, shade,
                    0f, lift, tip + CHEVRON_THICKNESS, shade, 0f, lift, tip, shade
                );
            }
        }
    }

    private static void exitMarks(PoseStack.Pose pose, VertexConsumer buffer, float inner, float frame, float height) {
        // One mark is placed on each post's centre line, level with the middle of the top bar: x =
        // ±(inner + frame / 2), y = height - frame / 2.
        int red = ARGB.color(EXIT_ALPHA, EXIT_COLOR);
        float z = 0.3245f;
        float y = height - frame * 0.5f;
        for (int side = -1; side <= 1; side += 2) {
            float x = side * (inner + frame * 0.5f);
            quad(
                pose, buffer,
                x - EXIT_MARK, y - EXIT_MARK, z, red,
                x + EXIT_MARK, y - EXIT_MARK, z, red,
                x + EXIT_MARK, y + EXIT_MARK, z, red,
                x - EXIT_MARK, y + EXIT_MARK, z, red
            );
        }
    }

    private static void exitBar(PoseStack.Pose pose, VertexConsumer buffer, float center, float plateWidth, float bottom, float z) {
        int red = ARGB.color(EXIT_ALPHA, EXIT_COLOR);
        // The bar spans the plate less RIM at each side, from RIM to 2 × RIM above the plate's
        // bottom.
        float x = plateWidth - RIM;
        quad(
            pose, buffer,
            center - x, bottom + RIM, z, red,
            center + x, bottom + RIM, z, red,
            center + x, bottom + RIM * 2f, z, red,
            center - x, bottom + RIM * 2f, z, red
        );
    }

    private static void plateRim(PoseStack.Pose pose, VertexConsumer buffer, float center, float plateWidth, float bottom, float z, int color) {
        // Both edges use the same opaque color, so the band is a solid rim RIM wide.
        int rim = ARGB.opaque(color);
        float x0 = center - plateWidth;
        float x1 = center + plateWidth;
        float y0 = bottom;
        float y1 = bottom + PLATE_HEIGHT;
        frameBand(pose, buffer, x0, y0, x1, y1, RIM, z, rim, rim);
    }

    /** A pulsing band in the light color around the inside of the opening, fading inward. */
    private static void halo(PoseStack.Pose pose, VertexConsumer buffer, float inner, float frame, float height, float z, int color, float age) {
        // The pulse swings between 0.8 and 1.0, so the outer alpha ranges from 0.48 to 0.6 over
        // about 31 ticks. The inner edge fades to fully transparent.
        float pulse = 0.8f + 0.2f * (float) Math.sin(age * 0.2f);
        int outer = ARGB.color(HALO_ALPHA * pulse, color);
        int fade = ARGB.color(0f, color);
        frameBand(
            pose, buffer,
            -inner, frame, inner, height - frame, HALO_WIDTH, z,
            outer, fade
        );
    }

    /**
     * A frame-shaped band: four quads from {@code outerColor} at the
     * rectangle's edge to {@code innerColor} at the band's inner edge.
     */
    static void frameBand(PoseStack.Pose pose, VertexConsumer buffer, float x0, float y0, float x1, float y1, float band, float z, int outerColor, int innerColor) {
        // The band is four trapezoids (top, bottom, left and right) whose inner corners meet at
        // the inset rectangle, giving mitred corners.
        float ix0 = x0 + band;
        float iy0 = y0 + band;
        float ix1 = x1 - band;
        float iy1 = y1 - band;
        quad(pose, buffer, x0, y1, z, outerColor, x1, y1, z, outerColor, ix1, iy1, z, innerColor, ix0, iy1, z, innerColor);
        quad(pose, buffer, ix0, iy0, z, innerColor, ix1, iy0, z, innerColor, x1, y0, z, outerColor, x0, y0, z, outerColor);
        quad(pose, buffer, x0, y0, z, outerColor, ix0, iy0, z, innerColor, ix0, iy1, z, innerColor, x0, y1, z, outerColor);
        quad(pose, buffer, ix1, iy0, z, innerColor, x1, y0, z, outerColor, x1, y1, z, outerColor, ix1, iy1, z, innerColor);
    }

    /** A double-sided quad. */
    static void quad(PoseStack.Pose pose, VertexConsumer buffer, float ax, float ay, float az, int ac, float bx, float by, float bz, int bc, float cx, float cy, float cz, int cc, float dx, float dy, float dz, int dc) {
        // Emits the four corners, then the same four in reverse, so the quad shows from both
        // sides.
        RaceLineRenderer.vertex(pose, buffer, ax, ay, az, ac);
        RaceLineRenderer.vertex(pose, buffer, bx, by, bz, bc);
        RaceLineRenderer.vertex(pose, buffer, cx, cy, cz, cc);
        RaceLineRenderer.vertex(pose, buffer, dx, dy, dz, dc);
        RaceLineRenderer.vertex(pose, buffer, dx, dy, dz, dc);
        RaceLineRenderer.vertex(pose, buffer, cx, cy, cz, cc);
        RaceLineRenderer.vertex(pose, buffer, bx, by, bz, bc);
        RaceLineRenderer.vertex(pose, buffer, ax, ay, az, ac);
    }

    private static void submitFallback(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        GateSize size = state.size;
        // For example, a 0.25 frame gives light boxes inset by 0.075 on each side, 0.1 thick and
        // 0.03 deeper than the frame, so they stand out from its faces.
        GateGeometry frame = new GateGeometry(0, 0, 0, 0f,
            state.width, state.height, size.frame(), size.depth());
        float inset = size.frame() * LIGHT_INSET;
        GateGeometry lights = new GateGeometry(0, inset, 0, 0f,
            state.width - 2 * inset, state.height - 2 * inset,
            size.frame() - 2 * inset, size.depth() + 0.03f);
        RenderType type = solidType();
        int frameLight = state.lightCoords;
        int lightColor = state.lightColor;
        GateStacking.Base base = state.base;

        poseStack.pushPose();
        toFrame(state, poseStack);
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            // Both box sets follow the base's layout. The frame is lit by world light, and the
            // lights are drawn full bright in the gate's light color.
            frame.boxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                BoxDraw.box(pose, buffer, minX, minY, minZ, maxX, maxY, maxZ, FRAME_COLOR, frameLight), base);
            lights.boxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                BoxDraw.box(pose, buffer, minX, minY, minZ, maxX, maxY, maxZ, lightColor, LightCoordsUtil.FULL_BRIGHT), base);
        });
        poseStack.popPose();
    }

    /**
     * The size is checked against the cache first. Empty or degenerate models return null without
     * caching, which sends callers to box rendering or to no fit.
     */
    private @Nullable Fit fit(GateSize size, ItemStackRenderState frame) {
        Fit cached = fits[size.ordinal()];
        if (cached != null) return cached;
        if (frame.isEmpty()) return null;
        AABB box = frame.getModelBoundingBox();
        double sizeX = box.getXsize();
        double sizeY = box.getYsize();
        double sizeZ = box.getZsize();
        if (sizeY <= TILE_EPSILON || Math.max(sizeX, sizeZ) <= TILE_EPSILON) return null;
        // A model much deeper than wide was authored along z and is turned.
        boolean rotate = sizeZ > sizeX * 1.5;
        double width = rotate ? sizeZ : sizeX;
        // The smaller of the two ratios keeps the model within the size's width and height with
        // its proportions intact. For example, a model 2 × 1.5 for a 3 × 2 size gives min(1.5,
        // 1.333) = 1.333.
        float scale = (float) Math.min(size.width() / width, size.height() / sizeY);
        Fit fit = new Fit(scale, (float) ((box.minX + box.maxX) * 0.5), (float) box.minY, (float) ((box.minZ + box.maxZ) * 0.5), rotate);
        fits[size.ordinal()] = fit;
        return fit;
    }

    /**
     * The ordinals are packed into stack keys and index partFits.
     */
    private enum Part { FRAME, LIGHTS, START_FRAME, BANNER, PLATE, HANGER }

    private ItemStack stack(GateSize size, Part part, GateStacking.Base base, int color) {
        boolean lights = part == Part.LIGHTS;
        long rgb = color & 0xFFFFFFL;
        // Size, base and part sit above the 24-bit color field.
        long key = (long) size.ordinal() << 34 | (long) base.ordinal() << 30 | (long) part.ordinal() << 26 | (lights ? rgb : 0);
        // Only the lights models carry a tint.
        return stacks.computeIfAbsent(key, lights ? k -> {
                ItemStack stack = new ItemStack(Items.PAPER);
                Identifier model = switch (part) {
                    case FRAME -> frameModelId(size, base);
                    case LIGHTS -> lightsModelId(size, base);
                    case START_FRAME -> startFrameModelId(size, base);
                    case BANNER -> bannerModelId(size);
                    case PLATE -> mountPlateModelId();
                    case HANGER -> hangerModelId();
                };
                stack.set(DataComponents.ITEM_MODEL, model);
                stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(), List.of((int) rgb)));
                return stack;
            }
            : k -> {
                ItemStack stack = new ItemStack(Items.PAPER);
                Identifier model = switch (part) {
                    case FRAME -> frameModelId(size, base);
                    case LIGHTS -> lightsModelId(size, base);
                    case START_FRAME -> startFrameModelId(size, base);
                    case BANNER -> bannerModelId(size);
                    case PLATE -> mountPlateModelId();
                    case HANGER -> hangerModelId();
                };
                stack.set(DataComponents.ITEM_MODEL, model);
                return stack;
            }
        );
    }

    /**
     * The first matching rule wins: outside a course, idle. In the tracker's course while racing,
     * the next gate is green. During the countdown, the start gate is red or amber. In the idle
     * phase, the start gate is green. While spectating, gate 0 is green. With the start hint on,
     * gate 0 pulses. Otherwise, white.
     */
    static int lightColor(GateEntity gate, float ageInTicks) {
        if (!gate.inCourse()) return LIGHT_IDLE;
        ClientRaceTracker tracker = ClientRaceTracker.INSTANCE;
        boolean ownCourse = gate.courseId() == tracker.courseId();
        if (ownCourse && tracker.tracker().racing()) {
            // While racing, the next gate is green.
            return gate.gateIndex() == tracker.nextGateIndex() ? LIGHT_GREEN : LIGHT_WHITE;
        }
        if (ownCourse && tracker.countdownActive()) {
            // During the countdown the start gate is red, or amber after a false start.
            if (gate.gateIndex() != tracker.startGateIndex()) return LIGHT_WHITE;
            return tracker.tracker().falseStarted() ? LIGHT_AMBER : LIGHT_RED;
        }
        if (ownCourse && tracker.tracker().phase() == LapTracker.Phase.IDLE) {
            return gate.gateIndex() == tracker.startGateIndex() ? LIGHT_GREEN : LIGHT_WHITE;
        }
        if (FpvView.spectating()) return gate.gateIndex() == 0 ? LIGHT_GREEN : LIGHT_WHITE;
        // Otherwise the first gate pulses if the start hint is enabled.
        if (gate.gateIndex() == 0 && RaceConfig.CONFIG.get().startHint) {
            return pulse(ageInTicks, 0.18f);
        }
        return LIGHT_WHITE;
    }

    private static int pulse(float ageInTicks, float speed) {
        // Quantised so only a few distinct tinted stacks get cached.
        float wave = 0.5f + 0.5f * (float) Math.sin(ageInTicks * speed);
        // For example, a wave of 0.5 rounds to 6/12, giving the sRGB midpoint between white and
        // green. A wave of 0 gives pure white, and 1 pure green.
        float step = Math.round(wave * PULSE_STEPS) / (float) PULSE_STEPS;
        return ARGB.srgbLerp(step, LIGHT_WHITE, LIGHT_GREEN);
    }

    private static boolean holdingCourseTool() {
        // A course tool in either hand counts.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && (CourseToolItem.isCourseTool(player.getMainHandItem())
            || CourseToolItem.isCourseTool(player.getOffhandItem()));
    }

    /** The course of the held course tool, main hand first. */
    private static int heldCourse() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, 0 is returned.
        if (player == null) return 0;
        ItemStack main = player.getMainHandItem();
        return CourseToolItem.isCourseTool(main) ? CourseToolItem.courseOf(main) : CourseToolItem.courseOf(player.getOffhandItem());
    }

    @Override
    protected boolean shouldShowName(GateEntity entity, double distanceToCameraSq) {
        // Holding a course tool shows every gate's name, even where the base rule would hide it.
        return holdingCourseTool() || super.shouldShowName(entity, distanceToCameraSq);
    }

    @Override
    protected @Nullable Component getNameTag(GateEntity entity) {
        // Without a tool, the default name tag applies. With a tool: poles show their element and
        // variant in gray, unassigned gates and elements get a gray "none" label, and assigned
        // ones show gateIndex + 1 and the course id.
        if (!holdingCourseTool()) return super.getNameTag(entity);
        if (entity.kind() == CourseElement.GATE_POLE) {
            return Component.translatable("propwash.race.pole.label",
                GateMounting.elementName(entity.kind()), GateMounting.variantName(entity.geometry())
            ).withStyle(ChatFormatting.GRAY);
        }
        if (!entity.inCourse()) {
            return entity.element()
                ? Component.translatable("propwash.race.element.label_none",
                    GateMounting.elementName(entity.kind()), GateMounting.variantName(entity.geometry())
                ).withStyle(ChatFormatting.GRAY)
                : Component.translatable("propwash.race.gate.label_none").withStyle(ChatFormatting.GRAY);
        }
        // Gates of the held tool's course are shown green.
        MutableComponent label = entity.element()
            ? Component.translatable("propwash.race.element.label",
                GateMounting.elementName(entity.kind()),
                entity.gateIndex() + 1, entity.courseId(), GateMounting.variantName(entity.geometry()))
            : Component.translatable("propwash.race.gate.label", entity.gateIndex() + 1, entity.courseId());
        // Green marks gates in the held tool's course. All other assigned gates are white.
        return label.withStyle(entity.courseId() == heldCourse() ? ChatFormatting.GREEN : ChatFormatting.WHITE);
    }
}
