/*
 * Draws drone parts as item icons, using a part's item model when one resolves and a generated
 * fallback shape otherwise. extractArgument turns a stack into an Icon holding a part id and
 * damage stage. submit picks one of five fit modes from the constructor flags, looks up that
 * mode's Fitted result in a static cache, and then places the model state and fallback geometry in
 * the block. The fit turns a part's bounding hull into a pivot, scale and yaw for the mode. All
 * five caches share one generation stamp, are cleared together when the render resources change,
 * and are each capped at MAX_CACHED entries.
 */
package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.content.client.ItemSizeRule;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartRef;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Item-Renderer ({@code propwash:part}), der Bauteile als Symbol zeichnet: das
 * Bauteil-Modell, falls vorhanden, sonst eine Ersatzform aus
 * {@link FallbackShapes}. Je nach Modus (GUI, Wand, Box, Boden, Hand) wird das
 * Bauteil anders eingepasst und skaliert.
 */
public final class PartItemRenderer implements SpecialModelRenderer<PartItemRenderer.Icon> {

    /** Typ-ID des Renderers. */
    public static final Identifier TYPE = Constants.id("part");

    /** Platzhalter-Modell des Bauteil-Items. */
    public static final Identifier BASE_MODEL = Constants.id("item/part_base");

    /** Neigung der GUI-Ansicht. */
    public static final float GUI_PITCH_DEGREES = 45f;

    /** Drehung der GUI-Ansicht um die Hochachse. */
    public static final float GUI_YAW_DEGREES = 225f;

    /** Zusätzliche Drehung für Frames und Kameras. */
    public static final float TURNED_YAW_DEGREES = -20f;

    /** Neigung der Hand-Ansicht. */
    public static final float HAND_PITCH_DEGREES = 10f;

    /** Seitliche Drehung der Hand-Ansicht (in beide Richtungen geprüft). */
    public static final float HAND_YAW_DEGREES = 45f;

    public static final float GROUND_BASE_BLOCKS = 0.44f;

    /** Obergrenze für die mittlere Kantenlänge am Boden. */
    public static final float GROUND_BOX_BULK = 0.6818182f;

    /** Einpass-Modi. */
    private enum Fit { GUI, WALL, BOX, GROUND, HAND }

    /** Höchstzahl gecachter Einpassungen je Modus. */
    private static final int MAX_CACHED = 256;

    /** Einpassungs-Caches je Modus. */
    private static final Map<Icon, Fitted> FITTED = new HashMap<>();
    /**
     * Every one of these maps is read and written only through cached, whose callers are all
     * static synchronized methods, so a plain HashMap is guarded by the class lock.
     */
    private static final Map<Icon, Fitted> WALL_FITTED = new HashMap<>();
    private static final Map<Icon, Fitted> BOX_FITTED = new HashMap<>();
    private static final Map<Icon, Fitted> GROUND_FITTED = new HashMap<>();
    private static final Map<Icon, Fitted> HAND_FITTED = new HashMap<>();
    /** Stempel von {@link DroneRenderResources#generation()}, als die Caches gefuellt wurden. */
    private static int generation = Integer.MIN_VALUE;

    /* -- Diagnosezaehler ------------------------------------------------------ */
    private static boolean warned;
    /**
     * These record the icon and mode flags of the most recent submit that finished without an
     * exception, plus a running count; a failed submit leaves them untouched.
     */
    static @Nullable Icon lastSubmitted;
    static boolean lastWall;
    static boolean lastBox;
    static boolean lastGround;
    static boolean lastHand;
    static int submitted;

    /**
     * When present, every stack renders this part whatever its components say; when empty, the id
     * comes from partId for each stack.
     */
    private final Optional<Identifier> fixedPart;
    /** Wand-Modus. */
    private final boolean wall;
    /** Box-Modus. */
    private final boolean box;
    /** Boden-Modus. */
    private final boolean ground;
    /** Hand-Modus. */
    private final boolean hand;

    /**
     * The flags are resolved by priority wall, ground, box, hand, so at most one stays true and
     * all false means GUI mode; for example box and ground both true keeps ground and drops box.
     */
    public PartItemRenderer(Optional<Identifier> fixedPart, boolean wall, boolean box,
                            boolean ground, boolean hand) {
        this.fixedPart = fixedPart;
        this.wall = wall;
        this.ground = ground && !wall;
        this.box = box && !wall && !this.ground;
        this.hand = hand && !wall && !this.ground && !this.box;
    }

