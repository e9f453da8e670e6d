package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.api.part.FrameShape;
import de.synetra.propwash.api.part.PackSize;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.MountSize;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.sim.FpvRig;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * Builds rough placeholder shapes for every part type, derived only from the part's actual
 * dimensions (wheelbase, prop size, mount geometry, camera size) — never from the part's name.
 * One reusable shape is built per part per kind and cached.
 *
 * <p>The video-transmitter silhouette branches on the transmitter's <em>size/system</em> (a large
 * digital unit is a broad slab, a small analog transmitter is a small flat box) — properties of
 * the part spec, not its name.
 */
public final class FallbackShapes {

    // Palette.
    public static final int CARBON = 0xFF232327;
    public static final int ICON_CARBON = 0xFF6E7480;
    public static final int STANDOFF = 0xFF8E5BD6;
    public static final int WHOOP_PLASTIC = 0xFF3D8FD6;
    public static final int DUCT_PLASTIC = 0xFF3A3A40;
    public static final int MOTOR_BASE = 0xFF2C2C31;
    public static final int MOTOR_CAP = 0xFF1B1B1F;
    public static final int STEEL = 0xFFD6D8DC;
    public static final int PROP_NUT = 0xFF303035;
    public static final int ESC_BOARD = 0xFF1A1C20;
    public static final int FC_BOARD = 0xFF174A2A;
    public static final int CHIP = 0xFF0B0B0B;
    public static final int CAPACITOR = 0xFF2B2B2B;
    public static final int BRASS = 0xFFC9A94A;
    public static final int CAMERA = 0xFF151518;
    public static final int LENS = 0xFF1A1A1E;
    public static final int GLASS = 0xFF3A6FB0;
    public static final int TRANSMITTER = 0xFF2C2E33;
    public static final int ANTENNA = 0xFF111111;
    public static final int ANTENNA_CAP = 0xFFC83232;
    public static final int STRAP = 0xFF222222;
    public static final int CONNECTOR = 0xFFE0B020;
    public static final int LED_OFF = 0xFF2E2E33;
    public static final int LED_FRONT = 0xFFE8F6FF;
    public static final int LED_REAR = 0xFFFF2A2A;
    public static final int LED_WARNING = 0xFFFF9020;
    public static final int ACCESSORY_BODY = 0xFF3B3E44;
    public static final int ACCESSORY_HOUSING = 0xFF1C1D21;
    public static final int ACCESSORY_HEATSINK = 0xFF3F6F8C;
    public static final int ACCESSORY_TPU = 0xFF262628;
    public static final int ACCESSORY_LED = 0xFFF4F7FF;
    public static final int ACCESSORY_CHANNEL = 0xFFB9C0C8;

    // Soft radial glow palette — opaque centre to fully transparent rim.
    public static final int GLOW_CORE = 0xFFFFFFFF;
    public static final int GLOW_MID = 0x66FFFFFF;
    public static final int GLOW_EDGE = 0x00FFFFFF;

    /** Smallest glow disc size around a strip LED (mm). */
    public static final float STRIP_HALO_MM = 7f;

    /** Smallest glow disc size around an arm LED (mm). */
    public static final float ARM_HALO_MM = 10f;

    // Size limits, and the ratios the item-preview ({@code *Icon}) builders use.
    public static final float MAX_ARM_WIDTH_MM = 36f;
    public static final float MAX_PAD_RADIUS_MM = 26f;
    public static final float MAX_CAGE_HALF_WIDTH_MM = 30f;
    /** Wheelbase past which the body span grows more slowly. */
    public static final float BODY_SPAN_KNEE_MM = 300f;
    /** Board size from which an all-in-one board counts as large. */
    public static final float LARGE_AIO_MM = 27f;
    /** Arm width floor the item-preview icons use, as a fraction of wheelbase. */
    public static final float ICON_ARM_RATIO = 0.075f;
    /** Icon-only motor-pad radius floor, as a fraction of wheelbase. */
    public static final float ICON_PAD_RATIO = 0.075f;
    /** Icon-only arm thickness floor, as a fraction of wheelbase. */
    public static final float ICON_ARM_THICKNESS_RATIO = 0.012f;
    /** Chord multiplier for the widened item-preview props. */
    public static final float ICON_CHORD_SCALE = 1.3f;

    /**
     * Plain HashMaps keyed by part only; every accessor below is synchronized on the class so
     * lookups and builds never interleave. Frame and LED shapes also depend on the layout, which
     * is not part of the key.
     */
    private static final Map<FrameType, Shape> FRAMES = new HashMap<>();
    private static final Map<FrameType, Shape> FRAME_ICONS = new HashMap<>();
    private static final Map<FrameType, Shape> LEDS = new HashMap<>();
    private static final Map<FrameType, Shape[]> LED_GLOWS = new HashMap<>();
    private static final Map<FrameType, Shape[]> LED_HALOS = new HashMap<>();
    private static final Map<StackType, Shape> STACKS = new HashMap<>();
    private static final Map<MotorType, Shape> MOTORS = new HashMap<>();
    private static final Map<MotorType, Shape> MOTOR_GLOWS = new HashMap<>();
    private static final Map<PropType, Shape[]> PROPS = new HashMap<>();
    private static final Map<PropType, Shape> PROP_ICONS = new HashMap<>();
    private static final Map<PropType, Shape[]> WIDE_PROPS = new HashMap<>();
    private static final Map<PropType, Shape> BLURS = new HashMap<>();
    private static final Map<BatteryType, Shape> BATTERIES = new HashMap<>();
    private static final Map<VideoType, Shape> CAMERAS = new HashMap<>();
    private static final Map<VideoType, Shape> TRANSMITTERS = new HashMap<>();
    private static final Map<AccessoryType, Shape> ACCESSORIES = new HashMap<>();
    private static final Map<AccessoryMount, Shape> ACCESSORY_BASES = new EnumMap<>(AccessoryMount.class);
    /** Per-LED lit diodes at the strip's LED positions. */
    private static final Map<AccessoryType, Shape[]> STRIP_GLOWS = new HashMap<>();
    /** Per-LED soft bloom discs. */
    private static final Map<AccessoryType, Shape[]> STRIP_HALOS = new HashMap<>();

    /**
     * Starts at a value no caller is expected to pass, so the first invalidateIfStale call with
     * any other generation clears the layout caches.
     */
    private static int cachedGeneration = Integer.MIN_VALUE;

    private FallbackShapes() {
    }

