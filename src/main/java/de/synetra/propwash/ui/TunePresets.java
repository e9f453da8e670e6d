package de.synetra.propwash.ui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Tuning presets of one configurator section (rates or PID): what a preset
 * holds, how it is captured from and applied to a tune, and its share code.
 *
 * <p>A preset keeps only the section's catalog keys that differ from the
 * defaults; every other key of the section means "at its default". Applied to
 * another drone, those keys therefore follow that drone's build defaults.
 *
 * <p>The share code is plain text (a {@code name=value} line per entry, the
 * section and the preset name first) in raw deflate, base64url-encoded with the
 * prefix {@value #PREFIX}, like the creative share codes.
 */
public final class TunePresets {

    public static final String PREFIX = "PWT1-";
    public static final int MAX_CODE_LENGTH = 4096;
    /** Longest preset name in code points, the length the name field allows. */
    public static final int MAX_NAME_LENGTH = 24;
    private static final int MAX_TEXT_BYTES = 16384;
    private static final String SECTION = "section";
    private static final String NAME = "name";

    private TunePresets() {}

    /** The configurator sections that keep presets. */
    public enum Section {
        RATES("rates"),
        PID("pid");

        private final String id;

        Section(String id) {
            this.id = id;
        }

        /**
         * The lowercase id, used in translation keys and share codes. It is also the key prefix of
         * the section's parameters, e.g. "rates" for {@code rates.roll.rcRate}.
         */
        public String id() {
            return id;
        }
    }

    /** A named preset: the section values it sets, keyed like the tune. */
    public record Preset(String name, Map<String, Float> values) {}

    /** A decoded share code. */
    public record Decoded(Section section, String name, Map<String, Float> values) {}

    /** Whether a tune key is one of the section's catalog parameters. */
    static boolean inSection(Section section, String key) {
        return key.startsWith(section.id() + ".") && TuneKeys.param(key) != null;
    }

    // ── tune ─────────────────────────────────────────────────────────────────

    /**
     * True when every catalog key of the section has the preset's value in
     * {@code tune}; keys the preset leaves out must be at their default.
     */
    public static boolean matches(Section section, Map<String, Float> tune, Map<String, Float> defaults,
            Map<String, Float> values) {
        for (Map.Entry<String, TuneParam> e : TuneKeys.params().entrySet()) {
            String key = e.getKey();
            if (!inSection(section, key)) continue;
            Float preset = values.get(key);
            double expected = preset != null ? preset : TuneEdits.defaultValue(defaults, key);
            if (!e.getValue().sameValue(TuneEdits.value(tune, defaults, key), expected)) return false;
        }
        return true;
    }

    /**
     * A copy of {@code tune} with the preset applied: the section is reset to
     * its defaults, then each preset value is set. Values outside the section
     * are ignored.
     */
    public static Map<String, Float> apply(Section section, Map<String, Float> tune, Map<String, Float> defaults,
            Map<String, Float> values) {
        // Resetting the PID section also drops the manual layer, so a preset without PID terms
        // leaves the terms derived.
        Map<String, Float> out = TuneEdits.resetWhere(tune, key -> inSection(section, key));
        // Sorted order sets each axis' center rate before its max rate, so the max ends at the
        // preset's value even when the rate pair check moved it while the center was set.
        for (Map.Entry<String, Float> e : new TreeMap<>(values).entrySet()) {
            if (!inSection(section, e.getKey())) continue;
            out = TuneEdits.set(out, defaults, e.getKey(), e.getValue());
        }
        return out;
    }

    /** The section's values of {@code working} that differ from the defaults. */
    public static Map<String, Float> capture(Section section, Map<String, Float> working, Map<String, Float> defaults) {
        TreeMap<String, Float> out = new TreeMap<>();
        for (Map.Entry<String, Float> e : working.entrySet()) {
            String key = e.getKey();
            if (inSection(section, key) && TuneEdits.isModified(working, defaults, key)) {
                out.put(key, e.getValue());
            }
        }
        return out;
    }

    /**
     * A preset name as stored: trimmed, without control characters, at most
     * {@value #MAX_NAME_LENGTH} code points. Empty when nothing is left.
     */
    public static String cleanName(String name) {
        StringBuilder out = new StringBuilder();
        // Control characters would break the line format of the share code, so they are dropped
        // before the length cut.
        name.strip().codePoints()
                .filter(c -> !Character.isISOControl(c))
                .limit(MAX_NAME_LENGTH)
                .forEach(out::appendCodePoint);
        return out.toString().strip();
    }

    // ── share code ───────────────────────────────────────────────────────────

    /** Encodes a preset of the section into a share code. */
    public static String encode(Section section, String name, Map<String, Float> values) {
        StringBuilder text = new StringBuilder();
        text.append(SECTION).append('=').append(section.id()).append('\n');
        text.append(NAME).append('=').append(cleanName(name)).append('\n');
        // Sorted, so the same preset always yields the same code.
        for (Map.Entry<String, Float> e : new TreeMap<>(values).entrySet()) {
            text.append(e.getKey()).append('=').append(number(e.getValue())).append('\n');
        }
        byte[] raw = text.toString().getBytes(StandardCharsets.UTF_8);
        // nowrap=true writes raw deflate without zlib header and checksum; it must match
        // Inflater(true) in inflate.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(raw);
        deflater.finish();
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /**
     * Decodes a share code. Invalid, overlong, cut-off or damaged codes, and
     * codes with a value outside their section, give {@link Optional#empty()}.
     */
    public static Optional<Decoded> decode(String code) {
        if (code == null) {
            return Optional.empty();
        }
        String trimmed = code.strip();
        // Length is checked before any decoding to bound the work; the prefix matches
        // case-insensitively.
        if (trimmed.length() > MAX_CODE_LENGTH || !trimmed.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return Optional.empty();
        }
        byte[] packed;
        try {
            // Whitespace inside the payload is removed, so codes broken across lines still decode.
            packed = Base64.getUrlDecoder().decode(trimmed.substring(PREFIX.length()).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        return inflate(packed).flatMap(TunePresets::parse);
    }

    private static Optional<String> inflate(byte[] packed) {
        Inflater inflater = new Inflater(true);
        inflater.setInput(packed);
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // A stream that ends before its final block is a cut-off code and is refused.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return Optional.empty();
                }
                out.write(buffer, 0, n);
                if (out.size() > MAX_TEXT_BYTES) {
                    return Optional.empty();
                }
            }
        } catch (DataFormatException e) {
            return Optional.empty();
        } finally {
            inflater.end();
        }
        return Optional.of(out.toString(StandardCharsets.UTF_8));
    }

    private static Optional<Decoded> parse(String text) {
        Section section = null;
        String name = "";
        TreeMap<String, Float> values = new TreeMap<>();
        for (String line : text.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            int eq = line.indexOf('=');
            // A line without '=' or with an empty key rejects the whole code.
            if (eq <= 0) {
                return Optional.empty();
            }
            String key = line.substring(0, eq).strip();
            String value = line.substring(eq + 1).strip();
            if (key.equals(SECTION)) {
                section = null;
                for (Section s : Section.values()) {
                    if (s.id().equals(value)) section = s;
                }
                if (section == null) {
                    return Optional.empty();
                }
            } else if (key.equals(NAME)) {
                name = cleanName(value);
            } else {
                try {
                    float number = Float.parseFloat(value);
                    if (!Float.isFinite(number)) {
                        return Optional.empty();
                    }
                    values.put(key, number);
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
            }
        }
        if (section == null) {
            return Optional.empty();
        }
        // Checked once the section is known, wherever its line stood.
        for (String key : values.keySet()) {
            if (!inSection(section, key)) {
                return Optional.empty();
            }
        }
        return Optional.of(new Decoded(section, name, values));
    }

    /** Compact number form: whole values without a decimal point. */
    private static String number(float value) {
        // 3.0 gives "3", 0.7 stays "0.7"; Float.toString reads back to the same float.
        if (value == Math.rint(value) && Math.abs(value) < 1e7) {
            return Long.toString((long) value);
        }
        return Float.toString(value);
    }
}
