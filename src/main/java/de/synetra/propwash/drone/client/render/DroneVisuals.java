package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintChannel;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.led.DroneLeds;
import de.synetra.propwash.drone.led.LedAnimator;
import de.synetra.propwash.drone.led.LedSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Prepares drone render states, both from a live entity ({@link #fillFromEntity}) and from a
 * standalone build ({@link #fillPreview}, used by the configurator), and emits them
 * ({@link #submit}). Layout and model resolution come from {@link DroneRenderResources}; strip
 * LED colours come from {@link LedAnimator}.
 */
public final class DroneVisuals {
    /** Preview tilt used when fitting the configurator view, so the drone reads as 3D. */
    public static final float PREVIEW_TILT_RADIANS = (float) Math.toRadians(25.0);

    /** Idle prop spin in radians per second. */
    public static final float IDLE_SPIN_RADIANS_PER_SECOND = 25.132741228718345f;
    /** Prop spin at full motor output, in radians per second. */
    public static final float FULL_SPIN_RADIANS_PER_SECOND = 131.94689145077132f;

    /** How much larger than the reference drone a drone may appear in the multi-drone scene
     *  before it is scaled down. */
    public static final float MAX_SCENE_RATIO = 1.6f;

    /** Edge length of the drawn cargo cube, in mm. */
    public static final float CARGO_SIZE_MM = 220f;

    /** How far the drawn cargo hangs below the gripper jaws, in mm. */
    public static final float CARGO_DROP_MM = 30f;

    /** Per-entity synthetic spin state. Weak-keyed so entries go away with their entity. */
    private static final Map<QuadcopterEntity, SpinState> SYNTHETIC_SPIN =
        new WeakHashMap<>();

    /** Cached preview states, cleared when resources reload or the render config changes. */
    private static final Map<PreviewKey, DroneRenderState> PREVIEWS = new HashMap<>();
    /** LED preview states per build; only their strip colours are refreshed per call. */
    private static final Map<DroneBuild, DroneRenderState> LED_PREVIEWS = new HashMap<>();

    /**
     * Disarmed with time fixed at 0 seconds, so cached preview strip colours never change between
     * calls.
     */
    private static final LedAnimator.Input PREVIEW_INPUT =
        new LedAnimator.Input(false, true, 1f, 0d);

    /** Halo alpha as a fraction of the LED alpha. */
    static final float HALO_ALPHA = 0.6f;

    /**
     * Generation and config the preview caches were built against; a change in either clears both
     * caches.
     */
    private static int previewGeneration = Integer.MIN_VALUE;
    private static @Nullable DroneRenderConfig previewConfig;

    /** Render types are created lazily on first use and cached. */
    private static @Nullable RenderType solidType;
    private static @Nullable RenderType translucentType;
    private static @Nullable RenderType glowType;

    private DroneVisuals() {}

    // ----- Render-state preparation ------------------------------------------

    /**
     * Fills {@code s} from a live entity: attitude, battery, wear, paint, rotor angles and motor
     * outputs (with a synthetic spin when an armed drone has no replicated angles), parts, LED
     * colours, camera tilt, world placement and, except for the own FPV drone, ground contact.
     */
    public static void fillFromEntity(DroneRenderState s, QuadcopterEntity entity, float partialTick) {
        entity.renderAttitude(partialTick, s.orientation);
        // Unset or torn state (NaN/zero) renders upright instead of as a degenerate pose.
        if (!Float.isFinite(s.orientation.x) || !Float.isFinite(s.orientation.w)
            || s.orientation.lengthSquared() < 1.0e-6f)
            s.orientation.identity();
        // Normalized after the fallback because the pose rotation expects a unit quaternion; a
        // longer one would also scale the model.
        s.orientation.normalize();
        s.batteryCharge = entity.batteryCharge();
        s.batteryMissing = !entity.hasBattery();
        s.wear = entity.wear();
        s.paint = entity.paint();

        // Per-slot motor state; slots map to motors through the layout.
        boolean armed = entity.isArmed();
        float[] angles = s.rotorAngle;
        float[] outputs = s.motorOutput;
        boolean anyAngle = false;
        for (int slot = 0; slot < 4; slot++) {
            int motor = DroneLayout.motorForSlot(slot);
            float angle = entity.rotorAngle(motor, partialTick);
            float output = entity.motorOutput(motor);
            angles[slot] = Float.isFinite(angle) ? angle : 0f;
            // Non-finite outputs count as 0; the rest are clamped to [0, 1], which the blur
            // threshold, LED intensity and spin rate all assume.
            outputs[slot] = Float.isFinite(output)
                ? Math.max(0f, Math.min(1f, output)) : 0f;
            // Only an exactly zero angle counts as missing. An armed drone whose motors all report
            // 0 gets the synthetic spin instead.
            if (angles[slot] != 0f) anyAngle = true;
        }
        DroneBuild build = entity.build();
        // Disarming drops the spin state, so the next arm starts again with dt 0. Armed drones
        // with replicated angles keep any old entry.
        if (armed && !anyAngle) syntheticAngles(entity, resources().layout(build.frame()), outputs, angles);
        else if (!armed) SYNTHETIC_SPIN.remove(entity);

        // Must come before the strip colours, camera tilt and placement below: fill sets stripLeds
        // and the strip shapes, overwrites cameraTiltDegrees with the assembly value, and sets the
        // build, scale and prop blur that placeInWorld reads. s.ageInTicks is used as the caller
        // left it; nothing here updates it.
        fill(s, build, armed, false, s.ageInTicks);
        applyStripColors(s, DroneLeds.settings(entity),
            DroneLeds.input(entity, s.ageInTicks / 20d));
        s.cameraTiltDegrees = CameraMount.uptilt(build, entity.tune().values());
        placeInWorld(s);

        // Ground contact is skipped for the own FPV drone.
        if (!QuadcopterRenderer.isOwnFpvDrone(entity)) {
            // Interpolated render height.
            double renderY = Mth.lerp(partialTick, entity.yo, entity.getY());
            // Must follow placeInWorld, which resets groundOffset and sets originY and
            // lowestAboveFoot; this then adds the offset onto originY once.
            restOnGround(s, entity, renderY);
        }
    }

    /**
     * Fills a state for a standalone build preview: fixed rotor angles, no motor output,
     * upright attitude, full battery and default LED settings.
     */
    public static void fillPreview(DroneRenderState s, DroneBuild build) {
        fillPreview(s, build, PartWear.PRISTINE);
    }

    public static void fillPreview(DroneRenderState s, DroneBuild build, PartWear wear) {
        fillPreview(s, build, wear, DronePaint.DEFAULT);
    }

    public static void fillPreview(DroneRenderState s, DroneBuild build, PartWear wear, DronePaint paint) {
        // Wear, paint, outputs and battery are set before fill, which reads them for prop damage,
        // paint and LED colours.
        s.wear = wear == null ? PartWear.PRISTINE : wear;
        s.paint = paint == null ? DronePaint.DEFAULT : paint;
        for (int slot = 0; slot < 4; slot++) {
            // Fixed, staggered angles (0.35, 1.05, 1.75, 2.45 rad) so the four props do not all
            // look the same.
            s.rotorAngle[slot] = 0.35f + slot * 0.7f;
            s.motorOutput[slot] = 0f;
        }
        s.orientation.identity();
        s.batteryCharge = 1f;
        s.batteryMissing = false;
        // Not armed, so props never blur and the arm LED colours are 0.
        fill(s, build, false, true, 0f);
        applyStripColors(s, LedSettings.DEFAULT, PREVIEW_INPUT);
        // Previews are centred on the visual hull.
        VisualHull hull = resources().assembly(build).hull();
        hull.center(s.pivot);
        s.originY = 0f;
        s.visualRadius = hull.radius(s.pivot) * DroneVisualScale.blocksPerMillimetre(s.visualScale);
        // Clears entity-only fields so a reused state carries nothing over from a live drone.
        s.shadowPieces.clear();
        s.shadowRadius = 0f;
        s.outlineColor = 0;
        s.nameTag = null;
        s.scoreText = null;
        s.leashStates = null;
        s.displayFireAnimation = false;
        s.isInvisible = false;
        s.entityType = DroneModule.DRONE.get();
    }

    private record PreviewKey(DroneBuild build, PartWear wear, DronePaint paint, float cameraTilt) {}

    public static synchronized @Nullable DroneRenderState previewState(DroneBuild build) {
        return previewState(build, PartWear.PRISTINE);
    }

    public static synchronized @Nullable DroneRenderState previewState(DroneBuild build, PartWear wear) {
        return previewState(build, wear, DronePaint.DEFAULT);
    }

    public static synchronized @Nullable DroneRenderState previewState(DroneBuild build, PartWear wear, DronePaint paint) {
        return previewState(build, wear, paint, Float.NaN);
    }

    public static synchronized @Nullable DroneRenderState previewState(DroneBuild build, PartWear wear, DronePaint paint, float cameraTiltDegrees) {
        // Wear is reduced to damage tiers first, so builds with similar wear share one cached
        // state.
        PartWear shown = visibleWear(wear);
        DronePaint painted = paint == null ? DronePaint.DEFAULT : paint;
        int generation = resources().generation();
        DroneRenderConfig config = DroneRenderConfig.get();
        // The config is compared by identity, so any new config instance clears both caches, even
        // one with equal values.
        if (generation != previewGeneration || config != previewConfig) {
            previewGeneration = generation;
            previewConfig = config;
            PREVIEWS.clear();
            LED_PREVIEWS.clear();
        }
        // Infinite tilts become NaN too, so every "no tilt override" request shares one key.
        // Record equality compares float components like Float.compare, so NaN keys match each
        // other, while 0.0 and -0.0 make different keys.
        float tilt = Float.isFinite(cameraTiltDegrees) ? cameraTiltDegrees : Float.NaN;
        PreviewKey key = new PreviewKey(build, shown, painted, tilt);
        DroneRenderState state = PREVIEWS.get(key);
        if (state == null) {
            state = new DroneRenderState();
            fillPreview(state, build, shown, painted);
            // Applied after fillPreview, because fill resets the tilt to the assembly's value.
            if (Float.isFinite(tilt)) state.cameraTiltDegrees = tilt;
            // The whole cache is cleared rather than evicted, so it holds at most 33 states.
            // States handed out earlier stay usable but are no longer shared.
            if (PREVIEWS.size() > 32) PREVIEWS.clear();
            PREVIEWS.put(key, state);
        }
        return state;
    }

    /**
     * The wear a preview shows: only prop damage, reduced to a representative value per damage
     * tier; everything else pristine.
     */
    public static PartWear visibleWear(@Nullable PartWear wear) {
        if (wear == null || wear.isNew()) return PartWear.PRISTINE;
        float[] props = new float[4];
        for (int slot = 0; slot < 4; slot++) props[slot] = PropDamage.of(wear.prop(slot)).representative();
        return PartWear.PRISTINE.withProps(props);
    }

    /** Prop damage tier of a slot, from the state's wear. */
    public static PropDamage propDamage(DroneRenderState s, int slot) {
        return PropDamage.of(s.wear.prop(slot));
    }

    public static synchronized @Nullable DroneRenderState ledPreviewState(DroneBuild build,
                                                                          LedSettings settings,
                                                                          boolean armed, double seconds) {
        DroneRenderState base = previewState(build);
        if (base == null) return null;
        DroneRenderState state = LED_PREVIEWS.get(build);
        // The state is rebuilt when the cached base was refilled, which is detected by its strip
        // glow array no longer being the same instance or its scale changing.
        if (state == null
            || state.stripGlow != base.stripGlow
            || state.visualScale != base.visualScale) {
            state = new DroneRenderState();
            fillPreview(state, build);
            // Keeps the cache bounded.
            if (LED_PREVIEWS.size() > 8) LED_PREVIEWS.clear();
            LED_PREVIEWS.put(build, state);
        }
        // Colours are recomputed on every call into the shared cached state, so earlier callers
        // see the new colours too.
        applyStripColors(state, settings, new LedAnimator.Input(armed, true, 1f, seconds));
        return state;
    }

    /** Colours the strip LEDs; slots past the strip are cleared. */
    static void applyStripColors(DroneRenderState s, LedSettings settings,
                                 LedAnimator.Input input) {
        int count = s.stripLeds;
        // Only the first 16 slots are written. count comes from fill, so fill must run first.
        for (int i = 0; i < 16; i++)
            s.stripColor[i] = i < count ? LedAnimator.color(settings, i, count, input) : 0;
    }

    /**
     * Uniform scale fitting a filled preview into {@code width} × {@code height}, accounting for
     * the preview tilt. Caller must have run fillPreview on {@code s} for this build.
     */
    public static float previewScale(DroneRenderState s, int width, int height) {
        VisualHull hull = resources().assembly(s.build).hull();
        float toBlocks = DroneVisualScale.blocksPerMillimetre(s.visualScale);
        // Clamped to at least 1 mm before conversion so empty hulls cannot divide by zero below.
        float radius = Math.max(1f, hull.horizontalRadius(s.pivot)) * toBlocks;
        float halfHeight = Math.max(1f, hull.halfHeight(s.pivot)) * toBlocks;
        // Height of the tilted hull on screen. With radius 1 and halfHeight 0.5: 0.4226 + 0.4532 ≈
        // 0.876.
        float projectedHalfHeight = radius * (float) Math.sin(PREVIEW_TILT_RADIANS)
            + halfHeight * (float) Math.cos(PREVIEW_TILT_RADIANS);
        // icon margin
        return Math.max(1f, Math.min(width * .5f / radius, height * .5f / projectedHalfHeight) * 0.9f);
    }

    /** Pose scale that shows {@code pixelsPerMillimetre} on screen. */
    public static float scaleForPixelsPerMillimetre(DroneRenderState s, float pixelsPerMillimetre) {
        return pixelsPerMillimetre / DroneVisualScale.blocksPerMillimetre(s.visualScale);
    }

    /** Copies per-slot rotor angles and motor outputs into the state, then fills. */
    static void fill(DroneRenderState s, DroneBuild build, boolean armed, boolean preview,
                     float[] angles, float[] outputs, float ageTicks) {
        System.arraycopy(angles, 0, s.rotorAngle, 0, 4);
        System.arraycopy(outputs, 0, s.motorOutput, 0, 4);
        fill(s, build, armed, preview, ageTicks);
    }

    /**
     * Fills parts, paint, accessories, the LED strip and the arm LEDs for a build from the cached
     * assembly.
     */
    static void fill(DroneRenderState s, DroneBuild build, boolean armed, boolean preview, float ageTicks) {
        DroneAssembly assembly = resources().assembly(build);
        DroneRenderConfig config = DroneRenderConfig.get();
        s.build = build;
        s.armed = armed;
        s.preview = preview;
        s.hidden = false;
        s.shadowPass = false;
        s.visualScale = config.visualScale;
        s.poseScale = DroneVisualScale.poseScale(config.visualScale);
        s.cameraTiltDegrees = assembly.cameraTiltDegrees();

        s.frame.set(assembly.frame());
        s.stack.set(assembly.stack());
        s.battery.set(assembly.battery());
        s.video.set(assembly.video());
        s.transmitter.set(assembly.transmitter());

        for (int slot = 0; slot < 4; slot++) {
            s.motors[slot].set(assembly.motor(slot));
            PropDamage damage = propDamage(s, slot);
            // A broken prop never blurs, so its damaged model stays visible while spinning.
            boolean blur = armed && s.motorOutput[slot] > config.propBlurThreshold
                && damage != PropDamage.BROKEN;
            s.propBlur[slot] = blur;
            // Blurred props use the blur model regardless of damage tier.
            DroneAssembly.Part prop = blur ? assembly.blur(slot) : assembly.prop(slot, damage);
            s.props[slot].set(prop);
            // paint only acts on item-model slots and paintShape only on procedural ones, so each
            // slot is changed by one of the two.
            paint(s.motors[slot], assembly.motor(slot), s.paint, slot);
            paint(s.props[slot], prop, s.paint, slot);
            paintShape(s.motors[slot], FallbackShapes.motorColor(build.motor()), s.paint, PaintChannel.MOTOR, slot);
            paintShape(s.props[slot], FallbackShapes.propColor(build.prop()), s.paint, PaintChannel.PROP, slot);
        }
        paint(s.frame, assembly.frame(), s.paint, 0);
        paint(s.stack, assembly.stack(), s.paint, 0);
        paint(s.battery, assembly.battery(), s.paint, 0);
        paint(s.video, assembly.video(), s.paint, 0);
        paintShape(s.frame, FallbackShapes.frameBodyColor(build.frame()), s.paint, PaintChannel.FRAME, 0);
        // Skipped when the duct shares the frame body colour; those faces then follow the FRAME
        // channel.
        if (build.frame().ducted && FallbackShapes.ductColor(build.frame()) != FallbackShapes.frameBodyColor(build.frame())) {
            paintShape(s.frame, FallbackShapes.ductColor(build.frame()), s.paint, PaintChannel.TPU, 0);
        }
        paintShape(s.battery, FallbackShapes.batteryColor(build.battery()), s.paint, PaintChannel.BATTERY, 0);
        paintShape(s.video, 0xFF151518, s.paint, PaintChannel.CAMERA, 0);

        // Accessories per mount: body, base, tilt and stretch.
        for (AccessoryMount mount : AccessoryMount.values()) {
            DroneAssembly.Accessory accessory = assembly.accessory(mount);
            int i = mount.ordinal();
            s.accessoryType[i] = accessory.type();
            s.accessories[i].set(accessory.body());
            s.accessoryBases[i].set(accessory.base());
            s.accessoryTilt[i] = accessory.tiltDegrees();
            s.accessoryStretch[i] = accessory.stretchX();
            paint(s.accessories[i], accessory.body(), s.paint, 0);
            paint(s.accessoryBases[i], accessory.base(), s.paint, 0);
        }
        s.stripMount = -1;
        s.stripLeds = 0;
        // Cleared so a build without a strip keeps no stale shapes.
        s.stripGlow = DroneRenderState.NO_SHAPES;
        s.stripHalo = DroneRenderState.NO_SHAPES;
        // The first light accessory hosts the LED strip, one glow and halo shape per LED.
        for (AccessoryMount mount : AccessoryMount.values()) {
            AccessoryType type = s.accessoryType[mount.ordinal()];
            // Only the first light accessory gets the strip; later ones draw without one.
            if (type != null && type.isLight() && s.stripMount < 0) {
                s.stripMount = mount.ordinal();
                s.stripGlow = FallbackShapes.stripGlows(type);
                s.stripHalo = FallbackShapes.stripHalos(type);
                s.stripLeds = s.stripGlow.length;
            }
        }

        // Arm LEDs; switched off entirely when the config disables them.
        boolean leds = config.armLeds;
        s.leds = leds ? assembly.leds() : Shape.EMPTY;
        s.ledShiftY = assembly.ledShiftY();
        s.motorGlow = leds ? assembly.motorGlow() : Shape.EMPTY;
        for (int slot = 0; slot < 4; slot++) {
            s.ledGlow[slot] = leds ? assembly.ledGlow(slot) : Shape.EMPTY;
            s.ledHalo[slot] = leds ? assembly.ledHalo(slot) : Shape.EMPTY;
            // Colour 0 means off: disarmed or disabled arm LEDs get no glow, halo or motor glow.
            int color = leds && armed
                ? ledColor(slot, s.motorOutput[slot], s.batteryCharge, ageTicks) : 0;
            s.ledColor[slot] = color;
            s.motorGlowColor[slot] = color == 0 ? 0 : motorGlowColor(color, s.motorOutput[slot]);
        }
    }

    /** Swaps an item-model part for a tinted copy when the paint colours any of its groups. */
    static void paint(DroneRenderState.PartSlot slot, DroneAssembly.Part part, DronePaint paint, int propPosition) {
        if (paint == null || paint.isDefault() || !slot.useItem || part.model() == null) return;
        int[] tints = paintTints(resources().paintGroups(part.model()), paint, propPosition);
        if (tints == null) return;
        ItemStackRenderState item = resources().paintedItem(part.model(), tints);
        if (item != null) slot.item = item;
    }

    /** Recolours procedural shapes for one paint channel. */
    static void paintShape(DroneRenderState.PartSlot slot, int baseRgb, DronePaint paint, PaintChannel channel, int propPosition) {
        if (paint == null || paint.isDefault() || slot.useItem) return;
        OptionalInt color = paint.color(channel, propPosition);
        if (color.isEmpty()) return;
        slot.solid = PaintedShapes.recolor(slot.solid, baseRgb, color.getAsInt());
        slot.translucent = PaintedShapes.recolor(slot.translucent, baseRgb, color.getAsInt());
    }

    /** Model tints per group, or null when the paint colours none of them. */
    public static int @Nullable [] paintTints(List<DroneRenderResources.TintGroup> groups, DronePaint paint, int propPosition) {
        if (groups.isEmpty()) return null;
        int[] tints = new int[groups.size()];
        boolean painted = false;
        for (int i = 0; i < tints.length; i++) {
            DroneRenderResources.TintGroup group = groups.get(i);
            PaintChannel channel = group.channel();
            OptionalInt color = paint.color(channel, propPosition);
            painted |= color.isPresent();
            // Unpainted groups keep their base colour so the tint array covers every group.
            tints[i] = channel.tint(color.isPresent() ? color.getAsInt() : group.base());
        }
        // null keeps the untinted model when no group is painted.
        return painted ? tints : null;
    }

    /** Motor glow colour: the LED colour with its alpha scaled by motor output. */
    static int motorGlowColor(int ledColor, float output) {
        // A full-alpha LED at output 0 gives alpha 0.30 → 77; at output 1 it gives 0.85 → 217.
        float alpha = (ledColor >>> 24) / 255f
            * (0.30f + 0.55f * Math.max(0f, Math.min(1f, output)));
        return Math.round(alpha * 255f) << 24 | (ledColor & 0xFFFFFF);
    }

    /**
     * Places the drone at the body pose the FPV view currently displays, at full visual scale.
     * Returns false when no pose is displayed.
     */
    public static boolean placeAtDisplayedPose(DroneRenderState s, QuadcopterEntity entity) {
        Vector3d com = new Vector3d();
        Quaternionf body = new Quaternionf();
        if (!FpvView.displayedBody(com, body)) return false;
        s.orientation.set(body);
        // The displayed pose always uses full visual scale, whatever the config says.
        s.visualScale = 1f;
        s.poseScale = DroneVisualScale.poseScale(1f);
        placeInWorld(s);
        // placeInWorld does not set x, y and z; they come from the displayed centre of mass here.
        s.x = com.x;
        // The displayed position is the centre of mass; the state wants the foot.
        s.y = com.y - DronePhysique.of(s.build).comAboveFoot();
        s.z = com.z;
        // The displayed foot height is used as the render height, so the rise is measured against
        // the entity's own Y.
        restOnGround(s, entity, s.y);
        return true;
    }

    /** Applies the ground-contact offset for the given render height. */
    static void restOnGround(DroneRenderState s, QuadcopterEntity entity, double renderY) {
        if (!GroundContact.enabled()) return;
        double rise = renderY - entity.getY();
        float reach = GroundContact.reach(s.lowestAboveFoot, rise);
        if (reach <= 0f) return;
        float gap = (float) entity.groundGap(reach);
        float offset = GroundContact.offset(s.lowestAboveFoot, rise, gap);
        s.groundOffset = offset;
        // Adds rather than sets, so this must run once per placeInWorld. A second call would stack
        // the offset.
        s.originY += offset;
    }

    /** Per-slot prop variants for hull queries: {@link VisualHull#BLUR} for blurred props,
     *  otherwise the damage tier. */
    public static int[] propVariants(DroneRenderState s) {
        // The state's own array is filled and returned, so each call overwrites the previous
        // result.
        int[] variants = s.propVariants;
        for (int slot = 0; slot < 4; slot++)
            variants[slot] = s.propBlur[slot] ? VisualHull.BLUR : propDamage(s, slot).ordinal();
        return variants;
    }

    /**
     * Sets the pivot at the centre of mass and the vertical origin so the drone's lowest visual
     * point matches the physical hull's lowest point.
     */
    static void placeInWorld(DroneRenderState s) {
        DronePhysique physique = DronePhysique.of(s.build);
        VisualHull hull = resources().assembly(s.build).hull();
        s.pivot.set(0, physique.comHeightMm(), 0);
        float toBlocks = DroneVisualScale.blocksPerMillimetre(s.visualScale);
        // visualLowest is in blocks. Without a physical hull, the visual lowest point divided by
        // the visual scale is used instead.
        float visualLowest = hull.lowestPoint(s.orientation, s.pivot, propVariants(s)) * toBlocks;
        float physicalLowest = physique.hasHull()
            ? physique.lowestPoint(s.orientation)
            : visualLowest / s.visualScale;
        // The offset lifts the visual lowest point onto the physical one. With comAboveFoot 0.1,
        // physicalLowest -0.1 and visualLowest -0.12, origin is 0.12.
        float origin = physique.comAboveFoot() + physicalLowest - visualLowest;
        boolean placed = Float.isFinite(origin);
        // A non-finite result falls back to the centre-of-mass height and disables ground contact.
        s.originY = placed ? origin : physique.comAboveFoot();
        s.lowestAboveFoot = placed ? GroundContact.lowest(physique.comAboveFoot(), physicalLowest) : 0f;
        // Reset so restOnGround always starts from zero offset.
        s.groundOffset = 0f;
        s.visualRadius = hull.radius(s.pivot) * toBlocks;
    }

    /** Arm LED colour: a blinking warning colour on low battery, otherwise front/back colours
     *  that brighten with motor output. */
    static int ledColor(int slot, float output, float batteryCharge, float ageTicks) {
        boolean lowBattery = batteryCharge < 0.2f;
        int base;
        float intensity;

        if (lowBattery) {
            // floor(ageTicks / 5) parity blinks 5 ticks bright and 5 dim, a 0.5 s period at 20
            // ticks per second.
            int on = (int) Math.floor(ageTicks / 5f);
            boolean lit = (on & 1) == 0;
            base = 0xFFFF9020;
            intensity = lit ? 1f : 0.15f;
        } else {
            base = DroneLayout.isFront(slot) ? 0xFFE8F6FF : 0xFFFF2A2A;
            // Intensity runs from 0.6 to 1.0; output 0.5 gives 0.8, alpha 204.
            intensity = 0.6f + 0.4f * Math.max(0f, Math.min(1f, output));
        }

        // Intensity only enters the alpha.
        int alpha = Math.round(255f * intensity);
        return (alpha << 24) | (base & 0x00FFFFFF);
    }

    /** Client-side prop spin for armed drones without replicated rotor angles. */
    static void syntheticAngles(QuadcopterEntity entity, DroneLayout layout, float[] outputs, float[] angles) {
        SpinState spin = SYNTHETIC_SPIN.computeIfAbsent(entity, e -> new SpinState());
        long now = Util.getNanos();
        // The first call after a state is created gives dt 0 so the props do not jump. A 16.7 ms
        // frame gives dt ≈ 0.0167; a 2 s stall is capped at 0.1 s.
        float dt = spin.lastNanos == 0L ? 0f
            : Math.max(0f, Math.min(0.1f, (now - spin.lastNanos) / 1.0e9f)); // pause/GC guard
        spin.lastNanos = now;

        for (int slot = 0; slot < 4; slot++) {
            // Output 0 spins at 8π rad/s (4 turns/s), output 1 at 42π (21 turns/s). Output 0.5
            // gives 25.13 + 106.81 × 0.5 ≈ 78.54 rad/s.
            float rate = IDLE_SPIN_RADIANS_PER_SECOND
                + (FULL_SPIN_RADIANS_PER_SECOND - IDLE_SPIN_RADIANS_PER_SECOND) * outputs[slot];
            float direction = layout.counterClockwise(slot) ? 1f : -1f;
            // Wrapped to one turn to keep float precision.
            spin.angles[slot] = (float) ((spin.angles[slot] + direction * rate * dt) % (Math.PI * 2d));
            angles[slot] = spin.angles[slot];
        }
    }

    private static final class SpinState {
        final float[] angles = new float[4];
        long lastNanos;
    }

    /**
     * Emits a prepared state: parts, the camera at its tilt, accessories, props (blurred props
     * route their items through the blur collector), and the LED, halo and motor glows.
     */
    public static void submit(DroneRenderState s, PoseStack ps, SubmitNodeCollector collector) {
        if (s.hidden || s.isInvisible) return;
        int light = s.lightCoords;
        int overlay = OverlayTexture.NO_OVERLAY;
        int outline = s.outlineColor;
        ps.pushPose();
        ps.translate(0f, s.originY, 0f);
        ps.rotate(s.orientation);
        // part-local mm → blocks, about the pivot.
        ps.scale(s.poseScale, s.poseScale, s.poseScale);
        // Together with the rotate above, this spins the model about its pivot rather than its
        // part origin. 0.0078125 is 1/128, so a 64 mm pivot height shifts 0.5 units before
        // poseScale.
        ps.translate(-s.pivot.x * 0.0078125F, -s.pivot.y * 0.0078125F, -s.pivot.z * 0.0078125F);
        submitSlot(s.frame, ps, collector, light, overlay, outline);
        submitSlot(s.stack, ps, collector, light, overlay, outline);
        // A removed battery is not drawn; everything else is.
        if (!s.batteryMissing) submitSlot(s.battery, ps, collector, light, overlay, outline);
        submitSlot(s.transmitter, ps, collector, light, overlay, outline);
        // Camera with its tilt.
        ps.pushPose();
        translate(ps, s.video.position);
        // Translated first, so the tilt turns the camera about its own position.
        ps.rotate(Axis.XP, (float) Math.toRadians(s.cameraTiltDegrees));
        submitAtOrigin(s.video, ps, collector, light, overlay, outline);
        ps.popPose();
        submitAccessories(s, ps, collector, light, overlay, outline);
        // Only item models of blurred props go through this wrapper; their procedural shapes still
        // go to the plain collector.
        SubmitNodeCollector blurItems = BlurItemCollector.wrap(collector);
        for (int slot = 0; slot < 4; slot++) {
            submitSlot(s.motors[slot], ps, collector, light, overlay, outline);
            DroneRenderState.PartSlot prop = s.props[slot];
            ps.pushPose();
            translate(ps, prop.position);
            ps.rotate(Axis.YP, s.rotorAngle[slot]);
            submitAtOrigin(prop, ps, collector, s.propBlur[slot] ? blurItems : collector, light, overlay, outline);
            ps.popPose();
        }

        // Static LED geometry.
        if (!s.leds.isEmpty()) {
            Shape leds = s.leds;
            collector.submitCustomGeometry(ps, solidType(),
                (pose, buffer) -> leds.emit(pose, buffer, light, overlay, -1));
        }

        // LED glows and halos, lifted by the LED shift.
        ps.pushPose();
        ps.translate(0f, s.ledShiftY * 0.0078125F, 0f);
        for (int slot = 0; slot < 4; slot++) {
            int color = s.ledColor[slot];
            Shape glow = s.ledGlow[slot];
            if (color != 0 && !glow.isEmpty()) {
                int core = opaque(color);
                // Glows are submitted at order 1 and halos at order 2, so halos come after glows.
                // Full-bright packed light, so glows ignore world lighting.
                collector.order(1).submitCustomGeometry(ps, glowType(),
                    (pose, buffer) -> glow.emit(pose, buffer, LightCoordsUtil.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, core));
            }
            // No halo in the shadow pass.
            Shape halo = s.ledHalo[slot];
            // Colour 0 means off; the halo is also skipped in the shadow pass.
            int haloColor = color == 0 || s.shadowPass ? 0 : haloColor(color);
            if (haloColor != 0 && !halo.isEmpty()) {
                collector.order(2).submitCustomGeometry(ps, AfterWaterRenderTypes.halo(),
                    (pose, buffer) -> halo.emit(pose, buffer, LightCoordsUtil.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, haloColor));
            }
        }
        ps.popPose();
        // Motor glow per motor, at the motor position; skipped in the shadow pass.
        Shape motorGlow = s.motorGlow;
        // One shared glow shape, translated to each motor; slots with colour 0 are skipped.
        if (!motorGlow.isEmpty() && !s.shadowPass) for (int slot = 0; slot < 4; slot++) {
            int color = s.motorGlowColor[slot];
            if (color == 0) continue;
            ps.pushPose();
            translate(ps, s.motors[slot].position);
            collector.order(1).submitCustomGeometry(ps, glowType(),
                (pose, buffer) -> motorGlow.emit(pose, buffer, LightCoordsUtil.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, color));
            ps.popPose();
        }

        ps.popPose();
    }

    /** Accessory bases, then bodies tilted and stretched, with the strip glow and any cargo
     *  drawn in the body's frame. */
    static void submitAccessories(DroneRenderState s, PoseStack ps, SubmitNodeCollector collector,
                                  int light, int overlay, int outline) {
        for (int i = 0; i < DroneAssembly.MOUNTS; i++) {
            if (s.accessoryType[i] == null) continue;
            submitSlot(s.accessoryBases[i], ps, collector, light, overlay, outline);
            DroneRenderState.PartSlot body = s.accessories[i];
            ps.pushPose();
            translate(ps, body.position);
            // Tilt, then stretch along the tilted X axis; the strip glow and cargo below inherit
            // both.
            ps.rotate(Axis.XP, (float) Math.toRadians(s.accessoryTilt[i]));
            ps.scale(s.accessoryStretch[i], 1f, 1f);
            submitAtOrigin(body, ps, collector, light, overlay, outline);
            if (i == s.stripMount) submitStripGlow(s, ps, collector);
            if (s.hasCargo && s.accessoryType[i].isGripper())
                submitCargo(s, s.accessoryType[i], ps, collector, light, overlay, outline);
            ps.popPose();
        }
    }

    /** Draws the cargo cube hanging below the gripper jaws. */
    static void submitCargo(DroneRenderState s, AccessoryType gripper,
                            PoseStack ps, SubmitNodeCollector collector,
                            int light, int overlay, int outline) {
        ps.pushPose();
        // A 40 mm tall gripper puts the cargo 70 mm down, 0.546875 units. The scale is 220 × 1/128
        // = 1.71875.
        ps.translate(0f, -(float) (gripper.heightMm + CARGO_DROP_MM) * 0.0078125F, 0f);
        float size = CARGO_SIZE_MM * 0.0078125F;
        ps.scale(size, size, size);
        s.cargo.submit(ps, collector, light, overlay, outline);
        ps.popPose();
    }

    /** Strip LED glow and halo, one pair per lit LED. */
    static void submitStripGlow(DroneRenderState s, PoseStack ps, SubmitNodeCollector collector) {
        // Bounded by all three lengths so a strip whose glow and halo arrays differ never reads
        // past either.
        int count = Math.min(s.stripLeds, Math.min(s.stripGlow.length, s.stripHalo.length));
        for (int i = 0; i < count; i++) {
            int color = s.stripColor[i];
            if (color == 0) continue;
            Shape glow = s.stripGlow[i], halo = s.stripHalo[i];
            // No halo in the shadow pass.
            int haloColor = s.shadowPass ? 0 : haloColor(color);
            collector.order(1).submitCustomGeometry(ps, glowType(),
                (pose, buffer) -> glow.emit(pose, buffer, LightCoordsUtil.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, color));
            if (haloColor != 0) collector.order(2).submitCustomGeometry(ps, AfterWaterRenderTypes.halo(),
                (pose, buffer) -> halo.emit(pose, buffer, LightCoordsUtil.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, haloColor));
        }
    }

    /** Multiplies the LED alpha into its colour and returns it fully opaque. */
    static int opaque(int ledColor) {
        // Example: 0x80FF0000 has alpha 128/255 ≈ 0.502, so red becomes 128 and the result is
        // 0xFF800000.
        float alpha = (ledColor >>> 24) / 255f;
        int r = Math.round(((ledColor >>> 16) & 0xFF) * alpha);
        int g = Math.round(((ledColor >>> 8) & 0xFF) * alpha);
        int b = Math.round((ledColor & 0xFF) * alpha);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Halo colour: the LED colour at reduced alpha, or 0 (draw nothing) when that alpha is 0. */
    static int haloColor(int ledColor) {
        // Alpha 255 gives 153; alpha 1 still rounds to 1; only alpha 0 returns 0.
        int alpha = Math.round((ledColor >>> 24) * HALO_ALPHA);
        return alpha <= 0 ? 0 : (alpha << 24) | (ledColor & 0x00FFFFFF);
    }

    /** Submits a part at its position; skipped when it has nothing to draw. */
    private static void submitSlot(DroneRenderState.PartSlot part, PoseStack ps,
                                   SubmitNodeCollector collector, int light, int overlay, int outline) {
        // Empty parts push no pose and submit nothing.
        if (!part.useItem && part.solid.isEmpty() && part.translucent.isEmpty()) return;
        ps.pushPose();
        translate(ps, part.position);
        submitAtOrigin(part, ps, collector, light, overlay, outline);
        ps.popPose();
    }

    private static void translate(PoseStack ps, Vector3fc mm) {
        ps.translate(mm.x() * 0.0078125F, mm.y() * 0.0078125F, mm.z() * 0.0078125F);
    }

    /** Submits all layers of one part, item model included, in its local frame. */
    static void submitPart(DroneRenderState.PartSlot part, PoseStack ps,
                           SubmitNodeCollector collector, int light, int outline) {
        submitAtOrigin(part, ps, collector, light, OverlayTexture.NO_OVERLAY, outline);
    }

    private static void submitAtOrigin(DroneRenderState.PartSlot part, PoseStack ps,
                                       SubmitNodeCollector collector, int light, int overlay, int outline) {
        submitAtOrigin(part, ps, collector, collector, light, overlay, outline);
    }

    private static void submitAtOrigin(DroneRenderState.PartSlot part, PoseStack ps,
                                       SubmitNodeCollector collector, SubmitNodeCollector items,
                                       int light, int overlay, int outline) {
        if (part.useItem) {
            part.item.submit(ps, items, light, overlay, outline);
        }
        // Solid shapes first, then translucent ones.
        Shape solid = part.solid;
        if (!solid.isEmpty()) {
            collector.submitCustomGeometry(ps, solidType(),
                (pose, buffer) -> solid.emit(pose, buffer, light, overlay, -1));
        }
        Shape translucent = part.translucent;
        if (!translucent.isEmpty()) {
            // Translucent shapes use the blur render type.
            collector.submitCustomGeometry(ps, AfterWaterRenderTypes.blur(),
                (pose, buffer) -> translucent.emit(pose, buffer, light, overlay, -1));
        }
    }

    /**
     * The configurator scene's scale for {@code build}: a drone more than
     * {@link #MAX_SCENE_RATIO} times the reference drone's radius is scaled down to that ratio;
     * drones are never scaled up.
     */
    public static float sceneFit(DroneBuild build) {
        DroneRenderResources res = resources();
        VisualHull reference = res.assembly(DroneItemRenderer.REFERENCE).hull();
        VisualHull hull = res.assembly(build).hull();
        float referenceRadius = reference.radius(reference.center(new Vector3f()));
        float radius = hull.radius(hull.center(new Vector3f()));
        if (radius > 0f && referenceRadius > 0f) {
            // Reference radius 100 and radius 200 give 0.8; radius 120 gives 1.33, capped to 1.
            return Math.min(1f, MAX_SCENE_RATIO * referenceRadius / radius);
        }
        return 1f;
    }

    /**
     * Rough drone radius in blocks: motor offset plus prop radius plus a margin.
     */
    public static float estimatedRadiusBlocks(DroneBuild build) {
        DroneLayout layout = resources().layout(build.frame());
        // Motor offset 100 mm with a 127 mm prop gives 100 + 63.5 + 20 = 183.5 mm before
        // conversion.
        float mm = layout.motorOffset() + build.prop().diameterMm * 0.5f + 20f;
        return mm * DroneVisualScale.blocksPerMillimetre(DroneRenderConfig.get().visualScale);
    }

    /** Loads the render resources on first use if no resource reload has done so yet. */
    static DroneRenderResources resources() {
        DroneRenderResources res = DroneRenderResources.INSTANCE;
        // Loads from the client's resource manager, so the first call needs a running client.
        if (!res.loaded()) res.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
        return res;
    }

    static RenderType solidType() {
        if (solidType == null) {
            solidType = RenderTypes.entitySolid(DroneRenderResources.WHITE_TEXTURE);
        }
        return solidType;
    }

    static RenderType translucentType() {
        if (translucentType == null) {
            translucentType = RenderTypes.entityTranslucent(DroneRenderResources.WHITE_TEXTURE);
        }
        return translucentType;
    }

    /** Emissive render type for LED and motor glows. */
    static RenderType glowType() {
        if (glowType == null) {
            glowType = RenderTypes.eyes(DroneRenderResources.WHITE_TEXTURE);
        }
        return glowType;
    }

}
