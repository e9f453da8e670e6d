/*
 * Applies the drone editor's overrides (CreativeSpec) to a DroneBuild and reports the value each
 * editor parameter has when it is not overridden. flight() is the entry point: a build with no
 * overrides passes through unchanged, and otherwise compute() runs once per build and its result
 * is held in a shared bounded cache. compute() first resolves the base parts, because the editor
 * may swap frame, stack, motor, prop or battery by key. It then handles each part kind that has a
 * parameter set: the part's definition is encoded to JSON, the clamped values are written in the
 * stored units, and the JSON is decoded again. A part that fails to decode stays as it was, and
 * the warning for each distinct error is logged only once through the shared REPORTED set.
 * baseValue() derives the unedited values from the resolved base parts. For inertia and camera
 * position it rebuilds an AirframeSpec with that parameter's own overrides removed.
 */
package de.synetra.propwash.creative;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.MotorArm;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.Vec3Mm;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.parts.PartDataProblems;
import de.synetra.propwash.parts.PartJson;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.BoundedCache;
import de.synetra.propwash.video.FovMath;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Wendet die Werte des Drohnen-Editors ({@link CreativeSpec}) auf einen {@link DroneBuild} an: die betroffenen
 * Teile werden als JSON kodiert, mit den Eingaben überschrieben und über {@link PartJson} neu dekodiert.
 */
public final class CreativeFlight {

    /** Zellenbereich, den ein angepasster Stack erhält. */
    public static final int STACK_MIN_CELLS = 1;
    /**
     * Together with STACK_MIN_CELLS this is the cell range that patchStack writes into every
     * patched stack. fullCellRange uses both to decide whether a stack must be patched even when
     * it has no edits of its own.
     */
    public static final int STACK_MAX_CELLS = 12;

    /** Umrechnung: Editor in g·cm², Simulation in kg·m². */
    public static final double GRAM_CM2_PER_KG_M2 = 10_000_000.0d;

    /** Größe des Puffers für berechnete Flug-Builds. */
    private static final int CACHE_SIZE = 64;
    /**
     * Keyed by the input build, and compute runs only on a miss, so compute must depend on nothing
     * but the build. Every caller in the process shares this cache.
     */
    private static final BoundedCache<DroneBuild, DroneBuild> FLIGHT = new BoundedCache<>(CACHE_SIZE);

    /** Ablehnungen werden nur einmal gemeldet. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private CreativeFlight() {}

    /**
     * Die sechs Basisteile eines Baus, gegebenenfalls durch die im Editor gewählten Basisteile ersetzt.
     */
    public record Base(
        FrameType frame, StackType stack, MotorType motor, PropType prop, BatteryType battery, VideoType video
    ) {
        /**
         * Returns the record component for the given kind. ACCESSORY has no slot and throws, so
         * callers must filter accessories out before calling.
         */
        public PartInfo part(PartKind kind) {
            return switch (kind) {
                case FRAME -> frame;
                case STACK -> stack;
                case MOTOR -> motor;
                case PROP -> prop;
                case BATTERY -> battery;
                case VIDEO -> video;
                case ACCESSORY -> throw new IllegalArgumentException("Zubehör hat keine Basis");
            };
        }
    }

    /**
     * Der Bau mit angewandten Editor-Werten; ohne Editor-Werte der Bau selbst. Ergebnisse werden nach Bau
     * gepuffert.
     */
    public static DroneBuild flight(DroneBuild build) {
        // An empty spec returns the same instance without touching the cache, so builds with no
        // edits take up no cache slots.
        if (build.creative().isEmpty()) return build;
        return FLIGHT.get(build, CreativeFlight::compute);
    }

