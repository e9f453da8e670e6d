/*
 * Assembles a drone build into a fixed scene of parts, each holding either a loaded item model or
 * a generated fallback shape at its layout position. The constructor first drops stale fallback
 * shapes. It then resolves the frame at the origin, the stack, the battery, the camera and,
 * without a camera model, a fallback transmitter above the stack. Next come four motor slots, each
 * with an intact prop, one prop per damage level, a blur part and LED glow and halo shapes. After
 * that it fills one accessory entry per mount. The visual hull is computed last, from the finished
 * instance. Getters then expose parts by slot index or mount.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.AccessoryAnchor;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.sim.FpvRig;

import java.util.function.Supplier;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Die Drohne als fertig positionierte Szene: jeder Teil mit Modell oder, wenn
 * keins geladen ist, mit einer erzeugten Ersatzform an seiner Position.
 */
public final class DroneAssembly {
    /**
     * Shared zero vector, exposed only through the read-only Vector3fc view; the frame and
     * Part.EMPTY sit here.
     */
    public static final Vector3fc ORIGIN = new Vector3f();
    /**
     * One accessory slot per AccessoryMount constant, indexed by ordinal.
     */
    public static final int MOUNTS = AccessoryMount.values().length;
    /**
     * The motor-slot arrays have this size, so every slot getter accepts 0 to 3 only.
     */
    private static final int MOTORS = 4;

    private final DroneBuild build;
    private final float cameraTiltDegrees;

    private final Part frame, stack, battery, video, transmitter;
    private final Part[] motors = new Part[MOTORS];
    private final Part[] props = new Part[MOTORS];
    /** Index: PropDamage, NONE zeigt auf props. */
    private final Part[][] damagedProps = new Part[PropDamage.values().length][MOTORS];
    private final Part[] blurs = new Part[MOTORS];
    private final Shape[] ledGlow = new Shape[MOTORS];
    private final Shape[] ledHalo  = new Shape[MOTORS];
    private final Shape leds, motorGlow;
    /** Hoehenversatz der LEDs gegenueber dem Rahmenmodell; 0 beim Ersatzrahmen. */
    private final float ledShiftY;
    private final Accessory[] accessories = new Accessory[MOUNTS];
    private final VisualHull hull;