    /**
     * Argument eines Symbols: Bauteil und Schadensstufe.
     *
     * @param part   Bauteil-ID
     * @param damage Schadensstufe; {@code null} wird zu {@link PropDamage#NONE}
     */
    public record Icon(Identifier part, PropDamage damage) {
        /**
         * A null damage stage is normalised here, so equals and hashCode used by the caches never
         * see null.
         */
        public Icon {
            damage = damage == null ? PropDamage.NONE : damage;
        }
    }

    /**
     * Ergebnis einer Einpassung: Modell bzw. Ersatzform, Drehpunkt, Skalierung
     * und Drehung um die Hochachse.
     */
    record Fitted(@Nullable ItemStackRenderState item, Shape solid, Shape translucent,
                  Vector3fc pivot, float scale, float yawDegrees) {
        /**
         * Returned for unregistered parts and for parts with neither a model nor a non-empty
         * fallback shape; submit draws nothing for it.
         */
        static final Fitted EMPTY = new Fitted(null, Shape.EMPTY, Shape.EMPTY, new Vector3f(), 1f, 0f);

        /**
         * True only when there is no model state and both shapes are empty, which is exactly the
         * case submit skips.
         */
        boolean isEmpty() {
            return item == null && solid.isEmpty() && translucent.isEmpty();
        }
    }

    /**
     * The mode checks run in the same priority order the constructor uses, although the flags are
     * already mutually exclusive by then.
     */
    @Override
    public void submit(@Nullable Icon argument, PoseStack poseStack, SubmitNodeCollector collector,
                       int lightCoords, int overlayCoords, boolean hasFoil, int outlineColor) {
        if (argument == null) {
            return;
        }
        try {
            Fitted fitted = this.wall ? wallFitted(argument)
                    : this.ground ? groundFitted(argument)
                    : this.box ? boxFitted(argument)
                    : this.hand ? handFitted(argument)
                    : fitted(argument);
            if (fitted.isEmpty()) {
                return;
            }
            poseStack.pushPose();
            try {
                // In die Mitte des Blocks, drehen, skalieren, Drehpunkt auf den Ursprung legen.
                poseStack.translate(0.5f, 0.5f, 0.5f);
                // A zero yaw skips the rotation call; the wall, box and ground fits always return
                // yaw 0.
                if (fitted.yawDegrees() != 0f) {
                    poseStack.rotateDegrees(Axis.YP, fitted.yawDegrees());
                }
                poseStack.scale(fitted.scale(), fitted.scale(), fitted.scale());
                // Pose transforms apply to vertices in reverse order: each vertex is first shifted
                // by -pivot, then scaled, rotated, and moved to the block centre, so the pivot
                // lands at (0.5, 0.5, 0.5); a wall fit with pivot at the hull's bottom centre
                // therefore stands on the block's middle.
                poseStack.translate(-fitted.pivot().x(), -fitted.pivot().y(), -fitted.pivot().z());
                ItemStackRenderState st = fitted.item();
                if (st != null) {
                    st.submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
                }
                Shape solid = fitted.solid();
                if (!solid.isEmpty()) {
                    collector.submitCustomGeometry(poseStack,
                            DroneVisuals.solidType(), (p, buf) -> solid.emit(p, buf, lightCoords, overlayCoords, -1));
                }
                Shape trans = fitted.translucent();
                if (!trans.isEmpty()) {
                    collector.submitCustomGeometry(poseStack,
                            DroneVisuals.translucentType(), (p, buf) -> trans.emit(p, buf, lightCoords, overlayCoords, -1));
                }
            } finally {
                // Popping in finally keeps the pose stack balanced even if a submit call throws.
                poseStack.popPose();
            }
            lastSubmitted = argument;
            lastWall = this.wall;
            lastBox = this.box;
            lastGround = this.ground;
            lastHand = this.hand;
            submitted++;
        } catch (RuntimeException e) {
            // The flag is static and never reset, so only the first failure across all renderer
            // instances is logged and later ones are swallowed silently.
            if (!warned) {
                warned = true;
                Constants.LOG.error("Bauteil-Symbol {} konnte nicht gezeichnet werden", argument.part(), e);
            }
        }
    }

