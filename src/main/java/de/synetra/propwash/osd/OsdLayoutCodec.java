/*
 * Converts an OsdConfig to and from a versioned JSON text made of a "preset" key, a "style" object
 * and an "elements" object keyed by element key. encode writes every style field and every
 * element. decode checks the text and rebuilds a config: it starts from a copy of base and applies
 * the named preset. Individual overrides are then cleared, and the style and element values from
 * the text are laid on top. The small reader helpers at the end turn a missing or wrongly typed
 * value into a fallback instead of letting Gson throw, so only the checks at the start of decode
 * reject input.
 */
package de.synetra.propwash.osd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.Map;

/**
 * JSON-Format des OSD-Layouts, Version 1.
 *
 * Aufbau: `{v, preset, style:{...}, elements:{key:{on,col,row,color?,scale?}}}` -
 * `v` ist Pflicht, alle anderen Felder optional (fehlt eines, gilt der Preset- bzw.
 * Standardwert). Unbekannte Element-Schlüssel werden ignoriert.
 */
public final class OsdLayoutCodec {

    /**
     * encode writes this as "v". decode rejects a text whose "v" is missing, not a number, or
     * below this value; higher values pass.
     */
    public static final int VERSION = 1;
    /** Abwehr gegen fehlerhafte/große Eingaben, nicht gegen übergroße gültige Layouts. */
    public static final int MAX_LENGTH = 8 * 1024;

    /** Ohne HTML-Escaping, damit Zeichen wie < > = unverändert im Text stehen. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private OsdLayoutCodec() {}

    /** Serialisiert die gesamte Konfiguration als JSON v1. */
    public static String encode(OsdConfig config) {
        // Every exported field is read from the object returned by config.copy(), not from the
        // argument directly.
        OsdConfig source = config.copy();
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        root.addProperty("preset", source.preset.key());

        // style
        JsonObject style = new JsonObject();
        style.addProperty("opacity", source.opacity);
        style.addProperty("line_opacity", source.lineOpacity);
        style.addProperty("scale", source.scale);
        style.addProperty("color", color(source.color));
        style.addProperty("warning_color", color(source.warningColor));
        // Enum names are written in lower case. decode matches them back ignoring case through
        // named, so "THIN" and "thin" both read in.
        style.addProperty("outline", source.outline.name().toLowerCase(Locale.ROOT));
        style.addProperty("background", source.background.name().toLowerCase(Locale.ROOT));
        style.addProperty("colored_alerts", source.coloredAlerts);
        style.addProperty("pitch_ladder", source.pitchLadder);
        style.addProperty("ladder_step_deg", source.ladderStepDeg);
        root.add("style", style);

        // elements
        JsonObject elements = new JsonObject();
        // Every element is written, enabled or not, so a re-imported text names each one
        // explicitly.
        for (OsdElement element : OsdElement.values()) {
            OsdConfig.Slot slot = source.slot(element);
            JsonObject entry = new JsonObject();
            entry.addProperty("on", slot.enabled);
            // Only movable elements carry col and row. On decode, an entry without them keeps the
            // position the preset gave.
            if (element.movable()) {
                entry.addProperty("col", slot.col);
                entry.addProperty("row", slot.row);
            }
            // The color and scale keys appear only when the slot has its own value. decode reads
            // an absent key as an empty color and a scale of 0.
            if (slot.hasColor()) {
                entry.addProperty("color", color(slot.color));
            }
            if (slot.hasScale()) {
                entry.addProperty("scale", slot.scale);
            }
            elements.add(element.key(), entry);
        }
        root.add("elements", elements);
        return GSON.toJson(root);
    }