    private DroneAssembly(DroneBuild build, DroneRenderResources res) {
        // Must run before any FallbackShapes call below, so that shapes from an older resource
        // generation are not reused.
        FallbackShapes.invalidateIfStale(res.generation());
        FrameType frameType = build.frame();
        DroneLayout layout = res.layout(frameType);
        this.build = build;
        this.cameraTiltDegrees = layout.cameraTiltDegrees();

        // The frame sits at ORIGIN, and every other part position is given in the same
        // frame-relative coordinates.
        this.frame = part(res, PartModel.of(frameType), ORIGIN,
                () -> FallbackShapes.frame(frameType, layout));
        this.stack = part(res, PartModel.of(build.stack()), layout.stack(),
                () -> FallbackShapes.stack(build.stack()));
        this.battery = batteryPart(res, layout, build.battery());
        this.video = part(res, PartModel.of(build.video()), layout.video(),
                () -> FallbackShapes.camera(build.video()));
        // Ohne Kameramodell sitzt ein Ersatzsender oben auf dem Stack.
        if (video.item() != null) {
            this.transmitter = Part.EMPTY;
        } else {
            // The stack's fallback height serves as the default when asking for the stack model's
            // top. For example, a top of 6 puts the transmitter 6.5 above the stack anchor,
            // including TRANSMITTER_GAP.
            float stackHeight = FallbackShapes.stackHeight(build.stack());
            float stackTop = stack.item() != null ? res.top(PartModel.of(build.stack()), stackHeight) : stackHeight;
            Vector3f position = new Vector3f(layout.stack()).add(0.0F, stackTop + TRANSMITTER_GAP, 0.0F);
            // The transmitter only ever has a solid fallback shape and no model.
            this.transmitter = new Part(null, FallbackShapes.transmitter(build.video()), Shape.EMPTY, position);
        }

        PropType prop = build.prop();
        PartModel blurModel = PartModel.blur(prop);
        // The blur model is looked up once and shared by all four slots.
        ItemStackRenderState blurItem = res.item(blurModel);
        for (int slot = 0; slot < MOTORS; slot++) {
            Vector3fc motorPosition = layout.motor(slot);
            this.motors[slot] = part(res, PartModel.of(build.motor()), motorPosition,
                    () -> FallbackShapes.motor(build.motor()));
            // Whether this slot's motor has a model decides if its model top can serve as the last
            // source for the hub height.
            float propHeight = propHeight(res, layout, build, motors[slot].item() != null);
            // Each slot gets a fresh hub vector, shared by its intact prop, its damaged props and
            // its blur part.
            Vector3f hub = new Vector3f(motorPosition).add(0F, propHeight, 0F);
            this.props[slot] = propPart(res, prop, layout.counterClockwise(slot), hub);
            // The NONE row holds the same objects as props, so prop(slot, NONE) returns the same
            // Part as prop(slot).
            this.damagedProps[PropDamage.NONE.ordinal()][slot] = props[slot];
            for (PropDamage damage : PropDamage.values()) {
                if (damage != PropDamage.NONE) {
                    // A damage level without its own model reuses this slot's intact prop part.
                    damagedProps[damage.ordinal()][slot] = damagedProp(res, prop, layout.counterClockwise(slot), damage, hub, props[slot]);
                }
            }
            // Without a blur model, the fallback blur goes into the translucent shape slot rather
            // than the solid one.
            this.blurs[slot] = blurItem != null
                    ? new Part(blurItem, Shape.EMPTY, Shape.EMPTY, hub, blurModel)
                    : new Part(null, Shape.EMPTY, FallbackShapes.blur(prop), hub);
            // LED glow and halo shapes are generated whether or not the frame has a model.
            this.ledGlow[slot]  = FallbackShapes.ledGlow(frameType, layout, slot);
            this.ledHalo[slot]  = FallbackShapes.ledHalo(frameType, layout, slot);
        }
        // Nur der Ersatzrahmen bekommt eigene LED-Streifen.
        boolean fallbackFrame = this.frame.item() == null;
        this.leds = fallbackFrame ? FallbackShapes.leds(frameType, layout) : Shape.EMPTY;
        // With a frame model, the LEDs are moved to its lower edge. The fallback frame's own LED
        // strips need no shift.
        this.ledShiftY = fallbackFrame ? 0F : ledShift(res, frameType, layout);
        this.motorGlow = FallbackShapes.motorGlow(build.motor());

        for (AccessoryMount mount : AccessoryMount.values()) {
            AccessoryType type = build.accessories().at(mount).orElse(null);
            // An empty mount stores Accessory.NONE, so accessory(mount) never returns null.
            this.accessories[mount.ordinal()] = type == null ? Accessory.NONE
                    : accessory(res, layout, frameType, mount, type);
        }

        // Must stay last, because it reads the finished assembly through this.
        this.hull = VisualHull.compute(this);
    }

    static DroneAssembly create(DroneBuild build, DroneRenderResources res) {
        return new DroneAssembly(build, res);
    }

    /**
     * Vertical space between the stack top and the fallback transmitter.
     */
    private static final float TRANSMITTER_GAP = 0.5F;

    /** Ohne Anker im Layout kommt die Position aus AccessoryAnchor. */
    private static Accessory accessory(DroneRenderResources res, DroneLayout layout,
                                       FrameType frame, AccessoryMount mount, AccessoryType type) {
        // The anchor's double coordinates are cast to float for the part position.
        AccessoryAnchor anchor = layout.accessory(mount).orElseGet(() -> AccessoryAnchor.of(frame, mount));
        Vector3f position = new Vector3f((float) anchor.x(), (float) anchor.y(), (float) anchor.z());
        Part body = part(res, PartModel.of(type), position, () -> FallbackShapes.accessory(type));
        // Only mounts with a base model defined get a base part, at the same position as the body.
        // The others get Part.EMPTY.
        Part base = PartModel.base(mount)
                .map(model -> part(res, model, position, () -> FallbackShapes.accessoryBase(mount)))
                .orElse(Part.EMPTY);
        // Tilt and horizontal stretch come from the anchor for this accessory type; NONE uses 0
        // and 1.
        return new Accessory(type, anchor, body, base, (float) anchor.tiltFor(type), (float) anchor.stretch(type));
    }