    /** Liefert die Ecken des Einheitswürfels; im Wand-Modus nur die obere Hälfte. */
    public void getExtents(Consumer<Vector3fc> output) {
        float xz = this.wall ? 0.5f : 0.5f;
        float minY = this.wall ? 0.5f : 0f;
        // Bits 0, 1 and 2 of the corner index select the high or low x, y and z, covering all
        // eight corners; in wall mode y runs from 0.5 to 1.
        for (int corner = 0; corner < 8; corner++) {
            output.accept(new Vector3f(
                    (corner & 1) == 0 ? 0.5f - xz : 0.5f + xz,
                    (corner & 2) == 0 ? minY : 1f,
                    (corner & 4) == 0 ? 0.5f - xz : 0.5f + xz));
        }
    }

    @Override
    public @Nullable Icon extractArgument(ItemStack stack) {
        // A null id yields a null argument, which submit ignores.
        Identifier id = this.fixedPart.orElseGet(() -> partId(stack));
        return id == null ? null : new Icon(id, PropDamageProperty.stage(stack));
    }

    /**
     * Bauteil-ID eines Stacks: aus der Bauteil-Komponente, sonst aus der
     * Item-ID, falls diese ein registriertes Bauteil ist.
     */
    public static @Nullable Identifier partId(ItemStack stack) {
        // Lookup order: the part component's resolved part, then the id registered for the
        // component's key, then the item's own registry id if that is a registered part.
        PartRef ref = stack.get(CoreComponents.PART.get());
        if (ref != null) {
            Optional<PartInfo> part = ref.resolve();
            if (part.isPresent()) {
                return part.get().id();
            }
            Identifier byKey = PartIndex.idOfKey(ref.key());
            if (byKey != null) {
                return byKey;
            }
        }
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Plain items that are not registered parts yield null, so they draw nothing.
        return PartIndex.registeredById(item).isPresent() ? item : null;
    }

    /** Einpassung für die GUI. */
    static synchronized Fitted fitted(Icon icon) {
        return cached(FITTED, icon, Fit.GUI);
    }

    /** Einpassung für die Wand. */
    static synchronized Fitted wallFitted(Icon icon) {
        return cached(WALL_FITTED, icon, Fit.WALL);
    }

    /** Einpassung in den Einheitswürfel. */
    static synchronized Fitted boxFitted(Icon icon) {
        return cached(BOX_FITTED, icon, Fit.BOX);
    }

    /** Einpassung für den Boden. */
    static synchronized Fitted groundFitted(Icon icon) {
        return cached(GROUND_FITTED, icon, Fit.GROUND);
    }

    /** Einpassung für die Hand. */
    static synchronized Fitted handFitted(Icon icon) {
        return cached(HAND_FITTED, icon, Fit.HAND);
    }

    /**
     * Must run with the class lock held, which all five synchronized callers provide. A generation
     * change clears all five maps, not just this one. When the map already holds MAX_CACHED
     * entries it is emptied before the insert, so 256 entries plus a new icon leave one entry.
     * Unregistered parts are cached as EMPTY too.
     */
    private static Fitted cached(Map<Icon, Fitted> cache, Icon icon, Fit mode) {
        DroneRenderResources res = DroneVisuals.resources();
        if (res.generation() != generation) {
            // The stamp starts at Integer.MIN_VALUE, so the first call clears and adopts the
            // current generation unless that generation is itself MIN_VALUE.
            generation = res.generation();
            FITTED.clear();
            WALL_FITTED.clear();
            BOX_FITTED.clear();
            GROUND_FITTED.clear();
            HAND_FITTED.clear();
        }
        Fitted fitted = cache.get(icon);
        if (fitted == null) {
            fitted = PartIndex.registeredById(icon.part())
                    .map(part -> fit(part, icon.damage(), res, mode))
                    .orElse(Fitted.EMPTY);
            // Cache-Groesse begrenzen.
            if (cache.size() >= MAX_CACHED) {
                cache.clear();
            }
            cache.put(icon, fitted);
        }
        return fitted;
    }

    /**
     * Computes a fresh GUI fit without touching any cache or the generation stamp.
     */
    static Fitted fit(PartInfo part, PropDamage damage, DroneRenderResources res) {
        return fit(part, damage, res, Fit.GUI);
    }