    /**
     * Vorgegebene Trägheit in kg·m² (Reihenfolge wie {@link CreativeParam#INERTIA}), geklemmt; nicht gesetzte
     * Achsen sind {@code NaN}. {@code null}, wenn keine Achse gesetzt ist.
     */
    public static double @Nullable [] inertia(DroneBuild build) {
        CreativeSpec spec = build.creative();
        if (!spec.hasAny(CreativeParam.INERTIA)) return null;
        double[] out = new double[CreativeParam.INERTIA.size()];
        for (int i = 0; i < out.length; i++) {
            CreativeParam param = CreativeParam.INERTIA.get(i);
            OptionalDouble value = spec.value(param);
            // The value is clamped in editor units first and then converted, e.g. 1,000,000 g·cm²
            // / 10,000,000 = 0.1 kg·m². NaN marks an unset axis, so a caller can mix set axes with
            // computed ones.
            out[i] = value.isPresent() ? param.clamp(value.getAsDouble()) / GRAM_CM2_PER_KG_M2 : Double.NaN;
        }
        return out;
    }

    /**
     * Die Basisteile eines Baus; Rahmen, Stack, Motor, Propeller und Akku können im Editor ersetzt werden,
     * das Video-Teil nicht.
     */
    public static Base base(DroneBuild build) {
        CreativeSpec spec = build.creative();
        // The video part is always taken from the build itself, because the editor offers no base
        // swap for it.
        return new Base(
            resolve(FrameType.class, PartKind.FRAME, spec, build.frame()),
            resolve(StackType.class, PartKind.STACK, spec, build.stack()),
            resolve(MotorType.class, PartKind.MOTOR, spec, build.motor()),
            resolve(PropType.class, PartKind.PROP, spec, build.prop()),
            resolve(BatteryType.class, PartKind.BATTERY, spec, build.battery()),
            build.video()
        );
    }

    /**
     * Sucht ein Teil nach Schlüssel; fehlende Teile zählen als nicht gefunden.
     */
    public static <T extends PartInfo> Optional<T> lookup(Class<T> type, String key) {
        // Entries flagged missing are treated like unknown keys, so an editor key that points at
        // such an entry falls back to the build's own part.
        return PartIndex.byKey(type, key).filter(part -> !part.missing());
    }

    /**
     * An unset key, an unknown key and a missing part all return the fallback silently; nothing is
     * logged.
     */
    private static <T extends PartInfo> T resolve(Class<T> type, PartKind kind, CreativeSpec spec, T fallback) {
        Optional<String> key = spec.base(kind);
        if (key.isEmpty()) return fallback;
        return lookup(type, key.get()).orElse(fallback);
    }

    /**
     * Wert eines Parameters: der Editor-Wert geklemmt, sonst der Basiswert.
     */
    public static double value(DroneBuild build, CreativeParam param) {
        OptionalDouble override = build.creative().value(param);
        // An override is clamped on every read, so a stored value outside the parameter's range
        // never reaches a caller unclamped.
        return override.isPresent() ? param.clamp(override.getAsDouble()) : baseValue(build, param);
    }

