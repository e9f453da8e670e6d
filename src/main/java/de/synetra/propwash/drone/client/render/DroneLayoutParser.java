/*
 * Turns a layout JSON object into per-frame DroneLayout values and reads the separate motor_seat
 * table of seat heights. parse resolves each key under "frames" to an id and frame type, then
 * hands the entry to parseFrame. parseFrame starts from DroneLayout.fallback(frame) and replaces
 * only the fields the entry gives validly, using the vector, number, spins, accessories and anchor
 * helpers. Every step appends messages to one problems list passed down the calls instead of
 * throwing. Only a non-object entry or bad motor points drop a frame; other bad values keep the
 * fallback's value.
 */
package de.synetra.propwash.drone.client.render;

import static de.synetra.propwash.drone.client.render.DroneLayout.SLOTS;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.synetra.propwash.build.AccessoryAnchor;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PartIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Reads drone layout JSON. Per frame type it carries the four motor positions
 * (mm), the spin directions ({@code motor_spin}), an optional prop height
 * ({@code prop_height}), the positions of stack, battery and video, the
 * default camera tilt ({@code camera_tilt_default}) and optional accessory
 * anchors ({@code accessories}). Problems are collected in a list; invalid
 * values fall back to the frame's built-in layout.
 */
public final class DroneLayoutParser {

    /** Largest absolute coordinate accepted, in mm. */
    static final float MAX_ABS_MM = 2000.0F;

    /**
     * Only static methods are offered, so no instances are made.
     */
    private DroneLayoutParser() {
    }

    /**
     * Parsed layouts per known frame, the collected problems and the raw entry
     * per resolved frame id.
     */
    public record Result(
            Map<FrameType, DroneLayout> layouts,
            List<String> problems,
            Map<Identifier, JsonElement> entries) {

        /**
         * Each component is copied into a new map or list before wrapping, so later changes to the
         * collections parse built do not show through. The LinkedHashMap copies keep the order in
         * which frames were read.
         */
        public Result {
            layouts = Collections.unmodifiableMap(new LinkedHashMap<>(layouts));
            problems = List.copyOf(problems);
            entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }

        /**
         * Gives a result with no raw entries.
         */
        public Result(Map<FrameType, DroneLayout> layouts, List<String> problems) {
            this(layouts, problems, Map.of());
        }
    }

    /**
     * Uses the default namespace, which also turns on the check for built-in frames without an
     * entry.
     */
    public static Result parse(JsonElement root) {
        return parse(root, "propwash");
    }