    /**
     * Computes a fresh wall fit without touching any cache or the generation stamp.
     */
    static Fitted fitWall(PartInfo part, PropDamage damage, DroneRenderResources res) {
        return fit(part, damage, res, Fit.WALL);
    }

    private static Fitted fit(PartInfo part, PropDamage damage, DroneRenderResources res,
                              Fit mode) {
        // Propeller zuerst mit Schadensvariante, sonst mit dem Basismodell.
        PartModel model = part instanceof PropType prop
                ? PartModel.prop(prop, false, damage)
                : PartModel.of(part);
        ItemStackRenderState item = res.item(model);
        // If a damaged propeller variant has no model state, the undamaged base model is tried
        // before falling back to a shape.
        if (item == null && part instanceof PropType prop) {
            item = res.item(PartModel.of(prop));
        }
        // Hülle aus dem Modell, ohne Modell aus der Ersatzform.
        Vector3f min = new Vector3f();
        Vector3f max = new Vector3f();
        Shape solid = Shape.EMPTY;
        if (item != null) {
            AABB box = item.getModelBoundingBox();
            min.set((float) box.minX, (float) box.minY, (float) box.minZ);
            max.set((float) box.maxX, (float) box.maxY, (float) box.maxZ);
        } else {
            // Fallback geometry is built only when no model state exists, so at most one of item
            // and solid is set.
            solid = shapeOf(part, res);
            if (solid.isEmpty()) {
                return Fitted.EMPTY;
            }
            min.set(solid.min());
            max.set(solid.max());
        }

        // The hull centre is the pivot in every mode except wall, which uses the centre of the
        // bottom face instead.
        Vector3f center = new Vector3f(min).add(max).mul(0.5f);
        if (mode == Fit.WALL) {
            // Grundfläche auf halbe Blockbreite, Unterseite als Drehpunkt.
            float footprint = wallFootprint(min, max);
            // Since footprint is half the diagonal, the scale equals 1 / diagonal, so the whole
            // footprint diagonal spans one block and fits under any yaw; width 0.6 and depth 0.8
            // give diagonal 1.0, footprint 0.5 and scale 1.0. A degenerate or non-finite footprint
            // falls back to scale 1.
            float scale = footprint > 1.0e-4f && Float.isFinite(footprint) ? 0.5f / footprint : 1f;
            return new Fitted(item, solid, Shape.EMPTY, new Vector3f(center.x, min.y, center.z), scale, 0f);
        }

        if (mode == Fit.BOX || mode == Fit.GROUND) {
            // Längste Kante auf einen Block.
            float maxExtent = Math.max(max.x() - min.x(),
                    Math.max(max.y() - min.y(), max.z() - min.z()));
            // Extents 2 by 0.5 by 1 give a longest edge of 2 and scale 0.5; a degenerate or
            // non-finite hull keeps scale 1.
            float scale = maxExtent > 1.0e-4f && Float.isFinite(maxExtent) ? 1f / maxExtent : 1f;
            if (mode == Fit.GROUND) {
                // Am Boden zusätzlich nach dem Volumen begrenzen.
                float bulk = bulk(min, max);
                if (bulk > 1.0e-4f && Float.isFinite(bulk)) {
                    // The bulk cap shrinks compact parts further: a 1 by 1 by 1 hull has edge
                    // scale 1 but bulk 1, so the scale becomes 0.6818182; a flat 1 by 1 by 0.125
                    // hull has bulk 0.5, cap 1.36, and keeps 1.
                    scale = Math.min(scale, GROUND_BOX_BULK / bulk);
                }
            }
            return new Fitted(item, solid, Shape.EMPTY, center, scale, 0f);
        }

        // The part-type yaw is applied only in the hand and GUI modes, both when measuring and in
        // the returned Fitted.
        float yaw = yawOf(part);
        if (mode == Fit.HAND) {
            // Motoren und Propeller sind rund; alle anderen werden aus beiden Seitenansichten vermessen.
            boolean roundView = part instanceof MotorType || part instanceof PropType;
            // Motors and propellers use the tilted-cylinder estimate, which ignores yaw; other
            // parts take the larger projected extent of the two side views at +45 and -45 degrees
            // plus the part's own yaw.
            float extent = roundView ? roundViewExtent(min, max, HAND_PITCH_DEGREES)
                    : Math.max(viewExtent(min, max, HAND_PITCH_DEGREES, HAND_YAW_DEGREES + yaw),
                    viewExtent(min, max, HAND_PITCH_DEGREES, -HAND_YAW_DEGREES + yaw));
            float scale = extent > 1.0e-4f && Float.isFinite(extent)
                    // Handgröße richtet sich nach der echten Länge.
                    ? ItemSizeRule.handFactor(lengthMm(min, max)) / extent : 1f;
            return new Fitted(item, solid, Shape.EMPTY, center, scale, yaw);
        }
        float extent = guiExtent(min, max, yaw);
        // The scale makes the larger projected edge in the 45 degree pitch, 225 degree plus part
        // yaw view exactly one unit.
        float scale = extent > 1.0e-4f && Float.isFinite(extent) ? 1f / extent : 1f;
        return new Fitted(item, solid, Shape.EMPTY, center, scale, yaw);
    }