    /** Wert eines Parameters ohne eigene Editor-Vorgabe, in den Einheiten des Editors. */
    public static double baseValue(DroneBuild build, CreativeParam param) {
        // Resolves the base parts again on every call, so each call repeats the index lookups for
        // any swapped parts.
        Base base = base(build);
        CreativeSpec spec = build.creative();
        FrameDefinition frame = base.frame().definition();
        return switch (param) {
            case FRAME_MASS -> base.frame().massGrams();
            case MOTOR_MASS -> base.motor().massGrams();
            case PROP_MASS -> base.prop().massGrams();
            case BATTERY_MASS -> base.battery().massGrams();
            case STACK_MASS -> base.stack().massGrams();
            case VIDEO_MASS -> base.video().massGrams();
            // Roll maps to inertiaZz, pitch to inertiaXx and yaw to inertiaYy. The kg·m² result is
            // multiplied back to g·cm², e.g. 0.002 kg·m² becomes 20,000 g·cm².
            case INERTIA_ROLL -> autoInertia(build).inertiaZz * GRAM_CM2_PER_KG_M2;
            case INERTIA_PITCH -> autoInertia(build).inertiaXx * GRAM_CM2_PER_KG_M2;
            case INERTIA_YAW -> autoInertia(build).inertiaYy * GRAM_CM2_PER_KG_M2;
            case WHEELBASE -> frame.wheelbaseMm();
            case ARM_FRONT_LEFT_FORWARD,
                 ARM_FRONT_LEFT_RIGHT,
                 ARM_FRONT_LEFT_UP,
                 ARM_FRONT_RIGHT_FORWARD,
                 ARM_FRONT_RIGHT_RIGHT,
                 ARM_FRONT_RIGHT_UP,
                 ARM_REAR_LEFT_FORWARD,
                 ARM_REAR_LEFT_RIGHT,
                 ARM_REAR_LEFT_UP,
                 ARM_REAR_RIGHT_FORWARD,
                 ARM_REAR_RIGHT_RIGHT,
                 ARM_REAR_RIGHT_UP -> {
                // ARMS holds three entries per arm, so index / 3 picks the arm and index % 3 picks
                // the axis (forward, right, up). For example, index 7 is arm 2, axis 1.
                int index = CreativeParam.ARMS.indexOf(param);
                // Clamped because a scaled frame arm can fall outside the parameter's range, and
                // the editor must show a value that it would also accept.
                yield param.clamp(autoArms(base, spec)[index / 3][index % 3]);
            }
            case PROP_DIAMETER -> base.prop().diameterMm;
            case PROP_PITCH -> base.prop().pitchInch;
            case PROP_BLADES -> base.prop().blades;
            case PROP_THRUST_COEFFICIENT -> base.prop().thrustCoefficient;
            case PROP_POWER_COEFFICIENT -> base.prop().powerCoefficient;
            case MOTOR_KV -> base.motor().kv;
            // Ohm to milliohm, e.g. 0.045 Ω becomes 45 mΩ. patchMotor divides by 1000 on the way
            // back.
            case MOTOR_RESISTANCE -> base.motor().resistanceOhm * 1000d;
            case MOTOR_MAX_CURRENT -> base.motor().maxCurrent;
            case BATTERY_CELLS -> base.battery().cells;
            case BATTERY_CAPACITY -> base.battery().capacityMah;
            case BATTERY_RESISTANCE -> base.battery().cellResistanceOhm * 1000d;
            case BATTERY_C_RATING -> base.battery().cRating;
            case ESC_CURRENT -> base.stack().escCurrentPerMotor;
            // m² to cm² by a factor of 10,000; patchFrame divides by the same factor when writing.
            case FRONTAL_AREA -> frame.aero().frontalAreaM2() * 10_000d;
            case DRAG_COEFFICIENT -> frame.aero().dragCoefficient();
            // If the frame gives no side area, the default is derived from the effective frontal
            // area through value(). A frontal-area override therefore also moves the default side
            // area. The recursion is shallow, because FRONTAL_AREA resolves without going back to
            // SIDE_AREA.
            case SIDE_AREA -> frame.aero().sideAreaM2().isPresent()
                ? frame.aero().sideAreaM2().getAsDouble() * 10_000d
                : AirframeSpec.defaultSideAreaM2(frontalAreaM2(build)) * 10_000d;
            // The top-area default also follows the effective duct setting, so toggling ducts in
            // the editor changes the value shown here.
            case TOP_AREA -> frame.aero().topAreaM2().isPresent()
                ? frame.aero().topAreaM2().getAsDouble() * 10_000d
                : AirframeSpec.defaultTopAreaM2(frontalAreaM2(build), ducted(build)) * 10_000d;
            case DUCTS -> base.frame().ducted ? 1d : 0d;
            case IMPACT_TOLERANCE -> frame.impactTolerance();
            case CAMERA_FOV -> FovMath.cameraHorizontalDegrees(base.video());
            // Clamped for the same reason as the arms. The axis index follows the forward/right/up
            // order of CAMERA_POSITION.
            case CAMERA_FORWARD, CAMERA_RIGHT, CAMERA_UP ->
                param.clamp(autoCamera(build)[CreativeParam.CAMERA_POSITION.indexOf(param)]);
        };
    }

    private static double frontalAreaM2(DroneBuild build) {
        return value(build, CreativeParam.FRONTAL_AREA) / 10_000d;
    }

    private static boolean ducted(DroneBuild build) {
        // The threshold of 0.5 turns the numeric editor value into a flag, so 0.4 means no ducts
        // and 0.6 means ducts. patchFrame applies the same rule.
        return value(build, CreativeParam.DUCTS) >= 0.5d;
    }

