/*
 * Turns a CreativeSpec into a short text code and back. encode writes one name=value line per base
 * entry (prefixed "base.") and per override, then deflates the UTF-8 text without a zlib header
 * and base64url-encodes it behind PREFIX. decode reverses that chain through inflate and parse,
 * and signals rejection with an empty Optional at each step. The caps on code length and on
 * inflated size bound the work done on pasted input. The parsed maps then pass through the
 * CreativeSpec constructor, which applies its own filtering.
 */
package de.synetra.propwash.creative;

import de.synetra.propwash.api.part.PartKind;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Teilbarer Code fuer einen {@link CreativeSpec}. Der Code ist Klartext
 * (eine {@code name=wert}-Zeile je Eintrag) in raw-deflate, base64url-kodiert mit dem
 * Prefix {@value #PREFIX}.
 */
public final class CreativeShareCode {

    /**
     * decode matches this prefix case-insensitively, so a lowercase "pwd1-" code is accepted too.
     */
    public static final String PREFIX = "PWD1-";
    /**
     * Limit in characters on the stripped code, prefix included; longer input is rejected before
     * any Base64 or inflate work.
     */
    public static final int MAX_CODE_LENGTH = 4096;
    /**
     * Limit on inflated text bytes, which bounds memory however well the payload compresses.
     */
    private static final int MAX_TEXT_BYTES = 16384;
    private static final String BASE = "base.";

    private CreativeShareCode() {
    }

    /** Kodiert eine Spezifikation in einen teilbaren Code. */
    public static String encode(CreativeSpec spec) {
        StringBuilder text = new StringBuilder();
        // Entries come out in the maps' own order (part-kind order for base, sorted keys for
        // values), so equal specs give the same text and hence the same code.
        for (Map.Entry<PartKind, String> entry : spec.base().entrySet()) {
            text.append(BASE).append(entry.getKey().key()).append('=').append(entry.getValue()).append('\n');
        }
        for (Map.Entry<String, Double> entry : spec.values().entrySet()) {
            text.append(entry.getKey()).append('=').append(number(entry.getValue())).append('\n');
        }
        byte[] raw = text.toString().getBytes(StandardCharsets.UTF_8);
        // The true flag selects raw deflate with no zlib header or checksum; inflate must use the
        // matching nowrap flag to read it.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(raw);
        deflater.finish();
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        // end() frees the compressor's native memory immediately instead of leaving it to garbage
        // collection.
        deflater.end();
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the code.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /**
     * Dekodiert einen Code. Ungueltige, ueberlange oder verfaelschte Codes liefern
     * {@link Optional#empty()}.
     */
    public static Optional<CreativeSpec> decode(String code) {
        if (code == null) {
            return Optional.empty();
        }
        String trimmed = code.strip();
        if (trimmed.length() > MAX_CODE_LENGTH || !trimmed.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return Optional.empty();
        }
        byte[] packed;
        try {
            // Whitespace inside the payload is removed first, so a code wrapped across lines still
            // decodes; characters outside the URL-safe alphabet make the decoder throw
            // IllegalArgumentException.
            packed = Base64.getUrlDecoder().decode(trimmed.substring(PREFIX.length()).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        Optional<String> text = inflate(packed);
        return text.flatMap(CreativeShareCode::parse);
    }

    private static Optional<String> inflate(byte[] packed) {
        Inflater inflater = new Inflater(true);
        inflater.setInput(packed);
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Without this exit the loop would spin forever on a truncated stream or one
                // asking for a preset dictionary; such a code is rejected.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return Optional.empty();
                }
                out.write(buffer, 0, n);
                // The check runs after each chunk, so output is abandoned once it passes 16384
                // bytes, never holding more than one 512-byte chunk beyond the cap.
                if (out.size() > MAX_TEXT_BYTES) {
                    return Optional.empty(); // Schutz gegen Dekomprimierungs-Bloat
                }
            }
        } catch (DataFormatException e) {
            return Optional.empty();
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            inflater.end();
        }
        // Malformed UTF-8 sequences become replacement characters here rather than failing; parse
        // then judges the lines.
        return Optional.of(out.toString(StandardCharsets.UTF_8));
    }

    private static Optional<CreativeSpec> parse(String text) {
        EnumMap<PartKind, String> base = new EnumMap<>(PartKind.class);
        TreeMap<String, Double> values = new TreeMap<>();
        // The strip calls below remove a trailing '\r', so text with CRLF line ends parses the
        // same.
        for (String line : text.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            int eq = line.indexOf('=');
            // A line without '=', or with '=' as its first character, invalidates the whole code.
            if (eq <= 0) {
                return Optional.empty();
            }
            String key = line.substring(0, eq).strip();
            String value = line.substring(eq + 1).strip();
            // Unknown kinds and empty values are skipped rather than failing the code; kinds that
            // exist but are not in BASE_KINDS pass here and are dropped by the CreativeSpec
            // constructor.
            if (key.startsWith(BASE)) {
                Optional<PartKind> kind = PartKind.byKey(key.substring(BASE.length()));
                if (kind.isPresent() && !value.isEmpty()) {
                    base.put(kind.get(), value.toLowerCase(Locale.ROOT));
                }
            } else {
                try {
                    // parseDouble also accepts "NaN" and "Infinity", which the isFinite check
                    // silently drops, while unparseable text rejects the whole code; a repeated
                    // key keeps its last value.
                    double number = Double.parseDouble(value);
                    if (Double.isFinite(number)) {
                        values.put(key, number);
                    }
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(new CreativeSpec(base, values));
    }

    /** Kompakte Zahlendarstellung: ganze Werte ohne Dezimalpunkt. */
    private static String number(double value) {
        // Examples: 3.0 gives "3", -0.0 gives "0", 2.5 gives "2.5", 1e20 gives "1.0E20"; below
        // 1e15 every whole double fits a long exactly, and both forms read back through
        // parseDouble.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