    /** Längste Kante der Hülle in mm (ein Block entspricht 128 mm). */
    public static float lengthMm(Vector3fc min, Vector3fc max) {
        // A hull whose longest edge is 0.5 blocks yields 64 mm.
        float long_ = Math.max(max.x() - min.x(), Math.max(max.y() - min.y(), max.z() - min.z()));
        return long_ * 128f;
    }

    /** Längste Kante eines registrierten Bauteils in mm; 0 für unbekannte Bauteile. */
    public static float lengthMm(Identifier part) {
        // Uses the same model-or-shape choice as fit with damage NONE, but nothing is cached;
        // unregistered parts and empty fallback shapes both yield 0.
        Optional<PartInfo> info = PartIndex.registeredById(part);
        if (info.isEmpty()) {
            return 0f;
        }
        DroneRenderResources res = DroneVisuals.resources();
        PartModel model = info.get() instanceof PropType prop
                ? PartModel.prop(prop, false, PropDamage.NONE) : PartModel.of(info.get());
        ItemStackRenderState item = res.item(model);
        if (item != null) {
            AABB box = item.getModelBoundingBox();
            return lengthMm(new Vector3f((float) box.minX, (float) box.minY, (float) box.minZ),
                    new Vector3f((float) box.maxX, (float) box.maxY, (float) box.maxZ));
        }
        Shape shape = shapeOf(info.get(), res);
        return shape.isEmpty() ? 0f : lengthMm(shape.min(), shape.max());
    }

    /** Kubikwurzel des Hüllvolumens. */
    public static float bulk(Vector3fc min, Vector3fc max) {
        // Inverted bounds give a negative volume, which is clamped to 0 before the cube root;
        // extents 2 by 1 by 0.5 give volume 1 and bulk 1.
        double volume = (double) (max.x() - min.x())
                * (max.y() - min.y()) * (max.z() - min.z());
        return (float) Math.cbrt(Math.max(0d, volume));
    }

    /** Halbe Diagonale der Grundfläche. */
    public static float wallFootprint(Vector3fc min, Vector3fc max) {
        float width = max.x() - min.x();
        float depth = max.z() - min.z();
        // Only x and z count, so height never affects wall scale; width 3 and depth 4 give 2.5.
        return 0.5f * (float) Math.sqrt(width * width + depth * depth);
    }

    /** Frames und Kameras werden zusätzlich gedreht. */
    static float yawOf(PartInfo part) {
        // Frames and video parts get -20 degrees; every other type gets 0.
        return part instanceof FrameType || part instanceof VideoType ? TURNED_YAW_DEGREES : 0f;
    }

    /** Ersatzform eines Bauteils ohne Modell. */
    static Shape shapeOf(PartInfo part, DroneRenderResources res) {
        // A pattern switch without a default must be exhaustive, so each new PartInfo subtype
        // needs its own case here before the code compiles.
        return switch (part) {
            case FrameType frame -> FallbackShapes.frameIcon(frame, res.layout(frame));
            case StackType stack -> FallbackShapes.stack(stack);
            case MotorType motor -> FallbackShapes.motor(motor);
            case PropType prop -> FallbackShapes.propIcon(prop);
            case VideoType video -> FallbackShapes.camera(video);
            case BatteryType battery -> FallbackShapes.battery(battery);
            case AccessoryType accessory -> FallbackShapes.accessory(accessory);
        };
    }

    public static float guiExtent(Vector3fc min, Vector3fc max) {
        return guiExtent(min, max, 0f);
    }