    /** Luftrahmen des Baus ohne die Trägheits-Vorgaben des Editors. */
    private static AirframeSpec autoInertia(DroneBuild build) {
        // Strips the INERTIA overrides before building the airframe, so the automatic value comes
        // from the build and not from the editor's own inertia entries.
        return AirframeSpec.of(build.withCreative(build.creative().without(CreativeParam.INERTIA)));
    }

    /**
     * {@code true}, sobald eine Armposition im Editor gesetzt ist.
     */
    public static boolean freeArms(CreativeSpec spec) {
        return spec.hasAny(CreativeParam.ARMS);
    }

    /**
     * Armpositionen ohne Editor-Vorgaben in Millimetern, Reihenfolge {@link CreativeParam#ARMS}, je Arm
     * vorwärts/rechts/oben. Explizite Arme des Rahmens werden horizontal mit dem Radstand skaliert, sonst gilt
     * eine True-X-Anordnung.
     */
    public static double[][] autoArms(Base base, CreativeSpec spec) {
        FrameDefinition frame = base.frame().definition();
        int baseWheelbase = frame.wheelbaseMm();
        OptionalDouble value = spec.value(CreativeParam.WHEELBASE);
        // The clamped override is truncated to whole millimetres, e.g. 249.8 becomes 249, matching
        // the integer that patchFrame writes to wheelbase_mm.
        int wheelbase = (int) (value.isPresent() ? CreativeParam.WHEELBASE.clamp(value.getAsDouble()) : baseWheelbase);
        double scale = 1d;
        List<MotorArm> arms;
        if (frame.geometry().hasExplicitArms()) {
            arms = frame.geometry().arms();
            // Only explicit frame arms are scaled. For example, a base wheelbase of 200 with an
            // override of 250 gives a scale of 1.25, so a forward offset of 70 mm becomes 87.5 mm.
            scale = (double) wheelbase / baseWheelbase;
        } else {
            // Without explicit arms, the True-X layout is generated directly at the target
            // wheelbase, so no scaling is needed.
            arms = MotorArm.trueX(wheelbase, 0d);
        }
        double[][] out = new double[4][3];
        for (int i = 0; i < 4; i++) {
            Vec3Mm position = arms.get(i).position();
            // Part coordinates are converted to editor axes: forward is -z, right is x and up is
            // y. Height is not scaled with the wheelbase.
            out[i][0] = -position.z() * scale;
            out[i][1] = position.x() * scale;
            out[i][2] = position.y();
        }
        return out;
    }

    /**
     * Kameraposition ohne Editor-Vorgaben in Millimetern (vorwärts/rechts/oben): aus der Rahmengeometrie, sonst
     * aus dem berechneten Luftrahmen.
     */
    private static double[] autoCamera(DroneBuild build) {
        // Frame geometry that gives a camera position takes precedence, and it is converted to the
        // same forward/right/up axes as the arms.
        Optional<Vec3Mm> camera = base(build).frame().definition().geometry().cameraMm();
        if (camera.isPresent()) {
            Vec3Mm c = camera.get();
            return new double[] { -c.z(), c.x(), c.y() };
        }
        // Camera overrides are removed first, so the computed position is not just the editor's
        // own entries echoed back.
        AirframeSpec spec =
            AirframeSpec.of(build.withCreative(build.creative().without(CreativeParam.CAMERA_POSITION)));
        // The lens offsets are combined with the centre-of-mass terms shown and converted from
        // metres to millimetres.
        return new double[] {
            (spec.lensForward + spec.comZ) * 1000.0,
            (spec.lensRight - spec.comX) * 1000.0,
            (spec.lensUp + spec.comHeight) * 1000.0
        };
    }

