package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.MotorArm;
import de.synetra.propwash.build.AccessoryAnchor;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.sim.FpvRig;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Layout of a frame type in drone model coordinates, in mm: the four motor
 * positions per slot, their spin directions, an optional prop height, the
 * positions of stack, battery and video, the default camera tilt and the
 * accessory anchors.
 *
 * <p>The built-in layout is derived from the frame definition
 * ({@link #fromDefinition(FrameType)}); a layout file read by
 * {@link DroneLayoutParser} can override it per frame.</p>
 */
public final class DroneLayout {

    /** Number of motor slots. */
    public static final int SLOTS = 4;

    /** '{@link #motor(int)}'-Index of the motor arm at the front left. */
    public static final int FRONT_LEFT = 0;

    /** '{@link #motor(int)}'-Index of the motor arm at the front right. */
    public static final int FRONT_RIGHT = 1;

    /** '{@link #motor(int)}'-Index of the motor arm at the back left. */
    public static final int REAR_LEFT = 2;

    /** '{@link #motor(int)}'-Index of the motor arm at the back right. */
    public static final int REAR_RIGHT = 3;

    /**
     * Motor index (Betaflight order, counted from 0) -> slot: motor 0 sits
     * rear right, motor 1 front right, motor 2 rear left, motor 3 front left.
     */
    private static final int[] SLOT_BY_MOTOR = {3, 1, 2, 0};

    /**
     * Rotation direction per slot for '<b>Props in</b>': front right and
     * rear left spin counter-clockwise, front left and rear right clockwise.
     */
    private static final boolean[] PROPS_IN_CCW = {false, true, true, false};


    /** Distance of the video position behind the camera lens. */
    public static final float CAMERA_BEHIND_LENS_MM = 10.0F;

    /** '{@link #motor(int)}': motor position per slot. */
    private final Vector3fc[] motors;

    /** '{@link #counterClockwise(int)}': whether the motor in a slot spins counter-clockwise. */
    private final boolean[] counterClockwise;

    /** '{@link #propHeight()}': prop height, NaN if the layout has none. */
    private final float propHeight;

    /** '{@link #stack()}': position of the electronics stack. */
    private final Vector3fc stack;

    /** '{@link #battery()}': position of the battery. */
    private final Vector3fc battery;

    /** '{@link #video()}': position of the video camera. */
    private final Vector3fc video;

    /** '{@link #cameraTiltDegrees()}': default camera tilt. */
    private final float cameraTiltDegrees;

    /** '{@link #fromFile()}': whether the layout was read from a layout file. */
    private final boolean fromFile;

    /** '{@link #batteryBelow()}': whether the battery hangs below the drone. */
    private final boolean batteryUnder;

    /** '{@link #accessory(AccessoryMount)}': the anchor per accessory mount. */
    private final Map<AccessoryMount, AccessoryAnchor> accessories;

    /**
     * Stores no accessory anchors, and batteryBelow is taken from the battery height as in the
     * next constructor.
     */
    public DroneLayout(
            Vector3fc[] motors, boolean[] counterClockwise,
            float propHeight, Vector3fc stack, Vector3fc battery,
            Vector3fc video, float cameraTiltDegrees, boolean fromFile) {
        this(motors, counterClockwise, propHeight, stack, battery,
                video, cameraTiltDegrees, fromFile, Map.of());
    }

    public DroneLayout(
            Vector3fc[] motors, boolean[] counterClockwise,
            float propHeight, Vector3fc stack, Vector3fc battery,
            Vector3fc video, float cameraTiltDegrees, boolean fromFile,
            Map<AccessoryMount, AccessoryAnchor> accessories) {
        this(motors, counterClockwise, propHeight, stack, battery,
                video, cameraTiltDegrees, fromFile, accessories,
                // A battery below the motor plane (y below 0) hangs under the drone.
                battery.y() < 0.0F);
    }

    /**
     * Every array, vector and map is copied, so callers may reuse what they pass and shared tables
     * such as PROPS_IN_CCW are never aliased.
     */
    public DroneLayout(
            Vector3fc[] motors, boolean[] counterClockwise,
            float propHeight, Vector3fc stack, Vector3fc battery,
            Vector3fc video, float cameraTiltDegrees, boolean fromFile,
            Map<AccessoryMount, AccessoryAnchor> accessories, boolean batteryUnder) {
        // Exactly four positions and four spin flags are required, which keeps slot indices 0..3
        // valid for motor() and counterClockwise().
        if (motors.length != SLOTS || counterClockwise.length != SLOTS) {
            throw new IllegalArgumentException(
                    "Layout braucht genau 4 Motoren");
        }
        this.motors = new Vector3fc[SLOTS];
        for (int slot = 0; slot < SLOTS; slot++) {
            this.motors[slot] = new Vector3f(motors[slot]);
        }
        this.counterClockwise = Arrays.copyOf(counterClockwise, SLOTS);
        this.propHeight = propHeight;
        this.stack = new Vector3f(stack);
        this.battery = new Vector3f(battery);
        this.video = new Vector3f(video);
        this.cameraTiltDegrees = cameraTiltDegrees;
        this.fromFile = fromFile;
        this.batteryUnder = batteryUnder;
        // EnumMap keeps mounts in declaration order and rejects null keys; the wrapper makes
        // accessories() read-only.
        Map<AccessoryMount, AccessoryAnchor> copy =
                new EnumMap<>(AccessoryMount.class);
        copy.putAll(accessories);
        this.accessories = Collections.unmodifiableMap(copy);
    }

    /** Motor index (Betaflight order, counted from 0, wrapped) -> slot. */
    public static int slotForMotor(int motorIndex) {
        // floorMod first wraps any int into 0..3: motor 4 maps like motor 0 to slot 3, and motor
        // -1 maps like motor 3 to slot 0.
        return SLOT_BY_MOTOR[Math.floorMod(motorIndex, SLOTS)];
    }

    /** Slot -> motor index, the inverse of {@link #slotForMotor(int)}. */
    public static int motorForSlot(int slot) {
        // Searches the four entries, so slot 0 gives motor 3 and slot 3 gives motor 0; a slot
        // outside 0..3 finds nothing and throws.
        for (int motor = 0; motor < SLOTS; motor++) {
            if (SLOT_BY_MOTOR[motor] == slot) {
                return motor;
            }
        }
        throw new IllegalArgumentException("Unbekannter Motorplatz " + slot);
    }

    /** Whether the slot is one of the two front slots. */
    public static boolean isFront(int slot) {
        return slot == FRONT_LEFT || slot == FRONT_RIGHT;
    }

    /** Rotation direction of a slot with '<b>Props in</b>', see {@link #PROPS_IN_CCW}. */
    public static boolean propsInCounterClockwise(int slot) {
        // Not wrapped, so a slot outside 0..3 throws ArrayIndexOutOfBoundsException.
        return PROPS_IN_CCW[slot];
    }

    public Vector3fc motor(int slot) {
        return motors[slot];
    }

    public boolean counterClockwise(int slot) {
        return counterClockwise[slot];
    }

    public float propHeight() {
        return propHeight;
    }

    /** Whether the layout brings its own prop height. */
    public boolean hasPropHeight() {
        // NaN marks "no prop height". Because the test is isFinite, an infinite value also counts
        // as none.
        return Float.isFinite(propHeight);
    }

    public Vector3fc stack() {
        return stack;
    }

    public Vector3fc battery() {
        return battery;
    }

    public Vector3fc video() {
        return video;
    }

    public float cameraTiltDegrees() {
        return cameraTiltDegrees;
    }

    public boolean fromFile() {
        return fromFile;
    }

    /** Anchor for a mount, empty if the layout has none for it. */
    public Optional<AccessoryAnchor> accessory(AccessoryMount mount) {
        return Optional.ofNullable(accessories.get(mount));
    }

    /** All mount anchors of this layout. */
    public Map<AccessoryMount, AccessoryAnchor> accessories() {
        return accessories;
    }

    /** Built-in anchor for every accessory mount the frame offers. */
    public static Map<AccessoryMount, AccessoryAnchor> defaultAccessories(FrameType frame) {
        Map<AccessoryMount, AccessoryAnchor> anchors =
                new EnumMap<>(AccessoryMount.class);
        for (AccessoryMount mount : frame.accessoryMounts) {
            anchors.put(mount, AccessoryAnchor.of(frame, mount));
        }
        return anchors;
    }

    public boolean batteryBelow() {
        return batteryUnder;
    }

    /** Mean horizontal distance of the motors from the drone centre. */
    public float motorOffset() {
        // Only x and z count, so motor height has no effect; for the X square of a 220 mm
        // wheelbase each motor is 110 mm out.
        float sum = 0.0F;
        for (Vector3fc m : motors) {
            sum += (float) Math.sqrt(m.x() * m.x() + m.z() * m.z());
        }
        return sum / SLOTS;
    }

    /** Layout for a type without its own entry: the one derived by {@link #fromDefinition(FrameType)}. */
    public static DroneLayout fallback(FrameType frame) {
        return fromDefinition(frame);
    }

    /**
     * Built-in layout derived from the frame definition.
     * <ul>
     * <li><b>Explicit arms</b>: motor positions and spin directions come from the arms,
     *     the stack sits at their mean height (not below 0).</li>
     * <li><b>Without arms</b>: the motors sit on the X square of the wheelbase at the
     *     motor mount height and spin '<b>Props in</b>'.</li>
     * </ul>
     * A battery on top sits 2 mm above the battery plate and is shifted backwards by 4%
     * of the wheelbase; the video sits behind the camera lens if the geometry has one.
     * Only built-in types get a prop height.
     */
    public static DroneLayout fromDefinition(FrameType frame) {
        FrameDefinition definition = frame.definition();
        AirframeGeometry geometry = definition.geometry();
        float wheelbase = frame.wheelbaseMm;
        final Vector3f[] motors;
        final boolean[] spins;
        float stackY;
        if (geometry.hasExplicitArms()) {
            motors = new Vector3f[SLOTS];
            boolean[] ccConvex = new boolean[SLOTS];
            float sum = 0.0F;
            for (int slot = 0; slot < SLOTS; slot++) {
                // Arms are read by list position, so arm i becomes slot i and the list needs at
                // least four entries.
                MotorArm arm = geometry.arms().get(slot);
                motors[slot] = new Vector3f(
                        (float) arm.position().x(),
                        (float) arm.position().y(),
                        (float) arm.position().z());
                ccConvex[slot] = arm.spin()
                        == MotorArm.Spin.CCW;
                sum += motors[slot].y;
            }
            spins = ccConvex;
            // The stack sits at the mean motor height but never below 0: arms at y = -3 each give
            // 0, arms at 4, 4, 6, 6 give 5.
            stackY = Math.max(0.0F, sum / SLOTS);
        } else {
            // Without arms: X square from the wheelbase, front slots 0/1 at -z.
            final float side =
                    (float) (wheelbase / (2.0 * Math.sqrt(2.0)));
            final float mount = motorMountHeight(frame);
            // Each motor is side away from both axes, so opposite motors are one wheelbase apart:
            // 220 mm gives side about 77.8 and 110 mm per motor from the centre.
            motors = new Vector3f[]{
                    new Vector3f(-side, mount, -side),
                    new Vector3f(side, mount, -side),
                    new Vector3f(-side, mount, side),
                    new Vector3f(side, mount, side)};
            // The shared constant is passed directly; the constructor copies it.
            spins = PROPS_IN_CCW;
            stackY = mount;
        }
        final float plate = batteryPlateHeight(frame);
        // Positive z is towards the rear, so a 220 mm wheelbase moves a top battery 8.8 mm back.
        Vector3f battery = geometry.batteryOnTop()
                ? new Vector3f(0.0F, plate + 2.0F, 0.04F * wheelbase)
                : new Vector3f(0.0F, plate, 0.0F);
        // The lens z plus 10 mm puts the video towards the rear. Without a camera position it sits
        // forward at 21% of the wheelbase, which is -46.2 mm for 220 mm.
        Vector3f video = geometry.cameraMm()
                .map(position -> new Vector3f(
                        (float) position.x(), (float) position.y(),
                        (float) position.z() + CAMERA_BEHIND_LENS_MM))
                .orElseGet(() -> new Vector3f(0.0F,
                        electronicsHeight(frame), -0.21F * wheelbase));
        // Non-built-in types get NaN, so hasPropHeight() is false for them.
        float propHeight = frame.builtin()
                ? defaultPropHeight(typicalMotor(frame)) : Float.NaN;
        // batteryBelow is passed as the inverse of batteryOnTop, independent of the battery y
        // computed above, and fromFile is false.
        return new DroneLayout(
                motors, spins, propHeight,
                new Vector3f(0.0F, stackY, 0.0F),
                battery, video, defaultCameraTilt(frame), false,
                defaultAccessories(frame), !geometry.batteryOnTop());
    }

    /** Height of the motor mounts. */
    public static float motorMountHeight(FrameType frame) {
        return FpvRig.motorMountHeightMm(frame);
    }

    /** Height of the battery plate. */
    public static float batteryPlateHeight(FrameType frame) {
        return (float) frame.definition().geometry().batteryPlateMm();
    }

    /** Height of the electronics stack. */
    public static float electronicsHeight(FrameType frame) {
        return (float) frame.definition().geometry().electronicsMm();
    }

    /** Standard camera angle per frame type. */
    public static float defaultCameraTilt(FrameType frame) {
        return (float) frame.definition().geometry().cameraTiltDeg();
    }

    /** The engine size that goes with a type. */
    public static MotorType typicalMotor(FrameType frame) {
        return FpvRig.typicalMotor(frame);
    }

    /** Stator outer diameter of an engine (+5 for the bell diameter). */
    public static float statorDiameter(MotorType motor) {
        return (float) motor.definition().statorDiameterMm();
    }

    /** Stator height (+6 for the bell height). */
    public static float statorHeight(MotorType motor) {
        return (float) motor.definition().statorHeightMm();
    }

    public static float bellDiameter(MotorType motor) {
        // The bell is 5 mm wider than the stator: a 22 mm stator gives 27 mm.
        return statorDiameter(motor) + 5.0F;
    }

    public static float bellHeight(MotorType motor) {
        // The bell is 6 mm taller than the stator: a 7 mm stator gives 13 mm.
        return statorHeight(motor) + 6.0F;
    }

    /** Default prop height for an engine. */
    public static float defaultPropHeight(MotorType motor) {
        return FpvRig.defaultSeatMm(motor);
    }

    /**
     * '2207' -> {22, 7}: two digits diameter, the rest height.
     * Missing, unreadable or non-positive values give 22x7.
     */
    static float[] parseStator(String label) {
        // Fewer than three characters cannot hold two diameter digits plus a height, so null, ""
        // and "22" all give 22x7.
        if (label == null || label.length() < 3) {
            return new float[]{22.0F, 7.0F};
        }
        try {
            // The first two characters are the diameter and the rest is the height: "1404" gives
            // 14 and 4, and "2207.5" gives 22 and 7.5.
            float diameter = Float.parseFloat(label.substring(0, 2));
            float height = Float.parseFloat(label.substring(2));
            // parseFloat also accepts "NaN" and "Infinity", so "22NaN" parses and is caught here;
            // "-107" reads a diameter of -1 and also falls back.
            if (diameter <= 0.0F || height <= 0.0F
                    || !Float.isFinite(diameter) || !Float.isFinite(height)) {
                return new float[]{22.0F, 7.0F};
            }
            return new float[]{diameter, height};
        } catch (NumberFormatException e) {
            return new float[]{22.0F, 7.0F};
        }
    }
}
