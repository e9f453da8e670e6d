/*
 * Reads the fields of one JSON object while recording problems against a dotted field path. Every
 * accessor goes through take, which marks the key as read. Type errors are reported under at(key),
 * and each accessor then returns an empty value or a sentinel such as NaN, 0, "" or null, so
 * decoding can go on and report every problem in one pass. Nested objects get a child instance
 * with a longer path that shares the same problem collector. Calling finish after all reads turns
 * keys that were never read into warnings.
 */
package de.synetra.propwash.parts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Feldweiser Zugriff auf ein JSON-Objekt mit Fehleraufzeichnung. Jeder Fehler wird mit dem Pfad
 * des Feldes gemeldet; ungelesene Felder meldet {@link #finish()} als Warnung.
 */
final class JsonFields {
    private final JsonObject json;
    private final String path;
    private final PartDataProblems problems;
    /**
     * Keys read through take, including absent ones; has() does not add to it.
     */
    private final Set<String> used = new HashSet<>();

    JsonFields(JsonObject json, String path, PartDataProblems problems) {
        this.json = json;
        this.path = path;
        this.problems = problems;
    }

    PartDataProblems problems() {
        return problems;
    }

    String at(String key) {
        // An empty path gives the bare key; the path "motor" with the key "kv" gives "motor.kv".
        return path.isEmpty() ? key : path + "." + key;
    }

    /**
     * An explicit JSON null counts as absent.
     */
    boolean has(String key) {
        var element = json.get(key);
        return element != null && !element.isJsonNull();
    }

    void error(String key, String message) {
        problems.error(at(key), message);
    }

    /**
     * The key is marked as used even when it is absent or null, so finish never warns about an
     * explicit null.
     */
    private @Nullable JsonElement take(String key) {
        used.add(key);
        var element = json.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    private void missing(String key) {
        error(key, "Pflichtfeld fehlt");
    }

    // --- Zahlen ---

    OptionalDouble optDouble(String key) {
        // An absent field is not an error. A non-number, or a NaN or infinite value, is reported
        // and gives an empty result.
        var element = take(key);
        if (element == null) {
            return OptionalDouble.empty();
        }
        var value = number(element);
        if (value.isEmpty()) {
            error(key, "Zahl erwartet, gefunden: " + element);
        }
        return value;
    }

    double requireDouble(String key) {
        // When the field is absent, it is still marked as read so finish stays quiet; then
        // "missing" is reported and NaN returned. A present field of the wrong type gets its error
        // from optDouble, so either way exactly one error is recorded.
        if (!has(key)) {
            take(key);
            missing(key);
            return Double.NaN;
        }
        return optDouble(key).orElse(Double.NaN);
    }

    double doubleOr(String key, double fallback) {
        return optDouble(key).orElse(fallback);
    }

    OptionalInt optInt(String key) {
        var element = take(key);
        if (element == null) {
            return OptionalInt.empty();
        }
        var value = integer(element);
        if (value.isEmpty()) {
            error(key, "ganze Zahl erwartet, gefunden: " + element);
        }
        return value;
    }

    /**
     * Same scheme as requireDouble, with 0 as the value after an error.
     */
    int requireInt(String key) {
        if (!has(key)) {
            take(key);
            missing(key);
            return 0;
        }
        return optInt(key).orElse(0);
    }

    int intOr(String key, int fallback) {
        return optInt(key).orElse(fallback);
    }

    // --- Wahrheitswerte, Texte, Ids ---

    boolean boolOr(String key, boolean fallback) {
        // Only real JSON booleans count; the string "true" or the number 1 is reported and gives
        // the fallback.
        var element = take(key);
        if (element == null) {
            return fallback;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        error(key, "true oder false erwartet, gefunden: " + element);
        return fallback;
    }

    /**
     * An absent field gives an empty result, but a present non-boolean is reported and gives
     * Optional.of(false).
     */
    Optional<Boolean> optBool(String key) {
        if (!has(key)) {
            take(key);
            return Optional.empty();
        }
        return Optional.of(boolOr(key, false));
    }

    Optional<String> optString(String key) {
        var element = take(key);
        if (element == null) {
            return Optional.empty();
        }
        // Values are not coerced: the number 5 is not accepted as text.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return Optional.of(element.getAsString());
        }
        error(key, "Text erwartet, gefunden: " + element);
        return Optional.empty();
    }

    String requireString(String key) {
        if (!has(key)) {
            take(key);
            missing(key);
            return "";
        }
        return optString(key).orElse("");
    }

    /**
     * A value of the wrong type is reported once, by optString; only text that parseId rejects
     * gets the "invalid id" message.
     */
    Optional<Identifier> optId(String key) {
        return optString(key).flatMap(text -> {
            var id = parseId(text);
            if (id == null) {
                error(key, "ungültige Id \"" + text + "\"");
                return Optional.empty();
            }
            return Optional.of(id);
        });
    }

    @Nullable Identifier requireId(String key) {
        if (!has(key)) {
            take(key);
            missing(key);
            return null;
        }
        return optId(key).orElse(null);
    }

    /** Eine einzelne Id als Text ergibt eine Liste mit einem Eintrag. */
    List<Identifier> requireIdList(String key) {
        // A single text gives a one-element list. An empty array is reported, and the loop then
        // does nothing. Bad elements are skipped while valid ones are kept; for example, ["gold",
        // 3] yields propwash:gold and an error at key[1].
        var element = take(key);
        if (element == null) {
            missing(key);
            return List.of();
        }
        var out = new ArrayList<Identifier>();
        var items = element.isJsonArray()
                ? asList(element.getAsJsonArray())
                : List.of(element);
        if (items.isEmpty()) {
            error(key, "mindestens eine Id erwartet");
        }
        for (int i = 0; i < items.size(); i++) {
            var item = items.get(i);
            String where = element.isJsonArray() ? key + "[" + i + "]" : key;
            if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                var id = parseId(item.getAsString());
                if (id == null) {
                    error(where, "ungültige Id \"" + item.getAsString() + "\"");
                } else {
                    out.add(id);
                }
            } else {
                error(where, "Id als Text erwartet, gefunden: " + item);
            }
        }
        return out;
    }

    // --- geschlossene Mengen ---

    /** Text oder Liste aus Texten; jeder Wert muss zur geschlossenen Menge gehören. */
    <E> List<E> enumList(String key, Function<String, Optional<E>> byKey, List<String> allowed) {
        // Unlike requireIdList, an absent field is not an error and yields an empty list. Errors
        // are reported at the key without an element index.
        var element = take(key);
        if (element == null) {
            return List.of();
        }
        var out = new ArrayList<E>();
        var items = element.isJsonArray()
                ? asList(element.getAsJsonArray())
                : List.of(element);
        for (var item : items) {
            var value = item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()
                    ? byKey.apply(item.getAsString())
                    : Optional.<E>empty();
            if (value.isEmpty()) {
                error(key, "unbekannter Wert " + item + ", erlaubt: " + String.join(", ", allowed));
                continue;
            }
            out.add(value.get());
        }
        return out;
    }

    <E> Optional<E> optEnum(String key, Function<String, Optional<E>> byKey, List<String> allowed) {
        // byKey alone decides what is valid; allowed is used only to build the message.
        return optString(key).flatMap(text -> {
            var value = byKey.apply(text);
            if (value.isEmpty()) {
                error(key, "unbekannter Wert \"" + text + "\", erlaubt: " + String.join(", ", allowed));
            }
            return value;
        });
    }

    <E> E requireEnum(String key, Function<String, Optional<E>> byKey, List<String> allowed) {
        if (!has(key)) {
            take(key);
            missing(key);
            return null;
        }
        return optEnum(key, byKey, allowed).orElse(null);
    }

    // --- verschachtelte Objekte, Vektoren, Paare ---

    Optional<JsonFields> optObject(String key) {
        // The child shares the problem collector but tracks its own used keys, so finish must be
        // called on the child for its keys.
        var element = take(key);
        if (element == null) {
            return Optional.empty();
        }
        if (!element.isJsonObject()) {
            error(key, "Objekt erwartet, gefunden: " + element);
            return Optional.empty();
        }
        return Optional.of(new JsonFields(element.getAsJsonObject(), at(key), problems));
    }

    @Nullable JsonFields requireObject(String key) {
        if (!has(key)) {
            take(key);
            missing(key);
            return null;
        }
        return optObject(key).orElse(null);
    }

    /**
     * Marks the key as read but checks no type; the caller interprets the element.
     */
    Optional<JsonElement> raw(String key) {
        return Optional.ofNullable(take(key));
    }

    /**
     * Requires an array of exactly size finite numbers; any mismatch gives one error for the whole
     * field.
     */
    Optional<double[]> optVector(String key, int size) {
        var element = take(key);
        if (element == null) {
            return Optional.empty();
        }
        var values = numbers(element, size);
        if (values == null) {
            error(key, size + " Zahlen erwartet, gefunden: " + element);
            return Optional.empty();
        }
        return Optional.of(values);
    }

    double @Nullable [] requireVector(String key, int size) {
        if (!has(key)) {
            take(key);
            missing(key);
            return null;
        }
        return optVector(key, size).orElse(null);
    }

    /** Zahl → [n, n], Paar → [min, max]; beides als ganze Zahlen. */
    Optional<int[]> optRange(String key) {
        // The number 3 gives [3, 3], the pair [2, 5] gives [2, 5], and [2.5, 5] is an error. The
        // order of min and max is not checked here.
        var element = take(key);
        if (element == null) {
            return Optional.empty();
        }
        var single = integer(element);
        if (single.isPresent()) {
            return Optional.of(new int[] {single.getAsInt(), single.getAsInt()});
        }
        var values = numbers(element, 2);
        if (values == null || values[0] != Math.rint(values[0]) || values[1] != Math.rint(values[1])) {
            error(key, "[min, max] als ganze Zahlen erwartet, gefunden: " + element);
            return Optional.empty();
        }
        return Optional.of(new int[] {(int) values[0], (int) values[1]});
    }

    Optional<int[]> optIntList(String key) {
        var element = take(key);
        if (element == null) {
            return Optional.empty();
        }
        // An empty array is accepted and gives an empty int[]. The first non-integer element
        // rejects the whole list with a single error.
        if (!element.isJsonArray()) {
            error(key, "Liste ganzer Zahlen erwartet, gefunden: " + element);
            return Optional.empty();
        }
        var array = element.getAsJsonArray();
        var out = new int[array.size()];
        for (int i = 0; i < out.length; i++) {
            var value = integer(array.get(i));
            if (value.isEmpty()) {
                error(key, "Liste ganzer Zahlen erwartet, gefunden: " + element);
                return Optional.empty();
            }
            out[i] = value.getAsInt();
        }
        return Optional.of(out);
    }

    int @Nullable [] requireRange(String key) {
        if (!has(key)) {
            take(key);
            missing(key);
            return null;
        }
        return optRange(key).orElse(null);
    }

    // --- Auffang, Zulassung ---

    /** Alle Schlüssel des Objekts. */
    Set<String> keys() {
        // Reading the key set does not mark keys as used.
        return json.keySet();
    }

    /** Warnt vor Feldern, die niemand gelesen hat. */
    void finish() {
        // Sorted so that the warnings come in a stable order. Unknown fields are only warnings, so
        // they never make loading fail.
        var unknown = new ArrayList<String>();
        for (String key : json.keySet()) {
            if (!used.contains(key)) {
                unknown.add(key);
            }
        }
        unknown.sort(String::compareTo);
        for (String key : unknown) {
            problems.warning(at(key), "unbekanntes Feld wird ignoriert");
        }
    }

    // --- Bausteine ---

    /** Id ohne Namensraum gehört zu {@code propwash}; Großbuchstaben machen die Id ungültig. */
    static @Nullable Identifier parseId(@Nullable String text) {
        // Null or empty text gives null. With a colon the text is parsed as a full identifier;
        // without one, "fan" becomes propwash:fan.
        if (text == null || text.isEmpty()) {
            return null;
        }
        var lower = text.toLowerCase(Locale.ROOT);
        if (!lower.equals(text)) {
            return null; // etwa "Gold" müßte "gold" sein
        }
        return text.indexOf(':') >= 0 ? Identifier.tryParse(text) : Identifier.tryBuild("propwash", text);
    }

    /**
     * JSON strings are not counted as numbers, and NaN or infinite values are treated as missing.
     */
    static OptionalDouble number(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            double value = element.getAsDouble();
            return Double.isFinite(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
        }
        return OptionalDouble.empty();
    }

    /**
     * For example, 3.0 gives 3, while 3.5 and 3e10 (outside the int range) give empty.
     */
    static OptionalInt integer(JsonElement element) {
        var value = number(element);
        if (value.isEmpty()) {
            return OptionalInt.empty();
        }
        double d = value.getAsDouble();
        if (d != Math.rint(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) d);
    }

    /**
     * Returns null for a non-array, a wrong length or any element that is not a finite number;
     * callers turn that into their own error message.
     */
    static double @Nullable [] numbers(JsonElement element, int size) {
        if (!element.isJsonArray() || element.getAsJsonArray().size() != size) {
            return null;
        }
        var out = new double[size];
        var array = element.getAsJsonArray();
        for (int i = 0; i < size; i++) {
            var value = number(array.get(i));
            if (value.isEmpty()) {
                return null;
            }
            out[i] = value.getAsDouble();
        }
        return out;
    }

    /**
     * Copies the array so that a single element and an array can be handled the same way as a
     * List.
     */
    private static List<JsonElement> asList(JsonArray array) {
        var out = new ArrayList<JsonElement>(array.size());
        for (var element : array) {
            out.add(element);
        }
        return out;
    }

    /** Schlüssel einer Aufzählung, für die Fehlermeldungen. */
    static <E> List<String> keysOf(E[] values, Function<E, String> key) {
        // Builds the list of allowed keys that the enum accessors print in their error messages.
        return Arrays.stream(values).map(key).toList();
    }
}