    /**
     * Baut die Teile eines Baus mit den Editor-Werten neu auf; bei ungültigen Werten bleibt das Basisteil.
     */
    static DroneBuild compute(DroneBuild build) {
        CreativeSpec spec = build.creative();
        Base base = base(build);
        // The automatic camera position is needed only when at least one axis is set, because it
        // fills the axes that are not set. It is computed from the unpatched build. Null tells
        // patchFrame to leave the camera alone.
        double[] camera = spec.hasAny(CreativeParam.CAMERA_POSITION) ? autoCamera(build) : null;
        FrameType frame = patched(
            FrameType.class, base.frame(), touches(spec, PartKind.FRAME),
            json -> patchFrame(json, base, spec, camera)
        );
        OptionalDouble cellsValue = spec.value(CreativeParam.BATTERY_CELLS);
        // The effective battery cell count, an override or the base battery's. patchStack uses it
        // to cap the brownout voltage.
        int flightCells = cellsValue.isPresent()
            ? (int) CreativeParam.BATTERY_CELLS.clamp(cellsValue.getAsDouble())
            : base.battery().cells;
        // A stack is patched even without edits of its own when its range is not 1–12, so it
        // covers every cell count the editor allows.
        StackType stack = patched(
            StackType.class, base.stack(), touches(spec, PartKind.STACK) || !fullCellRange(base.stack()),
            json -> patchStack(json, base.stack(), spec, flightCells)
        );
        MotorType motor = patched(
            MotorType.class, base.motor(), touches(spec, PartKind.MOTOR), json -> patchMotor(json, spec)
        );
        PropType prop = patched(
            PropType.class, base.prop(), touches(spec, PartKind.PROP), json -> patchProp(json, spec)
        );
        BatteryType battery =
            patched(BatteryType.class, base.battery(), touches(spec, PartKind.BATTERY), json -> patchBattery(json, spec));
        VideoType video =
            patched(VideoType.class, base.video(), touches(spec, PartKind.VIDEO), json -> patchVideo(json, spec));
        // The constructor takes video before battery, which differs from the order in which the
        // parts are built above.
        return new DroneBuild(frame, stack, motor, prop, video, battery, build.accessories());
    }

    /** Deckt der Stack bereits den vollen Zellenbereich ab? */
    private static boolean fullCellRange(StackType stack) {
        return stack.minCells == STACK_MIN_CELLS && stack.maxCells == STACK_MAX_CELLS;
    }

    /** Ist ein Parameter dieser Teile-Art im Editor gesetzt? */
    private static boolean touches(CreativeSpec spec, PartKind kind) {
        for (CreativeParam param : CreativeParam.values()) {
            // A parameter without a part kind never counts as touching any part.
            if (param.part().orElse(null) == kind && spec.has(param)) return true;
        }
        return false;
    }

    /**
     * Das mit {@code patcher} angepasste und neu dekodierte Teil, wenn {@code needed} und das Teil vorhanden ist,
     * sonst das Teil selbst.
     */
    @SuppressWarnings("unchecked")
    private static <T extends PartInfo> T patched(Class<T> type, T part, boolean needed, Consumer<JsonObject> patcher) {
        // Parts that need no change, and parts flagged missing, are returned as the same instance
        // without being encoded.
        if (!needed || part.missing()) return part;
        PartDefinition definition = part.definition();
        JsonObject json = PartJson.encode(definition);
        patcher.accept(json);
        PartDataProblems problems = new PartDataProblems("creative:" + part.key());
        // A null result means the patched JSON failed to decode, and the reasons are then in
        // problems, whose source is tagged "creative:" plus the part key.
        PartDefinition result = PartJson.decode(definition.kind(), definition.id(), json, problems);
        if (result == null) {
            // The message contains the error lines, so a different error on the same part is
            // reported again, while an identical one is not.
            String message = part.key() + ":" + problems.errorLines();
            // Set.add returns false for a message that is already present, so each message is
            // logged at most once per process.
            if (REPORTED.add(message)) {
                Constants.LOG.warn("Drohnen-Editor: Werte für {} ungültig, Basisteil bleibt: {}", part.key(), problems.errorLines());
            }
            return part;
        }
        PartInfo detached = PartIndex.detached(result);
        // If the decoded part is not of the requested class, the base part is kept instead of
        // failing with a cast error.
        return type.isInstance(detached) ? type.cast(detached) : part;
    }

    /** Setzt den geklemmten Editor-Wert, geteilt durch {@code unit}, in {@code field}. */
    private static void number(JsonObject json, String field, CreativeSpec spec, CreativeParam param, double unit) {
        OptionalDouble value = spec.value(param);
        // Fields whose parameter is unset keep the base value from the encoding. The unit converts
        // back, e.g. 45 mΩ / 1000 gives 0.045 ohm.
        if (value.isPresent()) json.addProperty(field, param.clamp(value.getAsDouble()) / unit);
    }

