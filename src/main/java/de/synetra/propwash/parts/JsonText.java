package de.synetra.propwash.parts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

/**
 * Serializes the parts JSON in a readable pretty form: objects open one property per
 * line; small arrays and objects (at most two levels deep and fitting the line width)
 * stay on a single line (e.g. {@code "pos": [0.0, 0.0, 0.0]},
 * {@code "size": {"width": 13.0, "height": 2.0}}).
 *
 * <p>Numbers are normalized on the way out: integral values whose in-memory form is a
 * double get no scientific notation and a {@code .0} suffix ({@code 100.0}, not
 * {@code 1.0E2}), and {@code 0.1 + 0.2} prints as {@code 0.30000000000000004}.
 * Integers are written as plain integers.
 */
public final class JsonText {
    private static final int INLINE_WIDTH = 100;

    private JsonText() {}

    /** Pretty JSON with indented structure and a trailing newline. */
    public static String pretty(JsonElement element) {
        var out = new StringBuilder();
        write(element, out, 0, true);
        out.append('\n');
        return out.toString();
    }

    /** Compact single-line JSON. */
    public static String compact(JsonElement element) {
        var out = new StringBuilder();
        inline(element, out);
        return out.toString();
    }

    /**
     * Formats a double as Propwash JSON numbers do: shortest round-trip, integral values
     * below 1e15 with a {@code .0} suffix, everything else in plain notation.
     */
    public static String number(double value) {
        // Integral values below 1e15 take "%.1f", so 100.0 prints as "100.0" and not "1.0E2".
        // Locale.ROOT keeps the decimal point a '.' under every default locale.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        // Double.toString gives the shortest round-trip digits, and BigDecimal rewrites any
        // exponent in plain form: 1.0E-5 becomes "0.00001" and 1e20 becomes
        // "100000000000000000000", with no ".0". NaN and infinities reach this line, and
        // BigDecimal throws NumberFormatException for them.
        return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
    }

    private static void write(JsonElement element, StringBuilder out, int depth, boolean root) {
        // The root is never inlined, so the top level always opens one entry per line. Scalars
        // skip this check.
        if (!root && (element.isJsonObject() || element.isJsonArray())) {
            String single = compact(element);
            // The width counts the indentation at two spaces per level but not the key before the
            // value. Nesting 2 allows e.g. [[1, 2], [3]] but not three levels.
            if (single.length() + depth * 2 <= INLINE_WIDTH && nesting(element) <= 2) {
                out.append(single);
                return;
            }
        }
        if (element instanceof JsonObject object) {
            if (object.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append("{\n");
            int i = 0;
            for (var entry : object.entrySet()) {
                indent(out, depth + 1);
                // The key goes through JsonPrimitive so it is quoted and escaped exactly like a
                // string value.
                out.append(new JsonPrimitive(entry.getKey())).append(": ");
                write(entry.getValue(), out, depth + 1, false);
                // Every entry but the last gets a trailing comma.
                out.append(++i < object.size() ? ",\n" : "\n");
            }
            indent(out, depth);
            out.append('}');
        } else if (element instanceof JsonArray array) {
            if (array.isEmpty()) {
                out.append("[]");
                return;
            }
            out.append("[\n");
            for (int i = 0; i < array.size(); i++) {
                indent(out, depth + 1);
                write(array.get(i), out, depth + 1, false);
                out.append(i + 1 < array.size() ? ",\n" : "\n");
            }
            indent(out, depth);
            out.append(']');
        } else {
            primitive(element, out);
        }
    }

    private static void inline(JsonElement element, StringBuilder out) {
        if (element instanceof JsonObject object) {
            out.append('{');
            int i = 0;
            for (var entry : object.entrySet()) {
                if (i++ > 0) out.append(", ");
                out.append(new JsonPrimitive(entry.getKey())).append(": ");
                inline(entry.getValue(), out);
            }
            out.append('}');
        } else if (element instanceof JsonArray array) {
            out.append('[');
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) out.append(", ");
                inline(array.get(i), out);
            }
            out.append(']');
        } else {
            primitive(element, out);
        }
    }

    private static void primitive(JsonElement element, StringBuilder out) {
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) {
            Number value = primitive.getAsNumber();
            // A Float is widened first, so 0.1f prints as 0.10000000149011612.
            if (value instanceof Double || value instanceof Float) out.append(number(value.doubleValue()));
            else out.append(value); // integers are written round-trip-safe by their own toString
        } else {
            // Strings, booleans and JsonNull use Gson's toString, which already quotes and escapes
            // strings.
            out.append(element);
        }
    }

    /**
     * Scalars count 0 and each object or array level adds 1. An empty {} or [] counts 1.
     */
    private static int nesting(JsonElement element) {
        int deepest = 0;
        if (element instanceof JsonObject object) {
            for (var entry : object.entrySet()) deepest = Math.max(deepest, nesting(entry.getValue()));
            return deepest + 1;
        }
        if (element instanceof JsonArray array) {
            for (var child : array) deepest = Math.max(deepest, nesting(child));
            return deepest + 1;
        }
        return 0;
    }

    private static void indent(StringBuilder out, int depth) {
        out.append("  ".repeat(depth));
    }
}