    /**
     * Parst ein JSON-Layout über {@code base}.
     *
     * Das importierte Layout gilt als vollständig: Alles, was es nicht ausdrücklich nennt,
     * kommt aus seinem Preset bzw. springt auf Standard zurück, Einzel-Overrides werden
     * verworfen.
     *
     * @throws IllegalArgumentException wenn der Text kein gültiges Layout ist
     */
    public static OsdConfig decode(String json, OsdConfig base) {
        // Null, empty and whitespace-only input fail before any parsing.
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("OSD-Layout ist leer");
        }
        // Length is counted in chars: 8 * 1024 = 8192, so a text of 8193 chars fails without being
        // parsed.
        if (json.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("OSD-Layout zu groß: " + json.length() + " Zeichen");
        }
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as "[1]" or "42", is rejected here. This
            // IllegalArgumentException is not a JsonParseException, so it passes the catch below
            // unchanged.
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("OSD-Layout ist kein JSON-Objekt");
            }
            root = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("OSD-Layout ist kein gültiges JSON: " + e.getMessage(), e);
        }
        // A missing or non-numeric "v" yields -1 and fails the check. "v": 1.4 rounds to 1 and
        // passes.
        int version = integer(root, "v", -1);
        if (version < VERSION) {
            throw new IllegalArgumentException("OSD-Layout ohne gültige Version (\"v\")");
        }

        // Style fallbacks come from a fresh OsdConfig, not from base. A style key absent from the
        // text therefore resets that value instead of keeping the caller's.
        OsdConfig defaults = new OsdConfig();
        OsdConfig out = base.copy();
        // Platzierungen kommen aus dem Preset - das Layout gilt als vollständig, also wird
        // von dort aufgesetzt und Einzel-Overrides werden gelöscht.
        out.applyPreset(preset(text(root, "preset", null)));
        for (OsdElement element : OsdElement.values()) {
            out.slot(element).clearOverrides();
        }

        // A missing or non-object "style" becomes an empty object, so every style field takes its
        // default.
        JsonObject style = object(root, "style");
        out.opacity = integer(style, "opacity", defaults.opacity);
        out.lineOpacity = integer(style, "line_opacity", defaults.lineOpacity);
        out.scale = decimal(style, "scale", defaults.scale);
        out.color = text(style, "color", defaults.color);
        out.warningColor = text(style, "warning_color", defaults.warningColor);
        out.outline = named(OsdConfig.Outline.class, text(style, "outline", null), defaults.outline);
        out.background = named(OsdConfig.Background.class, text(style, "background", null), defaults.background);
        out.coloredAlerts = bool(style, "colored_alerts", defaults.coloredAlerts);
        out.pitchLadder = bool(style, "pitch_ladder", defaults.pitchLadder);
        out.ladderStepDeg = decimal(style, "ladder_step_deg", defaults.ladderStepDeg);

        // Vom Layout genannte Elemente überschreiben das Preset.
        JsonObject elements = object(root, "elements");
        for (Map.Entry<String, JsonElement> entry : elements.entrySet()) {
            OsdElement element = OsdElement.byKey(entry.getKey());
            if (element == null) {
                continue; // Unbekannte Schlüssel ignorieren.
            }
            // An entry whose value is not an object, such as "key": true, is skipped and leaves
            // that element's preset slot as it is.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject slotJson = entry.getValue().getAsJsonObject();
            OsdConfig.Slot slot = out.slot(element);
            // The fallbacks here are the slot's current values, i.e. the preset's after
            // applyPreset. A partial entry therefore changes only the keys it names.
            slot.enabled = bool(slotJson, "on", slot.enabled);
            slot.col = integer(slotJson, "col", slot.col);
            slot.row = integer(slotJson, "row", slot.row);
            // Color and scale do not fall back to the slot. When absent they become "" and 0, in
            // line with the overrides cleared above.
            slot.color = text(slotJson, "color", "");
            slot.scale = decimal(slotJson, "scale", 0f);
        }
        // Runs last, once every value from the text is in place, on the same object that is
        // returned.
        OsdConfig.sanitize(out);
        return out;
    }

    /** Normalisiert eine Farbe für den Export, in Kleinschreibung. */
    private static String color(String storedColor) {
        // The stored value is passed to normalize as both input and fallback. Whatever comes back
        // is lower-cased before export.
        return OsdColors.normalize(storedColor, storedColor).toLowerCase(Locale.ROOT);
    }

    // -------------------------------------------------------------------------- Hilfsfunktionen

    private static OsdPreset preset(String key) {
        // Key comparison lower-cases the input first, so "Race" matches the preset whose key is
        // "race".
        if (key != null) {
            for (OsdPreset candidate : OsdPreset.values()) {
                if (candidate.key().equals(key.toLowerCase(Locale.ROOT))) {
                    return candidate;
                }
            }
        }
        return OsdConfig.DEFAULT_PRESET;
    }

    /**
     * Matches constant names ignoring case. A null or unmatched key returns the given fallback.
     */
    private static <E extends Enum<E>> E named(Class<E> type, String key, E fallback) {
        if (key != null) {
            for (E candidate : type.getEnumConstants()) {
                if (candidate.name().equalsIgnoreCase(key)) {
                    return candidate;
                }
            }
        }
        return fallback;
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        // Never returns null, so callers can read keys from the result without a check.
        return (value != null && value.isJsonObject()) ? value.getAsJsonObject() : new JsonObject();
    }

    /** null, wenn fehlend oder kein Primitiv - Gson wirft sonst bei getAsString/Number. */
    private static JsonPrimitive primitive(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return (value != null && value.isJsonPrimitive()) ? value.getAsJsonPrimitive() : null;
    }

    private static int integer(JsonObject parent, String key, int fallback) {
        JsonPrimitive value = primitive(parent, key);
        if (value == null || !value.isNumber()) {
            return fallback;
        }
        // Rounding follows Math.round: 3.6 gives 4 and -2.5 gives -2. 1e12 is first clamped to
        // 2147483647. NaN and infinities return the fallback.
        double number = value.getAsDouble();
        // Nicht endliche Werte -> Fallback, Übergröße -> Int-Grenze.
        return Double.isFinite(number)
                ? (int) Math.round(Math.clamp(number, Integer.MIN_VALUE, Integer.MAX_VALUE))
                : fallback;
    }

    private static float decimal(JsonObject parent, String key, float fallback) {
        JsonPrimitive value = primitive(parent, key);
        if (value == null || !value.isNumber()) {
            return fallback;
        }
        // getAsFloat can overflow: 1e40 becomes Infinity and so yields the fallback.
        float number = value.getAsFloat();
        return Float.isFinite(number) ? number : fallback;
    }

    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        JsonPrimitive value = primitive(parent, key);
        // Only JSON true or false count; the string "true" or the number 1 give the fallback.
        return (value != null && value.isBoolean()) ? value.getAsBoolean() : fallback;
    }

    private static String text(JsonObject parent, String key, String fallback) {
        JsonPrimitive value = primitive(parent, key);
        // Only JSON strings count; a number such as 5 yields the fallback.
        return (value != null && value.isString()) ? value.getAsString() : fallback;
    }
}