    /** Modell, wenn vorhanden, sonst die Ersatzform an derselben Position. */
    private static Part part(DroneRenderResources res, PartModel model, Vector3fc position, Supplier<Shape> fallback) {
        // The position is copied into a new Vector3f, so each part owns its own position vector.
        ItemStackRenderState item = res.item(model);
        return item != null
                ? new Part(item, Shape.EMPTY, Shape.EMPTY, new Vector3f(position), model)
                : new Part(null, fallback.get(), Shape.EMPTY, new Vector3f(position));
    }

    private static Part propPart(DroneRenderResources res, PropType prop, boolean counterClockwise, Vector3fc hub) {
        PartModel model = PartModel.prop(prop, counterClockwise);
        ItemStackRenderState item = res.item(model);
        // Fehlt das Modell fuer Linkslaeufer, greift das normale Prop-Modell.
        if (item == null && counterClockwise) {
            model = PartModel.of(prop);
            item = res.item(model);
        }
        return item != null
                ? new Part(item, Shape.EMPTY, Shape.EMPTY, hub, model)
                : new Part(null, FallbackShapes.prop(prop, counterClockwise), Shape.EMPTY, hub);
    }

    /** Fehlt das Modell der Schadensstufe, bleibt das intakte Prop. */
    private static Part damagedProp(DroneRenderResources res, PropType prop, boolean counterClockwise, PropDamage damage, Vector3fc hub, Part intact) {
        PartModel model = PartModel.prop(prop, counterClockwise, damage);
        ItemStackRenderState item = res.item(model);
        // Damaged variants carry no fallback shape of their own; the intact part, model or shape,
        // is returned as is.
        return item != null ? new Part(item, Shape.EMPTY, Shape.EMPTY, hub, model) : intact;
    }

    /**
     * Haengt der Akku unter dem Rahmen, wird ein eigenes Untermodell am Anker bevorzugt;
     * sonst das normale Modell oder die Ersatzform an batteryPosition.
     */
    static Part batteryPart(DroneRenderResources res, DroneLayout layout, BatteryType battery) {
        Supplier<Shape> fallback = () -> FallbackShapes.battery(battery);
        // The dedicated under-frame model is checked with hasModel first. When present, it is
        // placed at the unshifted anchor, while the normal model and the fallback are moved by
        // batteryPosition.
        if (layout.batteryBelow()) {
            PartModel under = PartModel.batteryUnder(battery);
            ItemStackRenderState item = res.hasModel(under) ? res.item(under) : null;
            if (item != null) {
                return new Part(item, Shape.EMPTY, Shape.EMPTY, new Vector3f(layout.battery()), under);
            }
        }
        PartModel model = PartModel.of(battery);
        return part(res, model, batteryPosition(res, layout, battery), fallback);
    }

    /** Unter dem Rahmen haengt der Akku um seine Packhoehe unter dem Anker. */
    static Vector3fc batteryPosition(DroneRenderResources res, DroneLayout layout, BatteryType battery) {
        Vector3fc anchor = layout.battery();
        if (!layout.batteryBelow()) return anchor;
        PartModel model = PartModel.of(battery);
        // The second entry of the procedural dimensions is used as pack height and also serves as
        // the default for the model's top.
        float procedural = FallbackShapes.batteryDimensions(battery)[1];
        float height = res.hasModel(model) ? res.top(model, procedural) : procedural;
        return hangBelow(anchor, height);
    }

    /** Versatz nach unten um die Packhoehe, mindestens 1. */
    static Vector3f hangBelow(Vector3fc anchor, float packTop) {
        // Example: anchor y 2 with packTop 0.4 gives y 1, because the drop is at least 1. With
        // packTop 3 the result is y -1. X and z stay unchanged.
        return new Vector3f(anchor.x(), anchor.y() - Math.max(1F, packTop), anchor.z());
    }