    /**
     * @param namespace Default namespace for frame keys without a colon
     */
    public static Result parse(JsonElement root, String namespace) {
        // The three collections fill as the entries are read, and every return wraps whatever has
        // been gathered up to that point.
        List<String> problems = new ArrayList<>();
        Map<FrameType, DroneLayout> layouts = new LinkedHashMap<>();
        Map<Identifier, JsonElement> entries = new LinkedHashMap<>();
        // A null or non-object root yields one problem and an empty result.
        if (root == null || !root.isJsonObject()) {
            problems.add("Wurzel ist kein JSON-Objekt");
            return new Result(layouts, problems, entries);
        }
        JsonElement framesElement = root.getAsJsonObject().get("frames");
        // Outside the default namespace a file without "frames" simply contributes nothing.
        if (framesElement == null && !"propwash".equals(namespace)) {
            return new Result(layouts, problems, entries);
        }
        if (framesElement == null || !framesElement.isJsonObject()) {
            problems.add("\"frames\" fehlt oder ist kein Objekt");
            return new Result(layouts, problems, entries);
        }
        JsonObject frames = framesElement.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : frames.entrySet()) {
            // resolve gives null for an empty key or an id that cannot be built.
            Identifier id = resolve(entry.getKey(), namespace);
            if (id == null) {
                problems.add("ungültiger Rahmen-Schlüssel " + entry.getKey() + " wird ignoriert");
                continue;
            }
            // The raw entry is kept even if the frame is not known (yet).
            entries.put(id, entry.getValue());
            FrameType frame = FrameType.byId(id).orElse(null);
            if (frame == null) {
                problems.add("unbekannter Rahmen " + entry.getKey() + " wird ignoriert");
                continue;
            }
            // A null layout leaves the frame out of the layouts map, so callers find no file
            // layout for it.
            DroneLayout layout = parseFrame(frame, entry.getValue(), problems);
            if (layout != null) {
                layouts.put(frame, layout);
            }
        }
        if ("propwash".equals(namespace)) {
            for (FrameType frame : FrameType.values()) {
                // Compares resolved ids, so only a built-in frame with no key at all under
                // "frames" is reported.
                if (frame.builtin() && !entries.containsKey(frame.id())) {
                    problems.add("kein Eintrag für Rahmen " + frame.key());
                }
            }
        }
        return new Result(layouts, problems, entries);
    }

    /**
     * Frame key to id: without a colon in the given namespace (or
     * &rsquo;propwash&lsquo; if none), with a colon as a full
     * &rsquo;namespace:frame&lsquo; id.
     */
    public static @Nullable Identifier resolve(String key, String namespace) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        // With a colon the namespace argument is ignored: "other:quad" gives namespace other,
        // whatever namespace was passed.
        if (key.indexOf(':') >= 0) {
            return Identifier.tryParse(key);
        }
        // Without a colon the key becomes the path: "quad" with namespace "addon" gives
        // addon:quad, and a null namespace gives propwash:quad.
        return Identifier.tryBuild(
                namespace == null ? "propwash" : namespace, key);
    }

    /**
     * Returns null only when the entry is not an object or the motor points are unusable. Every
     * other invalid value adds a problem and keeps the fallback's value.
     */
    static DroneLayout parseFrame(
            FrameType frame, JsonElement element, List<String> problems) {
        String where = frame.key() + ": ";
        if (!element.isJsonObject()) {
            problems.add(where + "Eintrag ist kein Objekt");
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        // The layout derived from the frame definition supplies every default used below.
        DroneLayout fallback = DroneLayout.fallback(frame);

        JsonElement motorsElement = obj.get("motors");
        final Vector3fc[] motors;
        // Only non-built-in frames may leave out "motors". They copy the four positions their
        // definition yields.
        if (motorsElement == null && !frame.builtin()) {
            // Non-built-in frames may omit "motors" and keep the positions of their definition.
            motors = new Vector3fc[SLOTS];
            for (int slot = 0; slot < SLOTS; slot++) {
                motors[slot] = fallback.motor(slot);
            }
        } else {
            // A built-in frame must list exactly four points, and one bad point rejects the whole
            // entry rather than only that slot.
            if (motorsElement == null || !motorsElement.isJsonArray()
                    || motorsElement.getAsJsonArray().size() != SLOTS) {
                problems.add(where + "\"motors\" braucht genau 4 Punkte");
                return null;
            }
            JsonArray motorArray = motorsElement.getAsJsonArray();
            motors = new Vector3fc[SLOTS];
            for (int slot = 0; slot < SLOTS; slot++) {
                motors[slot] = vector(motorArray.get(slot));
                if (motors[slot] == null) {
                    problems.add(where + "Motor " + slot + " ist kein gültiger Punkt [x, y, z]");
                    return null;
                }
            }
        }

        // Spin directions start as the fallback's own, so a missing or invalid motor_spin keeps
        // the directions derived from the definition.
        boolean[] ccw = new boolean[SLOTS];
        for (int slot = 0; slot < SLOTS; slot++) {
            ccw[slot] = fallback.counterClockwise(slot);
        }
        JsonElement spinElement = obj.get("motor_spin");
        if (spinElement != null) {
            boolean[] parsed = spins(spinElement);
            if (parsed == null) {
                problems.add(where + "\"motor_spin\" braucht 4× \"cw\"/\"ccw\", Standard „Props in“ benutzt");
            } else {
                ccw = parsed;
            }
        }

        // An absent prop_height gives NaN, so hasPropHeight() is false for this layout even when
        // the fallback has a height. The range 0..200 is inclusive: 250 is reported and becomes
        // NaN, 200 is kept.
        float propHeight = number(obj.get("prop_height"), Float.NaN,
                where + "prop_height", problems);
        if (Float.isFinite(propHeight)
                && (propHeight < 0.0F || propHeight > 200.0F)) {
            problems.add(where + "prop_height außerhalb 0..200 mm");
            propHeight = Float.NaN;
        }

        // Absent positions keep the fallback's silently; present but invalid ones are reported and
        // also keep it.
        Vector3fc stack = optionalVector(obj.get("stack"), fallback.stack(),
                where + "stack", problems);
        Vector3fc battery = optionalVector(obj.get("battery"), fallback.battery(),
                where + "battery", problems);
        Vector3fc video = optionalVector(obj.get("video"), fallback.video(),
                where + "video", problems);
        float tilt = number(obj.get("camera_tilt_default"), fallback.cameraTiltDegrees(),
                where + "camera_tilt_default", problems);
        // The range -30..80 is inclusive: 85 is reported and replaced by the fallback tilt.
        if (tilt < -30.0F || tilt > 80.0F) {
            problems.add(where + "camera_tilt_default außerhalb -30..80°");
            tilt = fallback.cameraTiltDegrees();
        }

        Map<AccessoryMount, AccessoryAnchor> accessories = accessories(
                obj.get("accessories"), fallback, where, problems);
        // For a built-in frame, the result of accessories() is used as it stands, so an
        // "accessories" object naming one mount leaves that frame with only that mount.
        if (!frame.builtin()) {
            // Non-built-in frames keep their built-in anchors for mounts not listed,
            // limited to the mounts the frame offers.
            Map<AccessoryMount, AccessoryAnchor> merged =
                    new EnumMap<>(AccessoryMount.class);
            merged.putAll(fallback.accessories());
            merged.putAll(accessories);
            // Drops both built-in and listed anchors for mounts the frame does not offer.
            merged.keySet().retainAll(frame.accessoryMounts);
            accessories = merged;
        }
        // fromFile is true. batteryUnder comes from the geometry, not from the battery y, so a
        // battery position read from the file does not change batteryBelow().
        return new DroneLayout(motors, ccw, propHeight, stack, battery,
                video, tilt, true, accessories,
                !frame.definition().geometry().batteryOnTop());
    }

    /**
     * Accessory anchors of an entry. Without an "accessories" object the built-in
     * anchors are used; an invalid anchor falls back to the built-in one of its mount.
     */
    static Map<AccessoryMount, AccessoryAnchor> accessories(
            JsonElement element, DroneLayout fallback, String where,
            List<String> problems) {
        Map<AccessoryMount, AccessoryAnchor> anchors =
                new EnumMap<>(AccessoryMount.class);
        // Without an "accessories" object every built-in anchor is copied.
        if (element == null) {
            anchors.putAll(fallback.accessories());
            return anchors;
        }
        if (!element.isJsonObject()) {
            problems.add(where + "\"accessories\" ist kein Objekt, eingebaute Halterungen benutzt");
            anchors.putAll(fallback.accessories());
            return anchors;
        }
        // Only listed mounts are added, so mounts missing from the object get no anchor here. An
        // unknown key is skipped, and an invalid anchor is replaced by the built-in one if the
        // fallback has one for that mount.
        for (Map.Entry<String, JsonElement> entry
                : element.getAsJsonObject().entrySet()) {
            String what = where + "accessories." + entry.getKey();
            AccessoryMount mount = AccessoryMount.byKey(entry.getKey()).orElse(null);
            if (mount == null) {
                problems.add(what + ": unbekannte Halterung wird ignoriert");
                continue;
            }
            AccessoryAnchor anchor = anchor(entry.getValue(), what, problems);
            if (anchor != null) {
                anchors.put(mount, anchor);
            } else {
                fallback.accessory(mount).ifPresent(builtIn ->
                        anchors.put(mount, builtIn));
            }
        }
        return anchors;
    }

    /** One mount anchor (position, tilt, length), {@code null} if invalid. */
    static AccessoryAnchor anchor(JsonElement element, String what,
            List<String> problems) {
        // The position is required, while tilt and length default to 0 when absent. A non-finite
        // tilt or length is reported by number and then also falls back to 0.
        if (element == null || !element.isJsonObject()) {
            problems.add(what + " ist kein Objekt");
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        Vector3f position = vector(obj.get("position"));
        if (position == null) {
            problems.add(what + ".position ist kein gültiger Punkt [x, y, z]");
            return null;
        }
        float tilt = number(obj.get("tilt"), 0.0F, what + ".tilt", problems);
        // The ranges are inclusive, and a value outside them rejects the whole anchor rather than
        // being clamped.
        if (tilt < -45.0 || tilt > 90.0) {
            problems.add(what + ".tilt außerhalb -45..90°");
            return null;
        }
        float length = number(obj.get("length"), 0.0F, what + ".length", problems);
        if (length < 0.0F || length > 200.0F) {
            problems.add(what + ".length außerhalb 0..200 mm");
            return null;
        }
        return new AccessoryAnchor(position.x, position.y, position.z, tilt, length);
    }

    /**
     * Adds no problem itself; each caller reports a null with its own context.
     */
    static Vector3f vector(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            return null;
        }
        float[] values = new float[3];
        for (int i = 0; i < 3; i++) {
            JsonElement e = array.get(i);
            // Numeric strings such as "5" are rejected, because only JSON numbers count.
            if (!(e instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
                return null;
            }
            float v = primitive.getAsFloat();
            // Each coordinate must be finite and at most 2000 mm from zero: [0, 2500, 0] gives
            // null.
            if (!Float.isFinite(v) || Math.abs(v) > MAX_ABS_MM) {
                return null;
            }
            values[i] = v;
        }
        return new Vector3f(values[0], values[1], values[2]);
    }

    private static Vector3fc optionalVector(JsonElement element, Vector3fc fallback,
            String what, List<String> problems) {
        // An absent element returns the fallback without a problem.
        if (element == null) {
            return fallback;
        }
        Vector3f v = vector(element);
        if (v == null) {
            problems.add(what + " ist kein gültiger Punkt [x, y, z]");
            return fallback;
        }
        return v;
    }

    /**
     * An absent element returns the fallback silently. A string, boolean or non-finite number is
     * reported and also returns the fallback.
     */
    private static float number(JsonElement element, float fallback,
            String what, List<String> problems) {
        if (element == null) {
            return fallback;
        }
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) {
            float v = primitive.getAsFloat();
            if (Float.isFinite(v)) {
                return v;
            }
        }
        problems.add(what + " ist keine endliche Zahl");
        return fallback;
    }

    /**
     * Needs exactly four strings. Case is ignored, "ccw" becomes true and "cw" false:
     * ["CW","ccw","Ccw","cw"] gives {false, true, true, false}. Any other value makes the whole
     * array null.
     */
    private static boolean[] spins(JsonElement element) {
        if (!element.isJsonArray() || element.getAsJsonArray().size() != SLOTS) {
            return null;
        }
        boolean[] result = new boolean[SLOTS];
        JsonArray array = element.getAsJsonArray();
        for (int slot = 0; slot < SLOTS; slot++) {
            JsonElement e = array.get(slot);
            if (!(e instanceof JsonPrimitive primitive) || !primitive.isString()) {
                return null;
            }
            String value = primitive.getAsString().toLowerCase(Locale.ROOT);
            if (value.equals("ccw")) {
                result[slot] = true;
            } else if (!value.equals("cw")) {
                return null;
            }
        }
        return result;
    }

    /**
     * Optional '{@code motor_seat}' part in the default namespace, keyed by
     * &rsquo;PartIndex&lsquo; key. Wrong entries end up on the list.
     */
    public static Map<String, Float> motorSeats(JsonElement root,
            List<String> problems) {
        // Re-keys the default-namespace result with PartIndex.keyOf into a HashMap, which loses
        // file order. If two ids give the same key, the later one wins.
        Map<String, Float> seats = new HashMap<>();
        for (Map.Entry<Identifier, Float> entry
                : motorSeats(root, "propwash", problems).entrySet()) {
            seats.put(PartIndex.keyOf(entry.getKey()), entry.getValue());
        }
        return seats;
    }

    /** Optional '{@code motor_seat}' part: motor id to seat height in mm (above 0, below 100). */
    public static Map<Identifier, Float> motorSeats(JsonElement root,
            String namespace, List<String> problems) {
        Map<Identifier, Float> seats = new LinkedHashMap<>();
        // A missing root or missing "motor_seat" gives an empty map without a problem; only a
        // non-object value is reported.
        if (root == null || !root.isJsonObject()) {
            return seats;
        }
        JsonElement element = root.getAsJsonObject().get("motor_seat");
        if (element == null) {
            return seats;
        }
        if (!element.isJsonObject()) {
            problems.add("\"motor_seat\" ist kein Objekt");
            return seats;
        }
        for (Map.Entry<String, JsonElement> entry
                : element.getAsJsonObject().entrySet()) {
            Identifier id = resolve(entry.getKey(), namespace);
            // "m" and "propwash:m" resolve to the same id in the default namespace, so the later
            // one overwrites the earlier.
            if (id == null
                    || !(entry.getValue() instanceof JsonPrimitive primitive)
                    || !primitive.isNumber()) {
                problems.add("motor_seat." + entry.getKey() + " ist keine Höhe in mm");
                continue;
            }
            float seat = primitive.getAsFloat();
            // Bounds are exclusive: 0 and 100 are rejected, while 12.5 is kept.
            if (!Float.isFinite(seat) || seat <= 0.0F || seat >= 100.0F) {
                problems.add("motor_seat." + entry.getKey() + " ist keine Höhe in mm");
                continue;
            }
            seats.put(id, seat);
        }
        return seats;
    }

}
