package de.synetra.propwash.sim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Die von den Addons gesammelte Anordnung: jeder Addon legt eine
 * {@value #FILE} in seine Assets.
 *
 * <pre>{@code
 * {
 *   "motor_seat": {
 *     "propwash:2207_arm": 7.5
 *   },
 *   "frames": {
 *     "propwash:shahed": {
 *       "motors": [[-85, 3, -135], [85, 3, -135], [-85, 3, 135], [85, 3, 135]],
 *       "prop_height": 8.0
 *     }
 *   }
 * }
 * }</pre>
 *
 * <ul>
 *   <li>{@code motor_seat} — Höhe der Motorfuge je Motortyp, in mm
 *       (größer als 0, kleiner als 100).</li>
 *   <li>{@code frames} — Schlüssel ist die Rahmen-ID.
 *       <ul>
 *         <li>{@code motors}: vier Punkte [x, y, z] in mm.
 *             Ohne diese Angabe gelten die Motorplätze der Rahmendefinition.</li>
 *         <li>{@code prop_height}: Höhe der Propellerscheibe, in mm (0 bis 200).</li>
 *       </ul></li>
 * </ul>
 *
 * Alle Angaben in Millimetern. Lesefehler ergeben eine leere Quelle.
 */
public final class FpvLayoutData {

    /** Dateiname je Addon, unter {@code assets/<namespace>/}. */
    public static final String FILE = "drone_layout.json";

    /** Motorplätze. */
    public static final int SLOTS = 4;

    /** Größter erlaubter Betrag einer Koordinate, in mm. */
    static final double MAX_ABS_MM = 2000.0d;

    /** Namensraum → Quelle, einmal geladen. */
    private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();

    /** Liest die Bytes eines Namensraums; leer heißt: keine Datei. */
    private static volatile Function<String, Optional<byte[]>> reader = FpvLayoutData::readFromMods;

    private FpvLayoutData() {
    }

    /**
     * Die Daten eines Rahmens, so wie seine Datei sie sagt.
     *
     * @param motors     die vier Motorpunkte in mm; {@code null} heißt: keine
     *                   gültige Angabe, es gelten die Punkte der Definition.
     * @param propHeight Höhe der Propellerscheibe in mm;
     *                   {@link Double#NaN} heißt: keine Angabe.
     * @param valid      {@code false}, wenn {@code motors} angegeben, aber ungültig ist.
     */
    public record Frame(double @Nullable [][] motors, double propHeight, boolean valid) {
    }

    /**
     * Was die Datei eines einzelnen Addons sagt. Unveränderlich.
     */
    public record Source(Map<Identifier, Double> seats, Map<Identifier, Frame> frames) {

        public static final Source EMPTY = new Source(Map.of(), Map.of());
    }

    /**
     * Die Zusammenstellung mehrerer Quellen. Unveränderlich.
     */
    public record View(Map<Identifier, Double> seats, Map<Identifier, Frame> frames) {

        /** Höhe der Fuge eines Motors, in mm; NaN ohne Eintrag. */
        public double seat(Identifier motor) {
            Double seat = seats.get(motor);
            return seat == null ? Double.NaN : seat;
        }

        /** Die Daten eines Rahmens, oder leer, wenn keine Quelle ihn kennt. */
        public Optional<Frame> frame(Identifier frame) {
            return Optional.ofNullable(frames.get(frame));
        }
    }

    /**
     * Verschmilzt die Quellen der angegebenen Namensräume. Propwash zuerst, die
     * anderen in sortierter Reihenfolge dahinter; spätere Einträge überschreiben
     * frühere mit gleicher ID.
     */
    public static View view(Collection<String> namespaces) {
        // The TreeSet sorts the namespaces and drops duplicates. "propwash" is taken out here and
        // then always placed first, so it is loaded even when the caller does not list it.
        TreeSet<String> rest = new TreeSet<>(namespaces);
        rest.remove("propwash");

        List<String> order = new ArrayList<>();
        order.add("propwash");
        order.addAll(rest);

        Map<Identifier, Double> seats = new LinkedHashMap<>();
        Map<Identifier, Frame> frames = new LinkedHashMap<>();
        // The later namespace wins on an equal ID, so "propwash" has the lowest priority. Because
        // the TreeSet removed duplicates, each source is merged only once.
        for (String namespace : order) {
            Source source = source(namespace);
            seats.putAll(source.seats());
            frames.putAll(source.frames());
        }
        return new View(Collections.unmodifiableMap(seats),
                Collections.unmodifiableMap(frames));
    }

    /**
     * Was {@code namespace} über sich sagt — geladen beim ersten Fragen und danach gemerkt.
     */
    public static Source source(String namespace) {
        // A failed or missing file is cached as EMPTY as well. It is not read again until
        // setReader or reset clears the map.
        return SOURCES.computeIfAbsent(namespace, FpvLayoutData::load);
    }

    // --- Lesen und Parsen --------------------------------------------------

    /** Ersetzt das Lesen der Dateien und vergisst alle geladenen Quellen. */
    public static void setReader(Function<String, Optional<byte[]>> newReader) {
        // Clearing after the swap makes the next source() call reload through the new reader.
        reader = newReader;
        SOURCES.clear();
    }

    /** Stellt das Lesen aus den Mods wieder her und vergisst alle geladenen Quellen. */
    public static void reset() {
        reader = FpvLayoutData::readFromMods;
        SOURCES.clear();
    }

    // --- Beschaffung und Prüfung ------------------------------------------

    private static Source load(String namespace) {
        final Optional<byte[]> bytes;
        try {
            // A throwing reader is logged, and the namespace counts as having no file.
            bytes = reader.apply(namespace);
        } catch (RuntimeException e) {
            Constants.LOG.warn("FPV-Anordnung: {} von {} nicht lesbar ({})", FILE, namespace, e.toString());
            return Source.EMPTY;
        }
        if (bytes.isEmpty()) {
            return Source.EMPTY;
        }

        // The bytes are decoded as UTF-8 whatever the platform default charset is.
        try (Reader in = new InputStreamReader(new ByteArrayInputStream(bytes.get()), StandardCharsets.UTF_8)) {
            return parse(JsonParser.parseReader(in), namespace);
        } catch (java.io.IOException | RuntimeException e) {
            Constants.LOG.warn("FPV-Anordnung: {} von {} ist kein gültiges JSON ({})",
                    FILE, namespace, e.toString());
            return Source.EMPTY;
        }
    }

    /**
     * Liest ein Dokument. Schlüssel ohne Namensraum gehören {@code namespace};
     * ungültige Einträge fallen weg.
     */
    public static Source parse(JsonElement root, String namespace) {
        // An array, a primitive or a JSON null at the top level yields no entries at all.
        if (root == null || !root.isJsonObject()) {
            return Source.EMPTY;
        }
        JsonObject object = root.getAsJsonObject();

        Map<Identifier, Double> seats = new LinkedHashMap<>();
        // A missing key gives null, which fails instanceof, so an absent or mistyped section is
        // skipped silently.
        if (object.get("motor_seat") instanceof JsonObject seatObject) {
            for (Map.Entry<String, JsonElement> entry : seatObject.entrySet()) {
                Identifier id = resolve(entry.getKey(), namespace);
                if (id != null && entry.getValue() instanceof JsonPrimitive p && p.isNumber()) {
                    // The value is read as float and then widened, so 7.3 is stored as the float
                    // nearest to 7.3. The bounds are exclusive: 0 and 100 are rejected, and so are
                    // NaN and infinities.
                    float seat = p.getAsFloat();
                    if (Float.isFinite(seat) && seat > 0f && seat < 100f) {
                        seats.put(id, (double) seat);
                    }
                }
            }
        }

        Map<Identifier, Frame> frames = new LinkedHashMap<>();
        if (object.get("frames") instanceof JsonObject frameObject) {
            // Keys that resolve to the same ID, such as "x" and "<namespace>:x", collapse into one
            // entry, and the later one wins.
            for (Map.Entry<String, JsonElement> entry : frameObject.entrySet()) {
                Identifier id = resolve(entry.getKey(), namespace);
                if (id != null && entry.getValue() instanceof JsonObject frame) {
                    // Frames are kept even when invalid, carrying valid=false, so a bad entry is
                    // visible to callers instead of vanishing.
                    frames.put(id, frame(frame));
                }
            }
        }
        return new Source(Collections.unmodifiableMap(seats), Collections.unmodifiableMap(frames));
    }

    // --- Einzelheiten ------------------------------------------------------

    private static Frame frame(JsonObject json) {
        double[][] motors = null;
        boolean valid = true;
        JsonElement raw = json.get("motors");
        // When "motors" is absent, the value stays null with valid=true, which means "use the
        // definition". When it is present but is not a four-element array, the frame is invalid.
        if (raw != null) {
            if (raw instanceof JsonArray array && array.size() == SLOTS) {
                motors = new double[SLOTS][];
                for (int slot = 0; slot < SLOTS; slot++) {
                    motors[slot] = vector(array.get(slot));
                    // A single bad point makes the whole frame invalid. The partly filled array is
                    // then dropped below.
                    valid &= motors[slot] != null;
                }
            } else {
                valid = false;
            }
        }
        double propHeight = Double.NaN;
        // prop_height is inclusive from 0 to 200. Out-of-range values become NaN but do not affect
        // valid.
        if (json.get("prop_height") instanceof JsonPrimitive p && p.isNumber()) {
            float height = p.getAsFloat();
            if (Float.isFinite(height) && height >= 0f && height <= 200f) {
                propHeight = height;
            }
        }
        return new Frame(valid ? motors : null, propHeight, valid);
    }

    /** Ein Punkt [x, y, z] in mm, oder {@code null}, wenn er ungültig ist. */
    private static double @Nullable [] vector(JsonElement element) {
        if (!(element instanceof JsonArray array) || array.size() != 3) {
            return null;
        }
        double[] out = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (!(array.get(axis) instanceof JsonPrimitive p) || !p.isNumber()) {
                return null;
            }
            float value = p.getAsFloat();
            // The limit is inclusive: ±2000 mm is still accepted.
            if (!Float.isFinite(value) || Math.abs(value) > MAX_ABS_MM) {
                return null;
            }
            out[axis] = value;
        }
        return out;
    }

    /**
     * {@code namespace:path} bleibt, wie es ist; ein bloßer Pfad gehört dem Namensraum
     * der Datei. Ungültig heißt {@code null} — der Eintrag fällt weg.
     */
    static @Nullable Identifier resolve(String key, String namespace) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        // A key with a colon is parsed whole and yields null if unparsable. A bare path takes the
        // file's namespace, for example "2207_arm" in the propwash file becomes propwash:2207_arm.
        return key.indexOf(':') >= 0 ? Identifier.tryParse(key) : Identifier.tryBuild(namespace, key);
    }

    /**
     * Liest {@code assets/<namespace>/}{@value #FILE}: für fremde, geladene Mods zuerst
     * über die Plattform, sonst vom Klassenpfad. Fehlt die Datei, bleibt es leer.
     */
    static Optional<byte[]> readFromMods(String namespace) {
        String path = "assets/" + namespace + "/" + FILE;
        // For "propwash", the platform is skipped and only the classpath is read.
        if (!"propwash".equals(namespace)) {
            try {
                if (Services.PLATFORM.isModLoaded(namespace)) {
                    // The returned map is keyed by full path, so a missing key falls through to
                    // the classpath lookup below.
                    java.util.SortedMap<String, byte[]> files = Services.PLATFORM.readModResources(namespace, "assets/" + namespace, FILE);
                    byte[] bytes = files.get(path);
                    if (bytes != null) {
                        return Optional.of(bytes);
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                Constants.LOG.debug("FPV-Anordnung: {} über die Plattform nicht lesbar ({})", path, e.toString());
            }
        }
        // The leading slash resolves from the classpath root, not relative to this class's
        // package.
        try (InputStream in = FpvLayoutData.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(in.readAllBytes());
        } catch (java.io.IOException e) {
            Constants.LOG.warn("FPV-Anordnung: {} nicht lesbar ({})", path, e.toString());
            return Optional.empty();
        }
    }
}