    /**
     * Nabenhoehe ueber dem Motor: aus dem Layout, dem Motorsitz oder, als letzte
     * Quelle, der Oberkante des Motormodells.
     */
    static float propHeight(DroneRenderResources res, DroneLayout layout, DroneBuild build, boolean motorModel) {
        // Sources that do not apply are passed as NaN, and FpvRig.propHeightMm chooses among them.
        // The preset seat is only looked up when the layout gives a height. The motor model top is
        // only queried when the layout gives no height, the seat is not finite and this motor has
        // a model.
        boolean fromLayout = layout.hasPropHeight();
        float seat = res.motorSeat(build.motor());
        float presetSeat = fromLayout ? res.motorSeat(DroneLayout.typicalMotor(build.frame())) : Float.NaN;
        float top = !fromLayout && !Float.isFinite(seat) && motorModel
                ? res.top(PartModel.of(build.motor()), Float.NaN)
                : Float.NaN;
        return (float) FpvRig.propHeightMm(
                fromLayout ? layout.propHeight() : Double.NaN,
                seat,
                presetSeat,
                top,
                build.motor());
    }

    /** Verschiebung der LEDs, damit sie an der Unterkante des Rahmenmodells sitzen. */
    private static float ledShift(DroneRenderResources res, FrameType frame, DroneLayout layout) {
        // Uses LED box 0 and the frame model's bottom. It returns 0 when there is no box or the
        // bottom is not finite. Example: bottom -2, led[1] 1 and led[4] 2 give -2 - (1 + 1) = -4.
        float[] led = FallbackShapes.ledBox(frame, layout, 0);
        float bottom = res.bottom(PartModel.of(frame), Float.NaN);
        if (led == null || !Float.isFinite(bottom)) return 0F;
        return bottom - (led[1] + led[4] * 0.5F);
    }

    public DroneBuild build() { return build; }
    public float cameraTiltDegrees() { return cameraTiltDegrees; }

    public Part frame() { return frame; }
    public Part stack() { return stack; }
    public Part battery() { return battery; }
    public Part video() { return video; }
    /** Leer, wenn die Kamera ein Modell hat; sonst ein Ersatzsender ueber dem Stack. */
    public Part transmitter() { return transmitter; }
    /**
     * All slot getters index fixed arrays of four, so a slot outside 0 to 3 throws.
     */
    public Part motor(int slot) { return motors[slot]; }
    public Part prop(int slot) { return props[slot]; }

    public Part prop(int slot, PropDamage damage) {
        // Rows are PropDamage ordinals, and each row holds the parts built in the constructor for
        // that damage level.
        return damagedProps[damage.ordinal()][slot];
    }
    public Part blur(int slot) { return blurs[slot]; }
    public Shape ledGlow(int slot) { return ledGlow[slot]; }
    public Shape ledHalo(int slot) { return ledHalo[slot]; }
    /** Leer, wenn der Rahmen ein eigenes Model hat. */
    public Shape leds() { return leds; }
    public float ledShiftY() { return ledShiftY; }
    public Shape motorGlow() { return motorGlow; }
    public VisualHull hull() { return hull; }
    public Accessory accessory(AccessoryMount mount) { return accessories[mount.ordinal()]; }

    /** Ein Zubehoerteil mit Anker, Koerper, Halter, Neigung und Streckung. */
    public record Accessory(@Nullable AccessoryType type, @Nullable AccessoryAnchor anchor,
                            Part body, Part base, float tiltDegrees, float stretchX) {
        /**
         * Empty accessory with no tilt and a stretch of 1. present() returns false for it.
         */
        public static final Accessory NONE = new Accessory(null,
                null, Part.EMPTY, Part.EMPTY, 0F, 1F);
        public boolean present() { return type != null; }
    }

    /** Ein Baustein: Modell oder feste und durchscheinende Ersatzform an seiner Position. */
    public record Part(@Nullable ItemStackRenderState item, Shape solid, Shape translucent,
                       Vector3fc position, @Nullable PartModel model) {
        /**
         * No model and empty shapes at ORIGIN, used for the transmitter beside a camera model and
         * for missing accessory bases.
         */
        public static final Part EMPTY = new Part(null, Shape.EMPTY, Shape.EMPTY, ORIGIN, null);

        /**
         * For fallback parts that have no PartModel.
         */
        public Part(@Nullable ItemStackRenderState item, Shape solid, Shape translucent, Vector3fc position) {
            this(item, solid, translucent, position, null);
        }
    }
}
