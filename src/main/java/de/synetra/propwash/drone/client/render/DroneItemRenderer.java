package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintChannel;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Special item renderer for the drone. Renders the real assembly model so the
 * held drone matches the flying one.
 *
 * <p>Builds are sized relative to {@link #REFERENCE}: the reference renders at
 * fit 1.0, other builds follow their radius ratio with {@link #FIT_EXPONENT},
 * limited to {@code [MIN_FIT, MAX_FIT]}, and every build is capped by the
 * reference's silhouette in the slot.
 *
 * <p>Fitted states are memoized per {@link Look} and dropped when the render
 * resources or the config change. Paint stored on the item is part of the
 * look and goes through the same preview pipeline as the rest of the build.
 */
public final class DroneItemRenderer implements SpecialModelRenderer<DroneItemRenderer.Look> {

    public static final Identifier TYPE = Constants.id("drone_build");

    /** The build every other build is sized against. */
    public static final DroneBuild REFERENCE = DroneBuild.FREESTYLE;

    /** Lower bound of the relative size factor. */
    public static final float MIN_FIT = 0.72f;
    public static final float MAX_FIT = 1.00f;

    /**
     * Exponent applied to the radius ratio against the reference; below 1 it
     * compresses the size differences between builds.
     */
    public static final float FIT_EXPONENT = 0.3f;

    /**
     * Width a wall build's footprint diameter is scaled to at fit 1.0. The fit
     * comes from {@link #fitFactor} against {@link #REFERENCE}'s footprint.
     */
    public static final float WALL_DIAMETER = 1.00f; // model units

    /**
     * Ground mount sizing against real size: footprints of
     * {@link #GROUND_FULL_FOOTPRINT_MM} or more get the full half-block width,
     * smaller ones shrink with {@link #GROUND_EXPONENT}.
     */
    public static final float GROUND_FULL_FOOTPRINT_MM = 600;
    public static final float GROUND_EXPONENT = 0.2f;

    /** GUI viewing angle of the slot branch, in degrees. */
    public static final float GUI_PITCH_DEGREES = 42.0f;
    public static final float GUI_YAW_DEGREES = 205.0f;

    /** Fixed GUI viewing angle used to measure silhouettes for the slot branch. */
    private static final Quaternionf GUI_VIEW = new Quaternionf()
            .rotationXYZ((float) Math.toRadians(GUI_PITCH_DEGREES), (float) Math.toRadians(GUI_YAW_DEGREES), 0);

    /** Below this scale the frame and props switch to the readable icon shapes. */
    public static final float ICON_SHAPES_BELOW = 0.5f;

    /** Minimum luma for paint colors on icon shapes; darker paint is lifted towards it. */
    public static final int ICON_MIN_LUMA = 96;

    /**
     * Soft cap for distinct looks per fitted map. A full map is flushed
     * wholesale, so no paint combination makes memory grow without end.
     */
    private static final int MAX_CACHED = 96;

    /** Per-Look memo + resource generation + config snapshot it is valid for. */
    private static final Map<Look, Fitted> FITTED = new HashMap<>();
    private static final Map<Look, Fitted> WALL_FITTED = new HashMap<>();
    private static final Map<Look, Fitted> GROUND_FITTED = new HashMap<>();
    /**
     * Together with the null config, the first check resets the caches unless the resources report
     * this very generation and the config getter returns null.
     */
    private static int generation = Integer.MIN_VALUE;
    private static @Nullable DroneRenderConfig config;
    private static @Nullable Reference reference;
    private static boolean warned;

    /** The look most recently drawn. */
    @Nullable static Look lastSubmitted;
    /** Last submitted through the wall / ground model. */
    static boolean lastWall;
    static boolean lastGround;
    /** Total successful submits. */
    static int submitted;

    /** Wall model: footprint scaled to {@link #WALL_DIAMETER}. */
    private final boolean wall;

    /** Ground mount: drone sized by its real footprint, see {@link #groundSize}. */
    private final boolean ground;

    /** Slot or wall model, no ground mount. */
    public DroneItemRenderer(boolean wall) {
        this(wall, false);
    }

    public DroneItemRenderer(boolean wall, boolean ground) {
        this.wall = wall;
        // Wall wins: a model with both flags set is a wall model.
        this.ground = ground && !wall;
    }

    /**
     * The part of an item stack that decides drawing: build, visible wear,
     * paint and battery. Used as cache key, so it relies on record equality.
     */
    public record Look(DroneBuild build, PartWear wear, DronePaint paint, boolean battery) {

        /** Fallback look for a missing argument: the reference build, pristine, default paint, battery installed. */
        public static final Look DEFAULT =
                new Look(DroneBuild.FREESTYLE, PartWear.PRISTINE, DronePaint.DEFAULT, true);

        /**
         * Normalizing here keeps stack values that would draw the same from becoming separate
         * cache keys; null build or paint fall back to the defaults.
         */
        public Look {
            build = build == null ? DroneBuild.FREESTYLE : build;
            wear = DroneVisuals.visibleWear(wear);
            paint = paint == null ? DronePaint.DEFAULT : paint;
        }

        public static Look of(ItemStack stack) {
            var build = stack.getOrDefault(CoreComponents.DRONE_BUILD.get(), DroneBuild.FREESTYLE);
            var wear = stack.getOrDefault(CoreComponents.PART_WEAR.get(), PartWear.PRISTINE);
            boolean battery = stack.getOrDefault(CoreComponents.BATTERY_INSTALLED.get(), true);
            return new Look(build, wear, PaintItems.paint(stack), battery);
        }
    }

    /** The fixed slot-size yardstick: the {@link #REFERENCE} quad resting in its true pose. */
    record Reference(float x, float bottom, float z, float top,
                     float radius, float footprint, float gui) {}

    /** A look's preview state plus its scale and relative size factor. */
    record Fitted(DroneRenderState state, float scale, float fit) {}

    private enum Mode { SLOT, WALL, GROUND }

    public boolean wall() {
        return wall;
    }

    public boolean ground() {
        return ground;
    }

    @Override
    public void submit(@Nullable Look argument, PoseStack poseStack,
                       SubmitNodeCollector submitNodeCollector, int lightCoords, int overlayCoords,
                       boolean hasFoil, int outlineColor) {
        Look look = argument != null ? argument : Look.DEFAULT;
        boolean pushed = false;
        try {
            // Cached states are shared between calls, so light and outline are written onto the
            // memoized state on every submit, before drawing; the fitted scale and pivot stay as
            // the cache built them.
            var fitted = wall ? wallFitted(look) : ground ? groundFitted(look) : fitted(look);
            var state = fitted.state();
            state.lightCoords = lightCoords;
            state.outlineColor = outlineColor;
            poseStack.pushPose();
            pushed = true;
            if (wall || ground) {
                // Wall and ground builds are centered in the block.
                poseStack.translate(0.5f, 0.5f, 0.5f);
            } else {
                // Slot: offset by the reference's center x/z and bottom so every
                // build shares one seat.
                Reference ref = reference();
                // 0.0078125 is 1/128: hull coordinates are scaled by it into block units, so a
                // reference center at x = 64 shifts the seat by 0.5.
                poseStack.translate(
                        0.5f + ref.x() * 0.0078125f,
                        0.5f + ref.bottom() * 0.0078125f,
                        0.5f + ref.z() * 0.0078125f);
            }
            DroneVisuals.submit(state, poseStack, submitNodeCollector);
            poseStack.popPose();
            pushed = false;
            lastSubmitted = look;
            lastWall = wall;
            lastGround = ground;
            submitted++;
        } catch (RuntimeException e) {
            if (pushed) poseStack.popPose();
            // Only the first failure is logged; later ones are swallowed so a broken build cannot
            // flood the log every frame.
            if (!warned) {
                warned = true;
                Constants.LOG.error("Drohnen-Item konnte nicht gezeichnet werden", e);
            }
        }
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // The render model's silhouette in block units; falls back to a full
        // block if the resources can't be measured.
        float minX = 0, minY = 0, minZ = 0, maxX = 1, maxY = 1, maxZ = 1;
        // If reference() throws, none of the bounds below are assigned and the full-block defaults
        // above are reported.
        try {
            Reference ref = reference();
            if (wall) {
                // Wall build: footprint around the origin, height from the
                // cube's center upwards.
                float h = WALL_DIAMETER / 2;
                minX = 0.5f - h;
                maxX = 0.5f + h;
                minZ = 0.5f - h;
                maxZ = 0.5f + h;
                minY = 0.5f;
                // Height uses the reference at MAX_FIT, the largest scale fitWall can give the
                // reference footprint.
                maxY = 0.5f + (ref.top() - ref.bottom()) * 0.0078125f
                        * wallScale(ref.footprint(), MAX_FIT);
            } else if (ground) {
                // Full ground-mount width around the origin, from the cube's
                // center upwards.
                float half = 0.25f;
                minX = 0.5f - half;
                maxX = 0.5f + half;
                minZ = 0.5f - half;
                maxZ = 0.5f + half;
                minY = 0.5f;
                maxY = 0.5f + half; // up to 0.75 in the slot
            } else {
                minX = 0.5f + (ref.x() - ref.radius()) * 0.0078125f;
                maxX = 0.5f + (ref.x() + ref.radius()) * 0.0078125f;
                minZ = 0.5f + (ref.z() - ref.radius()) * 0.0078125f;
                maxZ = 0.5f + (ref.z() + ref.radius()) * 0.0078125f;
                minY = 0.5f + ref.bottom() * 0.0078125f;
                maxY = 0.5f + ref.top() * 0.0078125f;
            }
        } catch (RuntimeException e) {
            Constants.LOG.warn("Drohnen-Item: Maße nicht bestimmbar ({}), benutze einen Block",
                    e.toString());
        }
        // Bit 0 of the corner index picks x, bit 1 picks y and bit 2 picks z, so the 8 values walk
        // every box corner once.
        for (int corner = 0; corner < 8; corner++) {
            output.accept(new Vector3f(
                    (corner & 1) == 0 ? minX : maxX,
                    (corner & 2) == 0 ? minY : maxY,
                    (corner & 4) == 0 ? minZ : maxZ));
        }
    }

    @Override
    public Look extractArgument(ItemStack stack) {
        return Look.of(stack);
    }

    /**
     * The size-judgement mapping, pure: the radius ratio against the
     * reference steered with {@link #FIT_EXPONENT} and capped to
     * {@code [MIN_FIT, MAX_FIT]}.
     */
    public static float fitFactor(float radiusMm, float referenceRadiusMm) {
        // Written as !(x > 0) so NaN, zero and negative radii all fall back to 1 instead of
        // dividing by them.
        if (!(radiusMm > 0) || !(referenceRadiusMm > 0)) return 1f;
        float ratio = radiusMm / referenceRadiusMm;
        // Example: a ratio of 0.5 gives 0.5^0.3 ≈ 0.81, kept; 0.2 gives ≈ 0.62, raised to 0.72;
        // any ratio above 1 gives more than 1 and is capped, so no build draws larger than the
        // reference.
        return Math.clamp((float) Math.pow(ratio, FIT_EXPONENT), MIN_FIT, MAX_FIT);
    }

    /**
     * Wall-build scale mapping, pure: maps the footprint diameter to
     * {@code fit} times {@link #WALL_DIAMETER}.
     */
    public static float wallScale(float footprintMm, float fit) {
        if (!(footprintMm > 0)) return 1f;
        // Half the target diameter, because the footprint is a horizontal radius. Example: fit 0.8
        // with a 256 footprint gives 0.4 / 2 = 0.2.
        float target = fit * WALL_DIAMETER * 0.5f;
        return target / (footprintMm * 0.0078125f);
    }

    /**
     * Ground mount target width (model units), pure: the true footprint
     * scattered with {@link #GROUND_EXPONENT} and capped to half a block.
     */
    public static float groundSize(float footprintMm) {
        if (!(footprintMm > 0)) return WALL_DIAMETER / 2;
        // Example: a 300 footprint gives size 0.5 and a width of 0.5 · 0.5^0.2 ≈ 0.435; 600 or
        // more gives the full 0.5.
        float size = Math.min(1f, footprintMm / GROUND_FULL_FOOTPRINT_MM); // 1.0 at/above 600 mm
        return WALL_DIAMETER / 2 * (float) Math.pow(size, GROUND_EXPONENT);
    }

    /** Ground-mount scale on top of the hull: build width → {@link #groundSize}. */
    public static float groundScale(float footprintMm, float widthMm) {
        if (!(widthMm > 0)) return 1f;
        // Example: a 256-wide hull is 2.0 block units, so a 300 footprint scales by 0.435 / 2 ≈
        // 0.22.
        return groundSize(footprintMm) / (widthMm * 0.0078125f);
    }

    /** The preview state for a Look — their own map per placement so modes never clobber each other. */
    static synchronized Fitted fitted(Look look) {
        return cached(FITTED, look, Mode.SLOT);
    }

    /** Wall-build preview state. */
    static synchronized Fitted wallFitted(Look look) {
        return cached(WALL_FITTED, look, Mode.WALL);
    }

    /** Ground mount preview state (footprint-based, see {@link #groundScale}). */
    static synchronized Fitted groundFitted(Look look) {
        return cached(GROUND_FITTED, look, Mode.GROUND);
    }

    /** The shared cache body; callers hold the class lock. */
    private static Fitted cached(Map<Look, Fitted> cache, Look look, Mode mode) {
        DroneRenderResources res = DroneVisuals.resources();
        invalidateIfStale(res);
        var fitted = cache.get(look);
        if (fitted == null) {
            fitted = switch (mode) {
                case SLOT -> fit(look, res);
                case WALL -> fitWall(look, res);
                case GROUND -> fitGround(look, res);
            };
            // Bounded: flush the whole map once it is full.
            if (cache.size() >= MAX_CACHED) cache.clear();
            cache.put(look, fitted);
        }
        return fitted;
    }

    /**
     * The slot yardstick: the reference quad's hull center, height, radii and
     * GUI silhouette.
     */
    static synchronized Reference reference() {
        DroneRenderResources res = DroneVisuals.resources();
        invalidateIfStale(res);
        if (reference == null) {
            // Called from fit and fitWall while the class lock is already held; Java monitors are
            // reentrant, so the nested synchronized call does not block.
            VisualHull hull = res.assembly(REFERENCE).hull();
            var center = hull.center(new Vector3f());
            reference = new Reference(center.x, hull.min().y(), center.z, hull.max().y(),
                    Math.max(1f, hull.radius(center)),
                    Math.max(1f, hull.horizontalRadius(center)),
                    hull.projectedExtent(GUI_VIEW, center));
        }
        return reference;
    }

    /** Number of memoized slot looks. */
    static synchronized int cachedLooks() {
        return FITTED.size();
    }

    /** Drops every memoized state when the resources or the config changed. */
    private static void invalidateIfStale(DroneRenderResources res) {
        DroneRenderConfig current = DroneRenderConfig.get();
        // The config is compared by identity, so any new config object flushes every map, even
        // with equal values.
        if (res.generation() != generation || current != config) {
            generation = res.generation();
            config = current;
            reference = null;
            FITTED.clear();
            WALL_FITTED.clear();
            GROUND_FITTED.clear();
        }
    }

    /** The preview state for a look: identity orientation, no origin offset, always visible. */
    private static DroneRenderState preview(Look look) {
        DroneRenderState state = new DroneRenderState();
        DroneVisuals.fillPreview(state, look.build(), look.wear(), look.paint());
        // Orientation, origin and visibility are reset so a preview never inherits a flying
        // drone's pose or hidden state.
        state.batteryMissing = !look.battery();
        state.orientation.identity();
        state.originY = 0f;
        state.hidden = false;
        state.isInvisible = false;
        return state;
    }

    private static Fitted fit(Look look, DroneRenderResources res) {
        Reference ref = reference();
        DroneRenderState state = preview(look);
        VisualHull hull = res.assembly(look.build()).hull();
        var center = hull.center(new Vector3f());
        // Radius and GUI silhouette are judged separately; the silhouette can
        // only shrink the scale.
        float radius = Math.max(1f, hull.radius(center));
        float fit = fitFactor(radius, ref.radius());
        // Sets the drawn radius to fit times the reference radius; the reference itself gets scale
        // 1.
        float scale = fit * ref.radius() / radius;
        // The build's projection, measured with the same view as the reference.
        float gui = hull.projectedExtent(GUI_VIEW, center);
        // The silhouette cap only ever lowers the scale; gui > 0 keeps a flat projection from
        // dividing by zero. Example: gui 300 at scale 1 against a reference gui of 240 drops the
        // scale to 0.8.
        if (gui * scale > ref.gui() && gui > 0) scale = ref.gui() / gui;
        // Small builds switch to readable icon shapes.
        if (scale < ICON_SHAPES_BELOW) readableShapes(state, look.build(), res);
        // Pivot at the hull's bottom center.
        state.pivot.set(center.x, hull.min().y(), center.z);
        state.poseScale = scale;
        return new Fitted(state, scale, fit);
    }

    /** Wall fit: footprint judged against the reference's footprint, scaled by {@link #wallScale}. */
    private static Fitted fitWall(Look look, DroneRenderResources res) {
        Reference ref = reference();
        DroneRenderState state = preview(look);
        VisualHull hull = res.assembly(look.build()).hull();
        var center = hull.center(new Vector3f());
        float footprint = Math.max(1f, hull.horizontalRadius(center));
        float fit = fitFactor(footprint, ref.footprint());
        float scale = wallScale(footprint, fit);
        state.pivot.set(center.x, hull.min().y(), center.z);
        state.poseScale = scale;
        return new Fitted(state, scale, fit);
    }

    /** Footprint-based sizing for the ground mount — see {@link #groundScale}. */
    private static Fitted fitGround(Look look, DroneRenderResources res) {
        DroneRenderState state = preview(look);
        VisualHull hull = res.assembly(look.build()).hull();
        var center = hull.center(new Vector3f());
        float footprint = Math.max(1f, hull.horizontalRadius(center));
        float width = Math.max(1f, Math.max(hull.max().x() - hull.min().x(),
                hull.max().z() - hull.min().z()));
        float scale = groundScale(footprint, width);
        state.pivot.set(center.x, hull.min().y(), center.z);
        state.poseScale = scale;
        // Reported fit is the share of the full ground width: 1.0 at 600 or more, ≈ 0.87 at 300.
        return new Fitted(state, scale, groundSize(footprint) / (WALL_DIAMETER / 2));
    }

    /**
     * The icon look of small models: frame and props get readable fallback
     * shapes, repainted through the existing paint channels.
     */
    static void readableShapes(DroneRenderState state, DroneBuild build, DroneRenderResources res) {
        DroneLayout layout = res.layout(build.frame());
        // Frames with neither an item nor solid geometry keep their empty state.
        if (state.frame.useItem || !state.frame.solid.isEmpty()) {
            iconSlot(state.frame, FallbackShapes.frameIcon(build.frame(), layout));
            paintIcon(state.frame, FallbackShapes.frameIconColor(build.frame()),
                    state.paint, PaintChannel.FRAME, 0);
            // Ducted frames also take the TPU paint on the duct color.
            if (build.frame().ducted
                    && FallbackShapes.ductColor(build.frame()) != FallbackShapes.frameIconColor(build.frame())) {
                paintIcon(state.frame, FallbackShapes.ductColor(build.frame()),
                        state.paint, PaintChannel.TPU, 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            var prop = state.props[i];
            // Empty and blurred props stay untouched.
            if ((prop.useItem || !prop.solid.isEmpty()) && !state.propBlur[i]) {
                iconSlot(prop, FallbackShapes.propWide(build.prop(), layout.counterClockwise(i)));
                paintIcon(prop, FallbackShapes.propColor(build.prop()), state.paint, PaintChannel.PROP, i);
            }
        }
    }

    /**
     * Recolors an icon slot's solid and translucent shapes with the part's
     * paint, lifted by {@link #readableIconColor}. Default paint leaves the
     * icon palette untouched.
     */
    private static void paintIcon(DroneRenderState.PartSlot slot, int baseRgb,
                                  DronePaint paint,
                                  PaintChannel channel, int part) {
        // Null or default paint, or a channel without a color, keeps the icon's own palette.
        if (paint == null || paint.isDefault()) return;
        OptionalInt color = paint.color(channel, part);
        if (color.isEmpty()) return;
        int it = readableIconColor(color.getAsInt());
        slot.solid = PaintedShapes.recolor(slot.solid, baseRgb, it);
        slot.translucent = PaintedShapes.recolor(slot.translucent, baseRgb, it);
    }

    /** Lift a paint color so icon exposure stays readable (see {@link #ICON_MIN_LUMA}). */
    public static int readableIconColor(int rgb) {
        // Only the low 24 bits are read; the result never carries alpha.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // Clamping a channel at 255 can leave the luma short, so the lift repeats up to four
        // times. Example: 0x0000FF starts at luma 18, goes to 78/78/255 (luma 91), 83/83/255 (95),
        // then 84/84/255 (96) and stops.
        for (int pass = 0; pass < 4; pass++) {
            // Rec. 709 luma weights.
            int luma = Math.round(0.2126f * r + 0.7152f * g + 0.0722f * b);
            if (luma >= ICON_MIN_LUMA) break;
            int lift = ICON_MIN_LUMA - luma;
            r = Math.min(255, r + lift);
            g = Math.min(255, g + lift);
            b = Math.min(255, b + lift);
        }
        return r << 16 | g << 8 | b;
    }

    private static void iconSlot(DroneRenderState.PartSlot slot, Shape shape) {
        // Dropping the item and translucent layer leaves only the icon shape to draw.
        slot.useItem = false;
        slot.item = DroneRenderState.PartSlot.NO_ITEM;
        slot.solid = shape;
        slot.translucent = Shape.EMPTY;
    }

    /**
     * Unbaked form read through {@link #MAP_CODEC}.
     *
     * @param wall wall model
     * @param ground ground mount, ignored when {@code wall} is set
     */
    public record Unbaked(boolean wall, boolean ground)
            implements SpecialModelRenderer.Unbaked<Look> {

        /**
         * Both flags are optional and default to false, which gives a slot model.
         */
        public static final MapCodec<Unbaked> MAP_CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.BOOL.optionalFieldOf("wall", false).forGetter(Unbaked::wall),
                        Codec.BOOL.optionalFieldOf("ground", false).forGetter(Unbaked::ground)
                ).apply(i, Unbaked::new));

        @Override
        public SpecialModelRenderer<Look> bake(BakingContext context) {
            return new DroneItemRenderer(wall, ground);
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