    private static void integer(JsonObject json, String field, CreativeSpec spec, CreativeParam param) {
        OptionalDouble value = spec.value(param);
        // The cast truncates after clamping, e.g. 5.9 becomes 5.
        if (value.isPresent()) json.addProperty(field, (int) param.clamp(value.getAsDouble()));
    }

    private static JsonObject object(JsonObject json, String field) {
        JsonElement element = json.get(field);
        // An existing sub-object is reused so its other fields survive. If the field is absent or
        // not an object, a fresh empty object is attached, and writes to it land in json.
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        JsonObject object = new JsonObject();
        json.add(field, object);
        return object;
    }

    /** Baut ein JSON-Array aus drei Koordinaten. */
    private static JsonArray vector(double x, double y, double z) {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }

    /** Überträgt Masse, Radstand, Arme, Aerodynamik, Ducts, Aufpralltoleranz und Kameraposition auf den Rahmen. */
    private static void patchFrame(JsonObject json, Base base, CreativeSpec spec, double @Nullable [] camera) {
        FrameDefinition frame = base.frame().definition();
        number(json, "mass_g", spec, CreativeParam.FRAME_MASS, 1d);
        integer(json, "wheelbase_mm", spec, CreativeParam.WHEELBASE);
        boolean free = freeArms(spec);
        // Arms are rewritten when any arm is set, or when the frame has explicit arms and the
        // wheelbase changes, so those arms follow the new wheelbase.
        if (free || frame.geometry().hasExplicitArms() && spec.has(CreativeParam.WHEELBASE)) {
            double[][] arms = autoArms(base, spec);
            JsonObject armsJson = new JsonObject();
            for (int i = 0; i < 4; i++) {
                double[] position = new double[3];
                for (int axis = 0; axis < 3; axis++) {
                    CreativeParam param = CreativeParam.ARMS.get(i * 3 + axis);
                    // In the wheelbase-only case no arm override is read, so each axis takes the
                    // scaled automatic position.
                    OptionalDouble value = free ? spec.value(param) : OptionalDouble.empty();
                    position[axis] = param.clamp(value.isPresent() ? value.getAsDouble() : arms[i][axis]);
                }
                // Explicit arms keep their own spin direction. Generated True-X arms take spin
                // from PROPS_IN in the same index order.
                MotorArm.Spin spin = frame.geometry().hasExplicitArms()
                    ? frame.geometry().arms().get(i).spin()
                    : MotorArm.PROPS_IN.get(i);
                JsonObject arm = new JsonObject();
                // The inverse of the axis conversion in autoArms, writing (right, up, -forward) as
                // part x, y and z.
                arm.add("pos", vector(position[1], position[2], -position[0]));
                arm.addProperty("spin", spin.key());
                armsJson.add(PartJson.ARM_KEYS.get(i), arm);
            }
            json.add("arms", armsJson);
        }
        JsonObject aero = object(json, "aero");
        number(aero, "frontal_area_m2", spec, CreativeParam.FRONTAL_AREA, 10_000d);
        number(aero, "drag_coefficient", spec, CreativeParam.DRAG_COEFFICIENT, 1d);
        number(aero, "side_area_m2", spec, CreativeParam.SIDE_AREA, 10_000d);
        number(aero, "top_area_m2", spec, CreativeParam.TOP_AREA, 10_000d);
        OptionalDouble ducts = spec.value(CreativeParam.DUCTS);
        if (ducts.isPresent()) {
            boolean on = CreativeParam.DUCTS.clamp(ducts.getAsDouble()) >= 0.5d;
            // Turning ducts on adds true only when no duct entry exists, so an existing entry is
            // kept. Turning them off removes the entry entirely.
            if (on && !json.has("duct")) json.addProperty("duct", true);
            else if (!on) json.remove("duct");
        }
        number(json, "impact_tolerance", spec, CreativeParam.IMPACT_TOLERANCE, 1d);
        if (camera != null) {
            double[] position = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                CreativeParam param = CreativeParam.CAMERA_POSITION.get(axis);
                OptionalDouble value = spec.value(param);
                // Axes that are not set take the automatic position, so setting a single axis
                // moves the camera only along that axis.
                position[axis] = param.clamp(value.isPresent() ? value.getAsDouble() : camera[axis]);
            }
            JsonObject cam = object(json, "camera");
            cam.add("pos", vector(position[1], position[2], -position[0]));
        }
    }

    /**
     * Überträgt Masse und ESC-Strom; der Stack erhält den vollen Zellenbereich und eine Brownout-Spannung, die die
     * zur Flug-Zellenzahl passende nicht übersteigt.
     */
    private static void patchStack(JsonObject json, StackType stack, CreativeSpec spec, int flightCells) {
        number(json, "mass_g", spec, CreativeParam.STACK_MASS, 1d);
        OptionalDouble esc = spec.value(CreativeParam.ESC_CURRENT);
        if (esc.isPresent()) {
            double continuous = CreativeParam.ESC_CURRENT.clamp(esc.getAsDouble());
            json.addProperty("esc_continuous_a", continuous);
            OptionalDouble burst = stack.definition().escBurstAmps();
            if (burst.isPresent()) {
                // Burst-Strom im selben Verhältnis wie der Dauerstrom skaliert
                json.addProperty("esc_burst_a",
                    Math.max(continuous, burst.getAsDouble() * continuous / stack.escCurrentPerMotor));
            }
        }
        JsonArray cells = new JsonArray();
        cells.add(STACK_MIN_CELLS);
        cells.add(STACK_MAX_CELLS);
        json.add("cells", cells);
        // The stack's own brownout voltage, or the default for its minimum cell count, is capped
        // at the default for the flight cell count. The value can therefore only be lowered.
        double brownout = stack.definition().brownoutVoltage()
            .orElse(AirframeSpec.defaultBrownoutVoltage(stack.minCells));
        json.addProperty("brownout_v", Math.min(brownout, AirframeSpec.defaultBrownoutVoltage(flightCells)));
    }

    private static void patchMotor(JsonObject json, CreativeSpec spec) {
        number(json, "mass_g", spec, CreativeParam.MOTOR_MASS, 1d);
        // kv is written as a whole number, so fractional editor values are truncated.
        integer(json, "kv", spec, CreativeParam.MOTOR_KV);
        number(json, "resistance_ohm", spec, CreativeParam.MOTOR_RESISTANCE, 1000d);
        number(json, "max_current_a", spec, CreativeParam.MOTOR_MAX_CURRENT, 1d);
    }

    private static void patchProp(JsonObject json, CreativeSpec spec) {
        number(json, "mass_g", spec, CreativeParam.PROP_MASS, 1d);
        // Diameter is stored in whole millimetres, while pitch below stays fractional in inches.
        integer(json, "diameter_mm", spec, CreativeParam.PROP_DIAMETER);
        number(json, "pitch_in", spec, CreativeParam.PROP_PITCH, 1d);
        integer(json, "blades", spec, CreativeParam.PROP_BLADES);
        number(json, "ct", spec, CreativeParam.PROP_THRUST_COEFFICIENT, 1d);
        number(json, "cp", spec, CreativeParam.PROP_POWER_COEFFICIENT, 1d);
    }

    private static void patchBattery(JsonObject json, CreativeSpec spec) {
        number(json, "mass_g", spec, CreativeParam.BATTERY_MASS, 1d);
        integer(json, "cells", spec, CreativeParam.BATTERY_CELLS);
        integer(json, "capacity_mah", spec, CreativeParam.BATTERY_CAPACITY);
        number(json, "cell_resistance_ohm", spec, CreativeParam.BATTERY_RESISTANCE, 1000d);
        integer(json, "c_rating", spec, CreativeParam.BATTERY_C_RATING);
    }

    private static void patchVideo(JsonObject json, CreativeSpec spec) {
        number(json, "mass_g", spec, CreativeParam.VIDEO_MASS, 1d);
        // The field of view is written in degrees as entered, after clamping.
        number(json, "camera_fov_deg", spec, CreativeParam.CAMERA_FOV, 1d);
    }
}