    /** Drops the layout-dependent frame and LED shapes whenever the generation changes. */
    public static synchronized void invalidateIfStale(int generation) {
        // Same generation keeps everything. Only frame, frame-icon and LED caches are dropped; the
        // part-only caches never read the layout.
        if (generation == cachedGeneration) {
            return;
        }
        cachedGeneration = generation;
        FRAMES.clear();
        FRAME_ICONS.clear();
        LEDS.clear();
        LED_GLOWS.clear();
        LED_HALOS.clear();
    }

    /** The frame body. Needs the layout for motor/battery geometry, hence cached per frame part. */
    public static synchronized Shape frame(FrameType frame, DroneLayout layout) {
        // The layout is read only on the first call for a frame; a later call with a different
        // layout gets the old shape until the generation changes.
        return FRAMES.computeIfAbsent(frame, f -> buildFrame(f, layout));
    }

    /** The item-preview twin of {@link #frame}, with arms and pads floored to a fraction of the wheelbase. */
    public static synchronized Shape frameIcon(FrameType frame, DroneLayout layout) {
        return FRAME_ICONS.computeIfAbsent(frame, f -> buildFrame(f, layout, true));
    }

    /** The four unlit arm LEDs in one shape. */
    public static synchronized Shape leds(FrameType frame, DroneLayout layout) {
        return LEDS.computeIfAbsent(frame, f -> buildLeds(f, layout));
    }

    /** ONE arm LED's lit cube, so each lamp can be lit on its own. */
    public static synchronized Shape ledGlow(FrameType frame, DroneLayout layout, int slot) {
        // All four slots are built together on first use; slot must be 0 to 3 or the array index
        // throws.
        return LED_GLOWS.computeIfAbsent(frame, f -> {
            Shape[] per = new Shape[4];
            for (int i = 0; i < 4; i++) {
                per[i] = buildLedGlow(f, layout, i);
            }
            return per;
        })[slot];
    }

    /** ONE arm LED's soft bloom disc — same per-slot rule as {@link #ledGlow}. */
    public static synchronized Shape ledHalo(FrameType frame, DroneLayout layout, int slot) {
        return LED_HALOS.computeIfAbsent(frame, f -> {
            Shape[] per = new Shape[4];
            for (int i = 0; i < 4; i++) {
                per[i] = buildLedHalo(f, layout, i);
            }
            return per;
        })[slot];
    }

    /**
     * The LED position box {@code [cx, cy, cz, w, h, l, yaw]} — the solid cube, the lit cube and
     * the disc all share it. null when the motor sits on the centre.
     */
    static float[] ledBox(FrameType frame, DroneLayout layout, int slot) {
        Vector3fc m = layout.motor(slot);
        // Horizontal distance only; the motor's height does not move the LED along the arm.
        float dist = (float) Math.sqrt(m.x() * m.x() + m.z() * m.z());
        // A motor within 1 mm of the centre has no arm, and the divisions by dist below need a
        // non-zero distance.
        if (dist < 1f) {
            return null;
        }
        float t = armThickness(frame);
        float armTop = averageMotorHeight(layout);
        // Same arm-bottom rule as buildFrame, so the LED hangs from the real arm. Example: arm top
        // 5, thickness 3 gives bottom 0; arm top 1 gives bottom -2.
        float armBottom = Math.min(0f, armTop - t);
        // Example, 250 mm frame (arm width 15, thickness 3), motor 100 mm out: LED centre 62 mm
        // out, length 20, width 5.25, height 1.2.
        float along = dist * 0.62f;
        float len = Math.max(3f, dist * 0.20f);
        float wid = Math.max(1.5f, armWidth(frame) * 0.35f);
        float hi = Math.max(0.8f, t * 0.4f);
        // Angle from +Z toward +X, the same atan2(x, z) convention the straight arms use, so the
        // LED lines up with its arm.
        float yaw = (float) Math.atan2(m.x(), m.z());
        // Hangs just below the arm's underside.
        return new float[]{
                m.x() / dist * along, armBottom - hi * 0.5f, m.z() / dist * along,
                wid, hi, len, yaw
        };
    }