    /** Sichtbare Ausdehnung in der GUI-Ansicht, zusätzlich um {@code yawDegrees} gedreht. */
    public static float guiExtent(Vector3fc min, Vector3fc max, float yawDegrees) {
        // The part yaw is added to the fixed 225 degree GUI yaw, so a frame is measured at 205
        // degrees.
        return viewExtent(min, max, GUI_PITCH_DEGREES, GUI_YAW_DEGREES + yawDegrees);
    }

    /** Größere Bildkante der um die Mitte gedrehten Hülle. */
    public static float viewExtent(Vector3fc min, Vector3fc max, float pitchDegrees, float yawDegrees) {
        // The eight hull corners are taken relative to the hull centre, rotated by pitch about X
        // and yaw about Y, and projected by dropping z.
        Quaternionf rotation = new Quaternionf().rotationXYZ(
                (float) Math.toRadians(pitchDegrees), (float) Math.toRadians(yawDegrees), 0f);
        float cx = (min.x() + max.x()) * 0.5f;
        float cy = (min.y() + max.y()) * 0.5f;
        float cz = (min.z() + max.z()) * 0.5f;
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        Vector3f corner = new Vector3f();
        for (int c = 0; c < 8; c++) {
            corner.set(((c & 1) == 0 ? min.x() : max.x()) - cx,
                    ((c & 2) == 0 ? min.y() : max.y()) - cy,
                    ((c & 4) == 0 ? min.z() : max.z()) - cz);
            rotation.transform(corner);
            minX = Math.min(minX, corner.x);
            maxX = Math.max(maxX, corner.x);
            minY = Math.min(minY, corner.y);
            maxY = Math.max(maxY, corner.y);
        }
        // The larger screen-space span wins; a unit cube at pitch 0 and yaw 45 spans about 1.414
        // in x and 1 in y, giving 1.414.
        return Math.max(maxX - minX, maxY - minY);
    }

    /** Sichtbare Ausdehnung eines runden Bauteils bei gegebener Neigung. */
    public static float roundViewExtent(Vector3fc min, Vector3fc max, float pitchDegrees) {
        // The round part is treated as a cylinder of diameter equal to its larger horizontal edge;
        // tilting it shows height times cos plus diameter times sin, but never less than the
        // diameter.
        float diameter = Math.max(max.x() - min.x(), max.z() - min.z());
        float height = max.y() - min.y();
        double pitch = Math.toRadians(pitchDegrees);
        // For diameter 1, height 0.2 and pitch 10 the tilted value is about 0.37, so the diameter
        // 1 is returned.
        return (float) Math.max(diameter,
                height * Math.abs(Math.cos(pitch)) + diameter * Math.abs(Math.sin(pitch)));
    }

    /** Anzahl der gecachten GUI-Einpassungen. */
    static synchronized int cachedIcons() {
        // Counts only the GUI cache; the other four modes are not included.
        return FITTED.size();
    }

    /**
     * Ungebackene Form des Renderers.
     *
     * @param part   festes Bauteil; leer: aus dem Stack gelesen
     * @param wall   Wand-Modus
     * @param box    Box-Modus
     * @param ground Boden-Modus
     * @param hand   Hand-Modus
     */
    public record Unbaked(
            Optional<Identifier> part,
            boolean wall,
            boolean box,
            boolean ground,
            boolean hand
    ) implements SpecialModelRenderer.Unbaked<Icon> {
        /**
         * Every key is optional: a missing "part" becomes an empty Optional, so the id is read
         * from each stack, and missing flags default to false, which gives GUI mode.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(
                instance -> instance.group(
                        Identifier.CODEC.optionalFieldOf("part").forGetter(Unbaked::part),
                        Codec.BOOL.optionalFieldOf("wall", false).forGetter(Unbaked::wall),
                        Codec.BOOL.optionalFieldOf("box", false).forGetter(Unbaked::box),
                        Codec.BOOL.optionalFieldOf("ground", false).forGetter(Unbaked::ground),
                        Codec.BOOL.optionalFieldOf("hand", false).forGetter(Unbaked::hand)
                ).apply(instance, Unbaked::new));

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public SpecialModelRenderer<Icon> bake(BakingContext context) {
            // The flags are passed through unchanged; the constructor resolves conflicting flags
            // by priority.
            return new PartItemRenderer(this.part, this.wall, this.box, this.ground, this.hand);
        }
    }
}