    /** Soft bloom disc under one arm LED; empty when the slot has no LED. */
    static Shape buildLedHalo(FrameType frame, DroneLayout layout, int slot) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float[] box = ledBox(frame, layout, slot);
        if (box == null) {
            // An empty shape rather than null, so every slot can be drawn without a check.
            return b.build();
        }
        // Disc is at least ARM_HALO_MM across, otherwise 90 % of the LED length.
        float diameter = Math.max(ARM_HALO_MM, box[5] * 0.9f);
        // Centred on the LED's underside, so the bloom sits below the lamp.
        b.glow(box[0], box[1] - box[4] * 0.5f, box[2], diameter, GLOW_CORE, GLOW_MID, GLOW_EDGE);
        return b.build();
    }

    /** The flight-controller + ESC stack. Size depends on the board size or mount. */
    public static synchronized Shape stack(StackType stack) {
        return STACKS.computeIfAbsent(stack, FallbackShapes::buildStack);
    }

    /** A motor: base plate, bell, cap and a small shaft where the prop screws on. */
    public static synchronized Shape motor(MotorType motor) {
        return MOTORS.computeIfAbsent(motor, FallbackShapes::buildMotor);
    }

    /** A solid prop for the given rotation direction. */
    public static synchronized Shape prop(PropType prop, boolean counterClockwise) {
        // Index 0 is clockwise, 1 counter-clockwise; each direction is built only when first asked
        // for.
        Shape[] pair = PROPS.computeIfAbsent(prop, p -> new Shape[2]);
        int index = counterClockwise ? 1 : 0;
        if (pair[index] == null) {
            pair[index] = buildProp(prop, counterClockwise);
        }
        return pair[index];
    }

    /** The resting prop shown in item previews, with widened chords. */
    public static synchronized Shape propIcon(PropType prop) {
        return PROP_ICONS.computeIfAbsent(prop, p -> buildProp(p, false, ICON_CHORD_SCALE));
    }

    /** Chord-widened variant of {@link #prop(PropType, boolean)}. */
    public static synchronized Shape propWide(PropType prop, boolean counterClockwise) {
        Shape[] pair = WIDE_PROPS.computeIfAbsent(prop, p -> new Shape[2]);
        int index = counterClockwise ? 1 : 0;
        if (pair[index] == null) {
            pair[index] = buildProp(prop, counterClockwise, ICON_CHORD_SCALE);
        }
        return pair[index];
    }

    /**
     * The spinning prop's motion blur: the prop's own colour tinted translucent, more opaque at
     * the hub than at the rim. One shape serves both directions; it is rotationally symmetric.
     */
    public static synchronized Shape blur(PropType prop) {
        return BLURS.computeIfAbsent(prop, FallbackShapes::buildBlur);
    }

    /** A soft ring around the motor bell. */
    public static synchronized Shape motorGlow(MotorType motor) {
        return MOTOR_GLOWS.computeIfAbsent(motor, FallbackShapes::buildMotorGlow);
    }

    /** A battery pack sized from its pack spec, or from its mass and chemistry. */
    public static synchronized Shape battery(BatteryType battery) {
        return BATTERIES.computeIfAbsent(battery, FallbackShapes::buildBattery);
    }

    /** A camera module: square body with one lens barrel. Size scales with the part's own camera size. */
    public static synchronized Shape camera(VideoType video) {
        return CAMERAS.computeIfAbsent(video, FallbackShapes::buildCamera);
    }

    /**
     * A video transmitter's enclosure. Size and antennas branch on the part's own size/system
     * fields, not its name.
     */
    public static synchronized Shape transmitter(VideoType video) {
        return TRANSMITTERS.computeIfAbsent(video, FallbackShapes::buildTransmitter);
    }

    /**
     * Any accessory as a placeholder in the accessory's own local space — a light's channel with
     * its LEDs, or a camera's stand, body and lens. Sized to the part's own spec fields.
     */
    public static synchronized Shape accessory(AccessoryType accessory) {
        return ACCESSORIES.computeIfAbsent(accessory, FallbackShapes::buildAccessory);
    }

    /** The fixed mounting bracket for one frame mount. */
    public static synchronized Shape accessoryBase(AccessoryMount mount) {
        return ACCESSORY_BASES.computeIfAbsent(mount, FallbackShapes::buildAccessoryBase);
    }

    public static float armThickness(FrameType frame) {
        if (frame.wheelbaseMm >= 600) {
            return 6f;
        }
        // Inclusive steps: 600 mm and up 6 mm, 200 to 599 mm 3 mm, 100 to 199 mm 2.5 mm, below 100
        // mm 1.5 mm.
        return frame.wheelbaseMm >= 200 ? 3f : frame.wheelbaseMm >= 100 ? 2.5f : 1.5f;
    }

    public static float armWidth(FrameType frame) {
        // 6 % of wheelbase clamped to 4..36 mm. Example: 250 mm gives 15 mm; the floor holds below
        // about 67 mm, the cap from 600 mm.
        return Math.min(MAX_ARM_WIDTH_MM, Math.max(4f, frame.wheelbaseMm * 0.06f));
    }

    /**
     * The frame's X/Z span: the wheelbase up to {@link #BODY_SPAN_KNEE_MM}, past it growing by
     * only 30 % of the extra wheelbase.
     */
    public static float bodySpan(FrameType frame) {
        float wheelbase = frame.wheelbaseMm;
        // Example: a 500 mm wheelbase gives 300 + 200 × 0.30 = 360 mm.
        return wheelbase <= BODY_SPAN_KNEE_MM
                ? wheelbase
                : BODY_SPAN_KNEE_MM + (wheelbase - BODY_SPAN_KNEE_MM) * 0.30f;
    }

    /** The shipped visual rig's hub (shaft shroud) diameter — delegated so cannot drift. */
    public static float hubDiameter(PropType prop) {
        return FpvRig.hubDiameterMm(prop);
    }

    /** The shipped visual rig's hub (shaft shroud) height — delegated so cannot drift. */
    public static float hubHeight(PropType prop) {
        return FpvRig.hubHeightMm(prop);
    }

    public static float cameraSize(VideoType video) {
        return (float) video.definition().cameraWidthMm();
    }

    /**
     * The pack's form factor: physical dimensions when the spec carries a pack size, else a
     * typical slab derived from mass and chemistry density.
     */
    public static float[] batteryDimensions(BatteryType battery) {
        // A spec pack size wins; the order returned is width, height, length.
        Optional<PackSize> ps = battery.definition().packSize();
        if (ps.isPresent()) {
            PackSize d = ps.get();
            return new float[]{(float) d.widthMm(), (float) d.heightMm(), (float) d.lengthMm()};
        }
        // Density in g/cm³: Li-ion 2.4, LiPo and LiHV 2.1, any other chemistry from its own
        // definition.
        double density = battery.chemistry == de.synetra.propwash.build.BatteryType.Chemistry.LION
                ? 2.4
                : battery.chemistry == de.synetra.propwash.build.BatteryType.Chemistry.LIPO
                || battery.chemistry == de.synetra.propwash.build.BatteryType.Chemistry.LIHV
                ? 2.1
                : battery.chemistry.definition().densityGramsPerCm3();
        double volumeCm3 = battery.massGrams() / density;
        // 1 × 1.3 × 2.2 = 2.86, so this leaves the cube of the shortest side; × 10 turns cm into
        // mm. Example: 200 g LiPo → 95.2 cm³ → side ≈ 32.2 mm, pack 41.8 × 32.2 × 70.8 mm.
        double side = 10 * Math.cbrt(volumeCm3 / 2.86); // slab ratio 1 : 1.3 : 2.2
        return new float[]{(float) (side * 1.3), (float) side, (float) (side * 2.2)};
    }

    /** The frame body colour from the part's own fields, never its name. */
    public static int frameBodyColor(FrameType frame) {
        // Only ducted frames under 100 mm are plastic; larger ducted frames stay carbon.
        return frame.ducted && frame.wheelbaseMm < 100 ? WHOOP_PLASTIC : CARBON;
    }

    /** The item-preview twin of {@link #frameBodyColor}: carbon is drawn in a lighter shade. */
    public static int frameIconColor(FrameType frame) {
        int body = frameBodyColor(frame);
        return body == CARBON ? ICON_CARBON : body;
    }

    /** The duct ring colour: whoop plastic on small frames, duct plastic otherwise. */
    public static int ductColor(FrameType frame) {
        return frame.wheelbaseMm < 100 ? WHOOP_PLASTIC : DUCT_PLASTIC;
    }

    /** Bell colour from the motor part's own optional accent hint, else metallic grey. */
    public static int motorColor(MotorType motor) {
        // The alpha byte is forced opaque whatever the hint holds.
        return 0xFF000000 | motor.definition().basics().visual().accentRgb().orElse(0xB9BEC7);
    }

    /** Prop colour from the part's own optional accent hint, else its material. */
    public static int propColor(PropType prop) {
        java.util.OptionalInt accent = prop.definition().basics().visual().accentRgb();
        if (accent.isPresent()) {
            return 0xFF000000 | accent.getAsInt();
        }
        return switch (prop.definition().material()) {
            case GLASS_FIBER_NYLON -> 0xFF5C6068;
            case CARBON_FIBER_NYLON -> 0xFF3A3C42;
            case CARBON -> 0xFF2B2C31;
            default -> 0xFFE4E4EA;   // nylon-white
        };
    }

    /**
     * Pack colour from the part's own optional accent hint (built-in packs ignore it), else a
     * colour by chemistry and cell count.
     */
    public static int batteryColor(BatteryType battery) {
        // Built-in packs always take the chemistry/cell colour, even if their definition carries
        // an accent.
        java.util.OptionalInt accent = battery.builtin()
                ? java.util.OptionalInt.empty()
                : battery.definition().basics().visual().accentRgb();
        if (accent.isPresent()) {
            return 0xFF000000 | accent.getAsInt();
        }
        // Li-ion has one colour at any cell count; other chemistries get their own colour for 1
        // and 4 cells and a shared one otherwise.
        return battery.chemistry == de.synetra.propwash.build.BatteryType.Chemistry.LION
                ? 0xFF2F6D3A
                : switch (battery.cells) {
            case 1 -> 0xFF6A3FA0;
            case 4 -> 0xFF2E3A8C;
            default -> 0xFF1F1F23;
        };
    }

    /** The airframe body: a bottom plate, four arms to the motor pads, and ducts if any. */
    static Shape buildFrame(FrameType frame, DroneLayout layout) {
        return buildFrame(frame, layout, false);
    }

    /** {@code iconScale}: only {@code true} for item-preview builds. */
    static Shape buildFrame(FrameType frame, DroneLayout layout, boolean iconScale) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float wheelbase = frame.wheelbaseMm;
        float span = bodySpan(frame);
        // Icons take the larger of the normal size and the wheelbase fraction, never a smaller
        // one. Example, 600 mm: thickness max(6, 7.2) = 7.2 mm, width max(36, 45) = 45 mm, past
        // MAX_ARM_WIDTH_MM.
        float armThick = iconScale
                ? Math.max(armThickness(frame), ICON_ARM_THICKNESS_RATIO * wheelbase)
                : armThickness(frame);
        float armWidth = iconScale ? Math.max(armWidth(frame), ICON_ARM_RATIO * wheelbase) : armWidth(frame);
        int carbon = iconScale ? frameIconColor(frame) : frameBodyColor(frame);
        // Plates stay carbon even when the body is whoop plastic.
        int plate = iconScale ? ICON_CARBON : CARBON;
        // One flat arm set at the average motor height serves layouts with uneven motor heights.
        float armY = averageMotorHeight(layout);
        float armTop = armY;
        float armBottom = Math.min(0f, armY - armThick);
        if (armTop - armBottom < 1f) {
            armBottom = armTop - armThick;
        }
        float armMid = (armTop + armBottom) * 0.5f;
        // 7 % of wheelbase clamped to 3.5..26 mm; 250 mm gives 17.5 mm. Icons floor it at 7.5 %.
        float hubRadius = Math.min(MAX_PAD_RADIUS_MM, Math.max(3.5f, wheelbase * 0.07f));
        if (iconScale) {
            hubRadius = Math.max(hubRadius, ICON_PAD_RATIO * wheelbase);
        }

        boolean hFrame = frame.definition().shape() == FrameShape.H_FRAME;
        // H frames get two rails and a beam instead of straight arms; the pads are still drawn per
        // motor below.
        if (hFrame) {
            // One side rail per side, running from the front motor to the rear one.
            float railLeft = 0f;
            float railRight = 0f;
            for (int side = 0; side < 2; side++) {
                // Side 0 joins slots 0 and 2, side 1 joins slots 1 and 3.
                Vector3fc front = layout.motor(side == 0 ? 0 : 1);
                Vector3fc back = layout.motor(side == 0 ? 2 : 3);
                float dx = back.x() - front.x();
                float dz = back.z() - front.z();
                // 0.7 × arm width extra, so the rail reaches 0.35 × width past each pad centre.
                float railLength = (float) Math.sqrt(dx * dx + dz * dz) + armWidth * 0.7f;
                float railYaw = (float) Math.atan2(dx, dz);
                float centerX = (front.x() + back.x()) * 0.5f;
                b.cube(ShapeBuilder.at(centerX, armMid, (front.z() + back.z()) * 0.5f)
                                .rotateY(railYaw)
                                .scale(armWidth, armTop - armBottom, railLength),
                        carbon);
                if (side == 0) {
                    railLeft = centerX;
                } else {
                    railRight = centerX;
                }
            }
            // The centre beam joining the two rails.
            float beam = Math.max(armWidth, 0.12f * span);
            // min/max so the beam spans the rails whichever has the larger X; its Z extent is
            // ±beam, at least the arm width or 12 % of the span.
            b.boxBetween(Math.min(railLeft, railRight), armBottom, -beam, Math.max(railLeft, railRight), armTop, beam,
                    carbon);
        }
        for (int i = 0; i < 4; i++) {
            Vector3fc pad = layout.motor(i);
            float length = (float) Math.sqrt(pad.x() * pad.x() + pad.z() * pad.z());
            // Motors within 1 mm of the centre get neither arm nor pad, and the direction below is
            // never divided by zero.
            if (length < 1f) {
                continue;
            }
            if (!hFrame) {
                // Straight arm from near the centre out past the motor pad.
                float inner = length * 0.12f;
                float outer = length + armWidth * 0.35f;
                float midRadius = (inner + outer) * 0.5f;
                float angle = (float) Math.atan2(pad.x(), pad.z());
                float nx = pad.x() / length;
                float nz = pad.z() / length;
                b.cube(ShapeBuilder.at(nx * midRadius, armMid, nz * midRadius)
                                .rotateY(angle)
                                .scale(armWidth, armTop - armBottom, outer - inner),
                        carbon);
            }
            // The motor pad itself: a short cylinder under each mount point.
            b.cylinder(ShapeBuilder.at(pad.x(), armMid, pad.z())
                            .scale(hubRadius * 2f, armTop - armBottom, hubRadius * 2f),
                    12, carbon);
        }

        if (frame.ducted) {
            // 1.5 mm radial clearance between prop tip and duct wall.
            float ductRadius = frame.maxPropMm * 0.5f + 1.5f;
            // Each duct ring is built from straight wall segments around its motor.
            float ductThickness = Math.max(0.8f, frame.maxPropMm * 0.02f);
            float ductBottom = armBottom;
            // Uses the frame's typical motor, not the installed one, so the duct height stays put
            // when motors change.
            float ductTop = armY
                    + DroneLayout.defaultPropHeight(DroneLayout.typicalMotor(frame)) + 2f;
            // More segments on rings for props over 150 mm.
            int segments = frame.maxPropMm > 150 ? 28 : 18;
            // Over-length each segment ~8 % so the straight segments don't open gaps at the joints.
            float segmentLength = (float) (2 * Math.PI * ductRadius / segments) * 1.08f;
            int ductColor = ductColor(frame);
            for (int i = 0; i < 4; i++) {
                Vector3fc pad = layout.motor(i);
                for (int k = 0; k < segments; k++) {
                    float angle = (float) (2 * Math.PI * k / segments);
                    float x = pad.x() + (float) Math.cos(angle) * ductRadius;
                    // Z is negated so that after rotateY(angle) the segment's local Z (its length)
                    // runs along the ring's tangent.
                    float z = pad.z() - (float) Math.sin(angle) * ductRadius;
                    b.cube(ShapeBuilder.at(x, (ductTop + ductBottom) * 0.5f, z)
                                    .rotateY(angle)
                                    .scale(ductThickness, ductTop - ductBottom, segmentLength),
                            ductColor);
                }
            }
            // The central body between the ducts.
            b.boxBetween(-span * 0.24f, armBottom, -span * 0.30f, span * 0.24f, armTop, span * 0.30f, carbon);
        } else {
            b.boxBetween(-span * 0.12f, -2f, -span * 0.30f, span * 0.12f, 0f, span * 0.30f, plate);
        }

        // Top plate, standoffs and camera cage, only when the top plate sits high enough.
        float top = topPlateHeight(frame, layout);
        // NaN means no top plate; a top at 8 mm or lower also gets no plate, standoffs or cage.
        if (!Float.isNaN(top) && top > 8f) {
            float plateY = top - 2f;
            b.boxBetween(-span * 0.09f, plateY, -span * 0.24f, span * 0.09f, top, span * 0.24f, plate);
            // Standoffs from the arms up to the top plate.
            float standX = span * 0.07f;
            float standZ = span * 0.16f;
            float standTop = plateY;
            // Standoffs start at the arm top but never below y = 0.
            float standBottom = Math.max(0f, armTop);
            for (int i = 0; i < 4; i++) {
                // Bit 0 picks the X side, bit 1 the Z side: the four corners.
                float sx = (i & 1) == 0 ? -standX : standX;
                float sz = (i & 2) == 0 ? -standZ : standZ;
                b.cylinder(ShapeBuilder.at(sx, (standBottom + standTop) * 0.5f, sz)
                                .scale(5f, standTop - standBottom, 5f),
                        8, STANDOFF);
            }
            // Camera cage: two side plates around the camera.
            Vector3fc camera = layout.video();
            // Cage at least 8 mm tall and reaching 10 mm above the camera centre.
            float cageTop = Math.max(8f, camera.y() + 10f);
            float cageLength = span * 0.16f;
            // Half-width 10 % of span, capped at 30 mm.
            float cageInset = Math.min(span * 0.10f, MAX_CAGE_HALF_WIDTH_MM);
            for (int side = -1; side <= 1; side += 2) {
                // 35 % of the cage length lies ahead of the camera (−Z), 65 % behind.
                b.boxBetween(side * cageInset - 1f, 0f, camera.z() - cageLength * 0.35f,
                        side * cageInset + 1f, cageTop, camera.z() + cageLength * 0.65f,
                        plate);
            }
        }
        return b.build();
    }

    /**
     * Y of the top plate: the battery's height when the layout puts the battery on top; when the
     * battery hangs below, a height above the electronics for frames that default to a top-mounted
     * battery, else NaN (no top plate).
     */
    static float topPlateHeight(FrameType frame, DroneLayout layout) {
        // Battery on top: the plate sits at the battery's Y.
        if (!layout.batteryBelow()) {
            return layout.battery().y();
        }
        // Battery below: only frames that default to a top battery keep a plate.
        if (!AirframeGeometry.defaultBatteryOnTop(frame.wheelbaseMm)) {
            return Float.NaN;
        }
        // Above the electronics, at least 10 mm up.
        return Math.max(10f, 2f * DroneLayout.electronicsHeight(frame));
    }

    static Shape buildLeds(FrameType frame, DroneLayout layout) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        for (int i = 0; i < 4; i++) {
            float[] geom = ledBox(frame, layout, i);
            if (geom == null) {
                continue;
            }
            b.cube(ShapeBuilder.at(geom[0], geom[1], geom[2]).rotateY(geom[6]).scale(geom[3], geom[4], geom[5]),
                    LED_OFF);
        }
        return b.build();
    }

    /** One arm LED's lit cube: just larger and slightly proud of the plain LED. */
    static Shape buildLedGlow(FrameType frame, DroneLayout layout, int slot) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float[] geom = ledBox(frame, layout, slot);
        if (geom != null) {
            b.cube(ShapeBuilder.at(geom[0], geom[1], geom[2]).rotateY(geom[6])
                    .scale(geom[3] + 0.6f, geom[4] + 0.6f, geom[5] + 0.6f), GLOW_CORE);
        }
        return b.build();
    }

    static Shape buildStack(StackType stack) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        // Example: a 30 mm board puts the standoffs 12 mm off centre on each axis.
        float size = boardSize(stack);
        float half = size * 0.5f;
        float hole = size * 0.5f - 3f;
        // Heights here must agree with stackHeight: the chip's top, 10.1 + 0.5, is its 10.6 mm.
        if (!stack.definition().allInOne()) {
            // ESC below, flight controller above, on four brass standoffs.
            b.boxBetween(-half, 1.5f, -half, half, 3.1f, half, ESC_BOARD);
            b.boxBetween(-half, 8f, -half, half, 9.6f, half, FC_BOARD);
            for (int i = 0; i < 4; i++) {
                float x = (i & 1) == 0 ? -hole : hole;
                float z = (i & 2) == 0 ? -hole : hole;
                b.cylinder(ShapeBuilder.at(x, 5.5f, z).scale(2.4f, 5f, 2.4f), 6, BRASS);
            }
            b.box(0f, 10.1f, 0f, 7f, 1f, 7f, CHIP);
            // Capacitor lying behind the stack.
            b.cylinder(ShapeBuilder.at(0f, 5f, half + 6f).rotateX((float) Math.PI / 2f).scale(9f, 14f, 9f), 10,
                    CAPACITOR);
        } else {
            // Large boards sit 2 mm up, others 1 mm; the centre chip's top at y + 2.6 gives
            // stackHeight's 4.6 or 3.6 mm.
            float y = size >= LARGE_AIO_MM ? 2f : 1f;
            b.boxBetween(-half, y, -half, half, y + 1.6f, half, FC_BOARD);
            b.box(0f, y + 2.1f, 0f, size * 0.22f, 1f, size * 0.22f, CHIP);
            b.box(-size * 0.25f, y + 2f, size * 0.2f, size * 0.18f, 0.8f, size * 0.14f, CHIP);
            b.box(size * 0.25f, y + 2f, size * 0.2f, size * 0.18f, 0.8f, size * 0.14f, CHIP);
            if (size >= LARGE_AIO_MM) {
                b.cylinder(ShapeBuilder.at(0f, y + 3.5f, half + 4f).rotateX((float) Math.PI / 2f).scale(6f, 10f, 6f),
                        10, CAPACITOR);
            }
        }
        return b.build();
    }

    static Shape buildMotor(MotorType motor) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float stator = DroneLayout.statorDiameter(motor);
        float bell = DroneLayout.bellDiameter(motor);
        float bellHeight = DroneLayout.bellHeight(motor);
        // Base is a quarter of the bell height, at most 2.5 mm.
        float baseHeight = Math.min(2.5f, bellHeight * 0.25f);
        b.cylinder(ShapeBuilder.at(0f, baseHeight * 0.5f, 0f).scale(stator + 2f, baseHeight, stator + 2f), 14,
                MOTOR_BASE);
        // The bell overlaps the base slightly so no gap shows.
        float bellBottom = baseHeight - 0.2f;
        b.cylinder(ShapeBuilder.at(0f, (bellBottom + bellHeight) * 0.5f, 0f)
                .scale(bell, bellHeight - bellBottom, bell), 16, motorColor(motor));
        // Centre 0.3 above the bell with height 0.6, so the cap sits exactly on the bell top.
        b.cylinder(ShapeBuilder.at(0f, bellHeight + 0.3f, 0f).scale(bell * 0.72f, 0.6f, bell * 0.72f), 16,
                MOTOR_CAP);
        float shaft = Math.max(1f, stator * 0.16f);
        // Shaft runs from the bell top to 3 mm above it, at least 1 mm thick.
        b.cylinder(ShapeBuilder.at(0f, bellHeight + 1.5f, 0f).scale(shaft, 3f, shaft), 8, STEEL);
        return b.build();
    }

    static Shape buildProp(PropType prop, boolean counterClockwise) {
        return buildProp(prop, counterClockwise, 1f);
    }

    static Shape buildProp(PropType prop, boolean counterClockwise, float chordScale) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float radius = prop.diameterMm * 0.5f;
        float hub = hubDiameter(prop);
        float hubHeight = hubHeight(prop);
        int color = propColor(prop);
        b.cylinder(ShapeBuilder.at(0f, hubHeight * 0.5f, 0f).scale(hub, hubHeight, hub), 12, color);
        // The nut is drawn only on props of 50 mm and over.
        if (prop.diameterMm >= 50) {
            b.cylinder(ShapeBuilder.at(0f, hubHeight + 1.5f, 0f).scale(hub * 0.55f, 3f, hub * 0.55f), 6,
                    PROP_NUT);
        }
        // Root at 40 % of hub diameter, inside the hub's radius, so no gap shows at the blade
        // root.
        float root = hub * 0.4f;
        float span = radius - root;
        // Example: 127 mm prop → chord 12.1 mm, 15.7 mm at the icon scale 1.3; the 2.5 mm floor
        // applies below about 26 mm diameter.
        float chord = Math.max(2.5f, radius * 0.19f) * chordScale;
        float thickness = prop.diameterMm < 50 ? 0.8f : 1.2f;
        // ±14°, the sign set by direction so the two props twist opposite ways; the outer section
        // uses 70 % of it.
        float pitch = (float) Math.toRadians(counterClockwise ? 14.0 : -14.0);
        // Fewer than two blades in the spec still draws two.
        int blades = Math.max(2, prop.blades);
        for (int i = 0; i < blades; i++) {
            float angle = (float) (2 * Math.PI * i / blades);
            // Each blade is an inner and a narrower, flatter outer section.
            float innerLength = span * 0.62f;
            float outerLength = span - innerLength;
            // rotateY then translate along local X places the blade radially at its angle; rotateX
            // pitches it about its own radial axis.
            Matrix4f inner = new Matrix4f().rotateY(angle)
                    .translate(root + innerLength * 0.5f, hubHeight * 0.55f, 0f)
                    .rotateX(pitch)
                    .scale(innerLength, thickness, chord);
            Matrix4f outer = new Matrix4f().rotateY(angle)
                    .translate(root + innerLength + outerLength * 0.5f, hubHeight * 0.55f, 0f)
                    .rotateX(pitch * 0.7f)
                    .scale(outerLength, thickness * 0.8f, chord * 0.72f);
            b.cube(inner, color);
            b.cube(outer, color);
        }
        return b.build();
    }

    static Shape buildBlur(PropType prop) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float radius = prop.diameterMm * 0.5f;
        float hub = hubDiameter(prop);
        // The part's alpha is dropped and replaced by the blur's own.
        int rgb = propColor(prop) & 0xFFFFFF;
        int inner = 0x78000000 | rgb;
        int outer = 0x30000000 | rgb;
        // Same height as the blades, 55 % of the hub height.
        float y = hubHeight(prop) * 0.55f;
        // Inner ratio is hub diameter over disc diameter, so the blur starts at the hub edge.
        b.annulus(ShapeBuilder.at(0f, y, 0f).scale(radius * 2f, 1f, radius * 2f), hub / (radius * 2f), 28,
                inner, outer);
        // The hub is drawn opaque over the blur.
        b.cylinder(ShapeBuilder.at(0f, hubHeight(prop) * 0.5f, 0f).scale(hub, hubHeight(prop), hub), 12,
                0xFF000000 | rgb);
        return b.build();
    }

    static Shape buildBattery(BatteryType battery) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float[] d = batteryDimensions(battery);
        float w = d[0];
        float h = d[1];
        float l = d[2];
        // Boxes are centred, so Y = h/2 puts the pack's bottom on y = 0.
        b.box(0f, h * 0.5f, 0f, w, h, l, batteryColor(battery));
        // Label band around the pack.
        b.box(0f, h * 0.5f, -l * 0.1f, w + 0.4f, h + 0.4f, l * 0.3f, 0xFFF2C230);
        // Single-cell packs get no strap or connector.
        if (battery.cells > 1) {
            b.box(0f, h * 0.5f - 1f, l * 0.22f, w + 1.2f, h + 3f, Math.max(6f, l * 0.16f), STRAP);
            // Connector starts 4 mm beyond the pack's +Z end.
            b.box(0f, h * 0.35f, l * 0.5f + 4f, 8f, 6f, 8f, CONNECTOR);
        }
        return b.build();
    }

    static Shape buildCamera(VideoType video) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float c = cameraSize(video);
        b.box(0f, 0f, 0f, c, c, c * 0.9f, CAMERA);
        // Lens barrel pointing toward -Z, capped with glass.
        float lensLength = c * 0.45f;
        // The barrel starts at the body's front face (0.45 c) and runs 0.45 c out. Example c = 19:
        // face −8.55, barrel centre −12.83, end −17.1.
        float lensZ = -c * 0.45f - lensLength * 0.5f;
        Matrix4f lens = ShapeBuilder.at(0f, 0f, lensZ).rotateX((float) Math.PI / 2f)
                .scale(c * 0.72f, lensLength, c * 0.72f);
        b.cylinder(lens, 14, LENS);
        // Glass 0.3 mm past the barrel end and 0.6 thick, so its back touches the barrel.
        Matrix4f glass = ShapeBuilder.at(0f, 0f, lensZ - lensLength * 0.5f - 0.3f).rotateX((float) Math.PI / 2f)
                .scale(c * 0.5f, 0.6f, c * 0.5f);
        b.cylinder(glass, 14, GLASS);
        return b.build();
    }

    /** Per-LED lit diodes at the strip's LED positions, at most 16. */
    public static synchronized Shape[] stripGlows(AccessoryType accessory) {
        // The same cached array is handed out every call; writing into it changes the cache.
        return STRIP_GLOWS.computeIfAbsent(accessory, a -> buildStripLeds(a, false));
    }

    /** Per-LED soft bloom discs, at most 16. */
    public static synchronized Shape[] stripHalos(AccessoryType accessory) {
        return STRIP_HALOS.computeIfAbsent(accessory, a -> buildStripLeds(a, true));
    }

    static Shape[] buildStripLeds(AccessoryType accessory, boolean halo) {
        int cap = 16;
        // At most 16 lit LEDs; a negative count gives an empty array. buildAccessory draws every
        // unlit LED, so LEDs past the 16th never light.
        Shape[] out = new Shape[Math.max(0, Math.min(accessory.ledCount, cap))];
        // max(1, …) avoids dividing by zero LEDs. Example: 80 mm, 8 LEDs → pitch 10, halo 16 mm.
        double pitch = accessory.widthMm / Math.max(1, accessory.ledCount);
        for (int i = 0; i < out.length; i++) {
            double[] pos = accessory.ledMm(i, accessory.widthMm);
            ShapeBuilder b = new ShapeBuilder(0.0078125f);
            if (halo) {
                // The halo sits 0.6 mm below the LED point, the diode 0.2 mm.
                b.glow((float) pos[0], (float) pos[1] - 0.6f, (float) pos[2],
                        Math.max(STRIP_HALO_MM, (float) pitch * 1.6f),
                        GLOW_CORE, GLOW_MID, GLOW_EDGE);
            } else {
                b.box((float) pos[0], (float) pos[1] - 0.2f, (float) pos[2], 3f, 0.8f, 3f, GLOW_CORE);
            }
            out[i] = b.build();
        }
        return out;
    }

    static Shape buildAccessory(AccessoryType accessory) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        double[] min = accessory.boxMinMm();
        double[] max = accessory.boxMaxMm();
        float minX = (float) min[0];
        float minY = (float) min[1];
        float minZ = (float) min[2];
        float maxX = (float) max[0];
        float maxY = (float) max[1];
        float maxZ = (float) max[2];

        // Lights are only the channel and LEDs: no stand, body or lens.
        if (accessory.isLight()) {
            b.boxBetween(minX, minY, minZ, maxX, maxY, maxZ, ACCESSORY_CHANNEL);
            for (int led = 0; led < accessory.ledCount; led++) {
                double[] pos = accessory.ledMm(led, accessory.widthMm);
                b.box((float) pos[0], (float) pos[1] - 0.2f, (float) pos[2], 2.4f, 0.4f, 2.4f, ACCESSORY_LED);
            }
            return b.build();
        }

        // The mast stand below the body.
        b.boxBetween(-1.4f, -2.6f, -4.5f, 1.4f, minY, 4.5f, ACCESSORY_HOUSING);

        // No camera spec counts as no own battery.
        boolean batteryPack = accessory.camera().map(camera -> camera.ownBattery()).orElse(false);
        if (batteryPack) {
            // One dark housing box with an inset body face.
            b.boxBetween(minX, minY, minZ, maxX, maxY, maxZ, ACCESSORY_HOUSING);
            // Face inset 1.5 mm at the sides and 0.2 mm proud front and back so it shows through
            // the housing.
            b.boxBetween(minX + 1.5f, minY + 1.5f, minZ - 0.2f, maxX - 1.5f, maxY - 1.5f, maxZ + 0.2f, ACCESSORY_BODY);
        } else {
            // Housing at the bottom, heatsink on top, and the camera face between them at the front.
            float shell = 8f;
            b.boxBetween(minX, minY, minZ, maxX, minY + shell, maxZ, ACCESSORY_HOUSING);
            b.boxBetween(minX, maxY - shell - 1f, minZ, maxX, maxY, maxZ, ACCESSORY_HEATSINK);
            float camSize = 18f;
            // 18 mm face, 6 mm deep from the front (minZ), kept 6 mm clear of top and bottom.
            b.boxBetween(-camSize * 0.5f, minY + 6f, minZ, camSize * 0.5f, maxY - 6f, minZ + 6f,
                    CAMERA);
        }

        double[] lens = accessory.lensMm();
        float lensLength = (float) accessory.lensLengthMm;
        // 45 % of the accessory height, capped at 18 mm.
        float lensRadius = (float) Math.min(18.0, accessory.heightMm * 0.45);
        // Centred half a length toward +Z, so the barrel's front is at the lens point; the glass
        // sits 0.3 mm ahead of it.
        Matrix4f barrel = ShapeBuilder.at((float) lens[0], (float) lens[1], (float) lens[2] + lensLength * 0.5f)
                .rotateX((float) Math.PI / 2f)
                .scale(lensRadius, lensLength, lensRadius);
        b.cylinder(barrel, 14, LENS);
        Matrix4f glass = ShapeBuilder.at((float) lens[0], (float) lens[1], (float) lens[2] - 0.3f)
                .rotateX((float) Math.PI / 2f)
                .scale(lensRadius * 0.7f, 0.6f, lensRadius * 0.7f);
        b.cylinder(glass, 14, GLASS);
        return b.build();
    }

    static Shape buildAccessoryBase(AccessoryMount mount) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        // Base plate with two side clamps hanging below it.
        b.boxBetween(-14.6f, -8.7f, -8f, 14.6f, -6f, 12f, ACCESSORY_TPU);
        for (float side : new float[]{-1f, 1f}) {
            b.boxBetween(side * 12.8f, -15f, -5f, side * 14.6f, -8.7f, 12f, ACCESSORY_TPU);
        }
        // Riser block and three hinge fingers.
        b.boxBetween(-8.5f, -6f, -7f, 8.5f, -3f, 7f, ACCESSORY_TPU);
        for (float x : new float[]{-6f, 0f, 6f}) {
            b.boxBetween(x - 1.5f, -3f, -4.5f, x + 1.5f, 3f, 4.5f, ACCESSORY_TPU);
        }
        // Hinge screw through the fingers.
        b.cylinder(ShapeBuilder.at(10.5f, 0f, 0f).rotateZ((float) Math.PI / 2f).scale(8.5f, 4f, 8.5f), 12, BRASS);
        return b.build();
    }

    public static float stackHeight(StackType stack) {
        if (!stack.definition().allInOne()) {
            return 10.6f;
        }
        return boardSize(stack) >= LARGE_AIO_MM ? 4.6f : 3.6f;
    }

    /** The stack's square board size: the part's own value if present, else by its mount. */
    public static float boardSize(StackType stack) {
        java.util.OptionalDouble own = stack.definition().boardSizeMm();
        if (own.isPresent()) {
            return (float) own.getAsDouble();
        }
        // Fallbacks: whoop AIO 26, S20 27 (exactly LARGE_AIO_MM, so large), S30 36, any other
        // mount 30.
        if (stack.mount == MountSize.Stack.WHOOP_AIO) {
            return 26f;
        }
        if (stack.mount == MountSize.Stack.S20) {
            return 27f;
        }
        return stack.mount == MountSize.Stack.S30 ? 36f : 30f;
    }

    /**
     * Whether a transmitter is drawn large: the built-in HD unit, or any other unit that is heavy
     * or high-powered.
     */
    static boolean largeTransmitter(VideoType video) {
        // Built-ins: only DIGITAL_HD is large. Others: 15 g or more, or over 600 mW.
        if (video.builtin()) {
            return video == VideoType.DIGITAL_HD;
        }
        return video.massGrams() >= 15.0 || video.definition().vtxPowerMw() > 600;
    }

    /**
     * Built-ins: only ANALOG_NANO is small. Others: camera width 13 mm or less.
     */
    static boolean smallTransmitter(VideoType video) {
        if (video.builtin()) {
            return video == VideoType.ANALOG_NANO;
        }
        return video.definition().cameraWidthMm() <= 13;
    }

    static Shape buildTransmitter(VideoType video) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        boolean hd = video.system == VideoSystem.DIGITAL;
        boolean large = largeTransmitter(video);
        boolean micro = smallTransmitter(video);

        // Sizes w × h × d mm: digital large 30×12×34, digital 22×7×24, analog small 14×4×14,
        // analog 20×4×24. large only affects digital units, micro only analog sizes.
        float width = hd ? (large ? 30f : 22f) : (micro ? 14f : 20f);
        float height = hd ? (large ? 12f : 7f) : 4f;
        float depth = hd ? (large ? 34f : 24f) : (micro ? 14f : 24f);
        b.box(0f, height * 0.5f, 0f, width, height, depth, TRANSMITTER);

        if (hd) {
            // A round cap on top of digital units.
            b.cylinder(ShapeBuilder.at(0f, height + 0.3f, -depth * 0.1f).scale(width * 0.5f, 0.6f, width * 0.5f),
                    12, MOTOR_CAP);
        }

        // Antennas off the top face, tilted back: two splayed for digital units, one otherwise;
        // small units get shorter ones.
        float antennaHeight = micro ? 18f : 34f;
        int antennaCount = hd ? 2 : 1;
        for (int i = 0; i < antennaCount; i++) {
            float spread = antennaCount == 1 ? 0f : (i == 0 ? 0.45f : -0.45f);
            float mountX = antennaCount == 1 ? 0f : (i == 0 ? -width * 0.3f : width * 0.3f);
            // Mounted 2 mm in from the +Z edge, tilted 0.55 rad, splayed ±0.45 rad; the translate
            // lifts by half a length so the cylinder's base sits at the mount.
            Matrix4f antenna = ShapeBuilder.at(mountX, height, depth * 0.5f - 2f)
                    .rotateX(0.55f)
                    .rotateZ(spread)
                    .translate(0f, antennaHeight * 0.5f, 0f);
            b.cylinder(new Matrix4f(antenna).scale(2.2f, antennaHeight, 2.2f), 6, ANTENNA);
            // The cap sits centred on the antenna tip.
            b.cylinder(new Matrix4f(antenna).translate(0f, antennaHeight * 0.5f, 0f).scale(5f, 3f, 5f),
                    8, ANTENNA_CAP);
        }
        return b.build();
    }

    static Shape buildMotorGlow(MotorType motor) {
        ShapeBuilder b = new ShapeBuilder(0.0078125f);
        float outer = DroneLayout.bellDiameter(motor) + 7f;
        float inner = DroneLayout.bellDiameter(motor) + 1f;
        // Ring from bell + 1 to bell + 7 mm across: a 0.5 mm gap and 3 mm wide, fading toward the
        // rim.
        b.annulus(ShapeBuilder.at(0f, 0.25f, 0f).scale(outer, 1f, outer), inner / outer, 24, GLOW_CORE, 0x10FFFFFF);
        return b.build();
    }

    /**
     * Reads exactly four motor slots; ledBox and buildFrame share this so LEDs stay on the arms.
     */
    static float averageMotorHeight(DroneLayout layout) {
        float sum = 0f;
        for (int slot = 0; slot < 4; slot++) {
            sum += layout.motor(slot).y();
        }
        return sum / 4f;
    }
}
