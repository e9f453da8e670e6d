/*
 * Converts the gameplay JSON of drone parts and cell chemistries to their definition types and
 * back. Decoding wraps each object in a JsonFields that carries a path prefix and a shared
 * PartDataProblems. The root object's format and kind-independent basics are read first, then one
 * per-kind method reads its own keys into a builder. Every object gets a finish call once its
 * reads are done. Because one problem sink serves the whole file, each step checks hasErrors
 * before building, and any recorded error makes the whole file decode to null. Encoding writes
 * format and mass first, then the kind's keys, then the shared basics, leaving out values equal to
 * their defaults.
 */
package de.synetra.propwash.parts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.synetra.propwash.api.part.AccessoryDefinition;
import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.api.part.ActionCamDefinition;
import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.api.part.AnchorSpec;
import de.synetra.propwash.api.part.BatteryDefinition;
import de.synetra.propwash.api.part.BatteryFitRule;
import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.api.part.DuctSpec;
import de.synetra.propwash.api.part.FrameAero;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.FrameRole;
import de.synetra.propwash.api.part.FrameShape;
import de.synetra.propwash.api.part.MassSplit;
import de.synetra.propwash.api.part.MotorArm;
import de.synetra.propwash.api.part.MotorDefinition;
import de.synetra.propwash.api.part.MotorThermal;
import de.synetra.propwash.api.part.Mounts;
import de.synetra.propwash.api.part.PackSize;
import de.synetra.propwash.api.part.PartBasics;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.PartVisual;
import de.synetra.propwash.api.part.PropDefinition;
import de.synetra.propwash.api.part.PropMaterial;
import de.synetra.propwash.api.part.RecycleYield;
import de.synetra.propwash.api.part.StackDefinition;
import de.synetra.propwash.api.part.Vec3Mm;
import de.synetra.propwash.api.part.VideoDefinition;
import de.synetra.propwash.api.part.VideoLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;

import org.jspecify.annotations.Nullable;

/**
 * Strict decode/encode of the gameplay JSON of parts and cell chemistries.
 *
 * <p>Strict means <b>errors, not silence</b>: unknown string keys, unknown
 * field names, and wrong types never fall back to defaults. Every problem of
 * a file is collected into one {@link PartDataProblems}. Numeric sanity
 * (ranges etc.) is left to the value-types' constructors so the invariants
 * exist exactly once.</p>
 *
 * <p>Encode writes canonical keys: full {@code [x, y, z]} vectors, explicit
 * enum strings, {@code "#rrggbb"} colours. Optional fields that equal their
 * default are omitted.</p>
 *
 * <p>An unsupported {@code format} version is reported as an error.</p>
 */
public final class PartJson {

    /** The only format version this build understands. */
    public static final int FORMAT = 1;

    public static final String CHEMISTRY = "chemistry";

    /** Canonical arm order of the explicit {@code "arms"} map. */
    public static final List<String> ARM_KEYS =
            List.of("front_left", "front_right", "rear_left", "rear_right");

    /**
     * Accepted key spellings, built once from each enum's values. They are handed to the enum
     * readers together with the matching lookup function.
     */
    private static final List<String> ROLES = JsonFields.keysOf(FrameRole.values(), FrameRole::key);
    private static final List<String> SHAPES = JsonFields.keysOf(FrameShape.values(), FrameShape::key);
    private static final List<String> SLOTS = JsonFields.keysOf(AccessorySlot.values(), AccessorySlot::key);
    private static final List<String> MATERIALS = JsonFields.keysOf(PropMaterial.values(), PropMaterial::key);
    private static final List<String> LINKS = JsonFields.keysOf(VideoLink.values(), VideoLink::key);
    private static final List<String> SPINS = JsonFields.keysOf(MotorArm.Spin.values(), MotorArm.Spin::key);
    /**
     * Rarity has no key() method, so its serialized name is used; rarity(String) below matches
     * against the same names.
     */
    private static final List<String> RARITIES =
            JsonFields.keysOf(Rarity.values(), Rarity::getSerializedName);

    /**
     * Only static members exist; no instances are created.
     */
    private PartJson() {
    }

    /** Parses the text as a JSON object; null (syntax problems recorded) otherwise. */
    public static @Nullable JsonObject parse(String text, PartDataProblems problems) {
        // JsonParser.parseString throws JsonParseException (or its subclass JsonSyntaxException)
        // on malformed text. Either catch branch records the problem and returns null instead of
        // propagating.
        try {
            final JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                // The empty path denotes the file root. Valid JSON that is an array, string,
                // number or null is rejected here, because every part and chemistry file must be
                // an object.
                problems.error("", "JSON-Objekt erwartet");
                return null;
            }
            return element.getAsJsonObject();
        } catch (final JsonParseException | IllegalStateException e) {
            // Gson usually wraps the lexer's MalformedJsonException inside JsonSyntaxException, so
            // rootMessage unwraps to the innermost cause, whose message names the actual syntax
            // complaint.
            problems.error("", "ungültiges JSON: " + rootMessage(e));
            return null;
        }
    }

    /**
     * Decodes one part file of the given kind. Returns null when problems
     * were recorded.
     */
    public static @Nullable PartDefinition decode(
            PartKind kind, Identifier id, JsonObject json, PartDataProblems problems) {
        // The empty prefix marks the root. Nested readers are built with f.at(key) so their
        // problems carry the nested location.
        final JsonFields f = new JsonFields(json, "", problems);
        // An unsupported format only records an error; decoding still continues, so a single pass
        // reports every problem of the file instead of stopping at the first.
        format(f);
        // Basics are read for every kind before the kind's own keys. Their errors land in the same
        // problem sink, so a bad mass_g alone makes every per-kind method return null before
        // building.
        final Basics basics = basics(f);
        PartDefinition result = null;
        try {
            // Each per-kind method returns null as soon as the shared sink holds an error. A
            // non-null result therefore means no error had been recorded by the time the builder
            // ran.
            result = switch (kind) {
                case FRAME -> frame(id, basics, f);
                case STACK -> stack(id, basics, f);
                case MOTOR -> motor(id, basics, f);
                case PROP -> prop(id, basics, f);
                case VIDEO -> video(id, basics, f);
                case BATTERY -> battery(id, basics, f);
                case ACCESSORY -> accessory(id, basics, f);
            };
        } catch (final IllegalArgumentException | IllegalStateException | NullPointerException e) {
            // Constructor invariants: record as a file problem unless
            // field checks already explain it.
            if (!problems.hasErrors()) {
                // Builder setters in frame run before its error check, so a value from a failed
                // read can trip a setter or build. When a field error already exists, it is the
                // better explanation and the exception is not reported again.
                problems.error("", rootMessage(e));
            }
            result = null;
        }
        // Runs even after a caught exception, so the root object's closing checks still
        // contribute. Any error they add turns an otherwise successful result into null on the
        // next line.
        f.finish();
        return problems.hasErrors() ? null : result;
    }

    /** Decodes a chemistry file. */
    public static @Nullable CellChemistry decodeChemistry(
            Identifier id, JsonObject json, PartDataProblems problems) {
        final JsonFields f = new JsonFields(json, "", problems);
        format(f);
        // Each missing or mistyped voltage is recorded on its own, so a file lacking several keys
        // lists all of them in one report.
        final double full = f.requireDouble("full_v");
        final double nominal = f.requireDouble("nominal_v");
        final double empty = f.requireDouble("empty_v");
        final double cutoff = f.requireDouble("cutoff_v");
        final double storage = f.requireDouble("storage_v");
        final double density = f.requireDouble("density_g_cm3");
        // The vector must hold one value per entry of CellChemistry.SOC_GRID; its length is taken
        // from that grid, not fixed here.
        final double[] shape = f.requireVector("ocv_shape", CellChemistry.SOC_GRID.size());
        final OptionalDouble usable = f.optDouble("usable_fraction");
        // Called before the error check so its findings also count toward returning null.
        f.finish();
        if (problems.hasErrors()) {
            return null;
        }
        try {
            // Boxes the primitive array into the List<Double> the constructor takes, keeping the
            // same order as the file's array.
            final List<Double> curve = new ArrayList<>(shape.length);
            for (final double v : shape) {
                curve.add(v);
            }
            return new CellChemistry(id, full, nominal, empty, cutoff, storage, density, curve, usable);
        } catch (final IllegalArgumentException e) {
            // Range and ordering rules on the voltages live in the CellChemistry constructor; a
            // violation becomes one root-level error rather than an exception.
            problems.error("", rootMessage(e));
            return null;
        }
    }

    /** Encodes a definition in canonical keys. */
    public static JsonObject encode(PartDefinition part) {
        final JsonObject o = new JsonObject();
        // Gson's JsonObject keeps insertion order, so format and mass_g always lead the output,
        // followed by kind keys and then the basics.
        o.addProperty("format", FORMAT);
        o.addProperty("mass_g", part.basics().massGrams());
        // A pattern switch statement must be exhaustive, so this compiles without a default only
        // because these seven cases cover every permitted PartDefinition subtype.
        switch (part) {
            case final FrameDefinition v -> encodeFrame(v, o);
            case final StackDefinition v -> encodeStack(v, o);
            case final MotorDefinition v -> encodeMotor(v, o);
            case final PropDefinition v -> encodeProp(v, o);
            case final VideoDefinition v -> encodeVideo(v, o);
            case final BatteryDefinition v -> encodeBattery(v, o);
            case final AccessoryDefinition v -> encodeAccessory(v, o);
        }
        // Must match the defaults used on decode: props resolve durability from their material,
        // every other kind from 1.0. That way an unchanged durability is left out and reads back
        // identically.
        final double materialDurability =
                part instanceof final PropDefinition prop ? prop.material().defaultDurability() : 1.0;
        // Basics go last so kind-specific keys appear first in the encoded object.
        encodeBasics(part.basics(), materialDurability, o);
        return o;
    }

    /** Encodes a chemistry in canonical keys. */
    public static JsonObject encode(CellChemistry chemistry) {
        final JsonObject o = new JsonObject();
        o.addProperty("format", FORMAT);
        o.addProperty("full_v", chemistry.fullCellVoltage());
        o.addProperty("nominal_v", chemistry.nominalCellVoltage());
        o.addProperty("empty_v", chemistry.emptyCellVoltage());
        o.addProperty("cutoff_v", chemistry.cutoffCellVoltage());
        o.addProperty("storage_v", chemistry.storageCellVoltage());
        o.addProperty("density_g_cm3", chemistry.densityGramsPerCm3());
        final JsonArray shape = new JsonArray();
        for (final double v : chemistry.ocvShape()) {
            shape.add(v);
        }
        o.add("ocv_shape", shape);
        // An absent usable fraction writes nothing, and optDouble on decode then yields empty
        // again, so the round trip keeps it absent.
        chemistry.usableFraction().ifPresent(v -> o.addProperty("usable_fraction", v));
        return o;
    }

    /** Subfolder per kind. */
    public static String folder(PartKind kind) {
        // The folder name is simply the kind's key, so a kind's files live under a directory of
        // the same spelling.
        return kind.key();
    }

    // --- shared parts ------------------------------------------------------

    private static void format(JsonFields f) {
        final OptionalInt v = f.optInt("format");
        // Equivalent to v != FORMAT: format 0 and format 2 are both rejected. A missing format key
        // is accepted and treated as the current version.
        if (v.isPresent() && (v.getAsInt() < FORMAT || v.getAsInt() > FORMAT)) {
            f.error("format", "Format " + v.getAsInt() + " wird nicht unterstützt "
                    + "(diese Propwash-Version liest bis Format " + FORMAT + "; Propwash aktualisieren)");
        }
    }

    /** The kind-independent basics, carried between decode step and builder. */
    private record Basics(
            double mass, int stackSize, int sortOrder, boolean creative,
            OptionalDouble durability, Optional<RecycleYield> recycle,
            PartVisual visual, Optional<Rarity> rarity) {
        /**
         * Fills the only deferred value, durability, from the given default. Example: no
         * "durability" key with resolve(1.0) gives 1.0, while "durability": 0.8 gives 0.8
         * regardless of the default.
         */
        PartBasics resolve(double materialDefault) {
            return new PartBasics(mass, stackSize, sortOrder, creative,
                    durability.orElse(materialDefault), recycle, visual, rarity);
        }
    }

    private static Basics basics(JsonFields f) {
        final double mass = f.requireDouble("mass_g");
        // The defaults here (stack size 0, sort 1000, creative true) must stay identical to the
        // omission checks in encodeBasics. Otherwise an encode/decode round trip would add keys or
        // silently change values.
        final int stackSize = f.intOr("stack_size", 0);
        final int sort = f.intOr("sort", 1000);
        final boolean creative = f.boolOr("creative", true);
        final OptionalDouble durability = f.optDouble("durability");
        final Optional<RecycleYield> recycle = recycle(f);
        // Without a visual object the part gets PartVisual.NONE, which encodeBasics in turn leaves
        // out of the output.
        final PartVisual visual = f.optObject("visual").map(PartJson::visual).orElse(PartVisual.NONE);
        // An unknown rarity name becomes an error here; the lookup itself only returns empty and
        // leaves reporting to the reader.
        final Optional<Rarity> rarity = f.optEnum("rarity", PartJson::rarity, RARITIES);
        return new Basics(mass, stackSize, sort, creative, durability, recycle, visual, rarity);
    }

    /** Looks up a rarity by its serialized name; empty for unknown names. */
    public static Optional<Rarity> rarity(String key) {
        // Linear scan over the few Rarity constants with exact, case-sensitive matching.
        for (final Rarity r : Rarity.values()) {
            if (r.getSerializedName().equals(key)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    /**
     * {@code "recycle"} accepts {@code "none"} or an object
     * {@code {"item", "count"}} (count default 1).
     */
    private static Optional<RecycleYield> recycle(JsonFields f) {
        // Read as a raw element because the key accepts two shapes, a string and an object, that a
        // typed reader could not express.
        final Optional<JsonElement> raw = f.raw("recycle");
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        final JsonElement e = raw.get();
        // Only the exact lowercase string "none" maps to RecycleYield.NONE. Any other string,
        // number or array falls through to the object check and is reported.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && "none".equals(e.getAsString())) {
            return Optional.of(RecycleYield.NONE);
        }
        if (!e.isJsonObject()) {
            f.error("recycle", "\"none\" oder {\"item\": …, \"count\": …} erwartet, gefunden: " + e);
            return Optional.empty();
        }
        // The nested reader shares the file's problem sink, so its missing item or bad count fails
        // the whole part.
        final JsonFields o = new JsonFields(e.getAsJsonObject(), f.at("recycle"), f.problems());
        final Identifier item = o.requireId("item");
        final int count = o.intOr("count", 1);
        o.finish();
        // A null item means requireId already recorded why, so no second error is added.
        if (item == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(new RecycleYield(item, count));
        } catch (final IllegalArgumentException ex) {
            // Rejections by the RecycleYield constructor are recorded under the recycle key
            // instead of escaping as exceptions.
            f.error("recycle", rootMessage(ex));
            return Optional.empty();
        }
    }

    /** {@code "visual"} object → {@link PartVisual}. */
    private static PartVisual visual(JsonFields f) {
        OptionalInt accent = OptionalInt.empty();
        final Optional<String> hex = f.optString("accent");
        if (hex.isPresent()) {
            // An invalid colour leaves accent empty while the error is recorded, so construction
            // of PartVisual still proceeds and later problems keep being collected.
            final OptionalInt color = parseColor(hex.get());
            if (color.isEmpty()) {
                f.error("accent", "Farbe als \"#rrggbb\" erwartet, gefunden: \"" + hex.get() + "\"");
            }
            accent = color;
        }
        final Optional<Identifier> renderModel = f.optId("render_model");
        f.finish();
        return new PartVisual(accent, renderModel);
    }

    /** Shared basics encoding; fields at their default are omitted. */
    private static void encodeBasics(PartBasics b, double materialDefaultDurability, JsonObject o) {
        // Each check mirrors a default in basics(): 0, 1000, true and the material durability.
        // Only differing values are written.
        if (b.stackSize() != 0) {
            o.addProperty("stack_size", b.stackSize());
        }
        if (b.sortOrder() != 1000) {
            o.addProperty("sort", b.sortOrder());
        }
        if (!b.creativeListed()) {
            o.addProperty("creative", false);
        }
        // Exact double comparison; even a tiny difference from the material default causes
        // durability to be written.
        if (b.durability() != materialDefaultDurability) {
            o.addProperty("durability", b.durability());
        }
        b.recycle().ifPresent(recycle -> {
            // NONE is written back as the string "none", the same short form recycle() accepts on
            // decode.
            if (recycle.equals(RecycleYield.NONE)) {
                o.addProperty("recycle", "none");
            } else {
                final JsonObject yield = new JsonObject();
                yield.addProperty("item", recycle.item().toString());
                yield.addProperty("count", recycle.count());
                o.add("recycle", yield);
            }
        });
        b.rarity().ifPresent(r -> o.addProperty("rarity", r.getSerializedName()));
        final PartVisual visual = b.visual();
        if (!visual.equals(PartVisual.NONE)) {
            final JsonObject vis = new JsonObject();
            // The %06x format zero-pads to six lowercase hex digits, so 0x00ff00 becomes
            // "#00ff00", which parseColor reads back to the same int.
            visual.accentRgb().ifPresent(rgb -> vis.addProperty("accent", String.format(Locale.ROOT, "#%06x", rgb)));
            visual.renderModel().ifPresent(id -> vis.addProperty("render_model", id.toString()));
            o.add("visual", vis);
        }
    }

    // --- per kind ----------------------------------------------------------

    private static FrameDefinition frame(Identifier id, Basics b, JsonFields f) {
        final FrameDefinition.Builder fb = FrameDefinition.builder(id);
        // Role and shape are optional; when absent, the builder keeps its own defaults.
        f.optEnum("role", FrameRole::byKey, ROLES).ifPresent(fb::role);
        f.optEnum("shape", FrameShape::byKey, SHAPES).ifPresent(fb::shape);
        // Kept in a local because the battery defaults further down derive from the wheelbase.
        final int wheelbase = f.requireInt("wheelbase_mm");
        fb.wheelbase(wheelbase);
        // Exactly one of the two prop size forms is required: both present is an error, and
        // neither present is an error as well.
        final boolean hasProps = f.has("props_mm");
        final boolean hasMax = f.has("max_prop_mm");
        if (hasProps && hasMax) {
            f.error("props_mm", "entweder props_mm oder max_prop_mm angeben, nicht beides");
        }
        if (hasProps) {
            // When both keys are present, the error is recorded and the range form is still read,
            // so its own problems are reported too.
            f.optRange("props_mm").ifPresent(v -> fb.props(v[0], v[1]));
        } else if (hasMax) {
            fb.maxProp(f.requireInt("max_prop_mm"));
        } else {
            f.error("max_prop_mm", "Pflichtfeld fehlt (oder props_mm: [min, max])");
        }
        // Mount lists are required; the builder takes arrays, hence the conversion from the
        // returned list.
        fb.motorMount(f.requireIdList("motor_mounts").toArray(Identifier[]::new));
        fb.stackMount(f.requireIdList("stack_mounts").toArray(Identifier[]::new));
        fb.accessoryMount(f.enumList("accessory_mounts", AccessorySlot::byKey, SLOTS)
                .toArray(AccessorySlot[]::new));
        // Arms are optional as a whole, but once the object is present, all four arm keys are
        // required by arms().
        f.optObject("arms").ifPresent(o -> fb.arms(arms(o)));
        f.optObject("battery").ifPresent(o -> {
            // Defaults derive from the wheelbase.
            final boolean topDefault = AirframeGeometry.defaultBatteryOnTop(wheelbase);
            final boolean onTop = o.optBool("on_top").orElse(topDefault);
            // Example: wheelbase 200 gives a 26 mm plate offset when the battery is on top and -10
            // mm when it hangs below.
            final double fallbackPlate = onTop ? 0.13 * wheelbase : -0.05 * wheelbase;
            final double plate = o.optDouble("plate_mm").orElse(fallbackPlate);
            o.finish();
            fb.battery(onTop, plate);
        });
        f.optDouble("electronics_mm").ifPresent(fb::electronics);
        f.optObject("camera").ifPresent(o -> {
            o.optVector("pos", 3).ifPresent(v -> fb.camera(new Vec3Mm(v[0], v[1], v[2])));
            o.optDouble("tilt_deg").ifPresent(fb::cameraTilt);
            o.finish();
        });
        f.optVector("center_of_mass_mm", 3).ifPresent(v -> fb.centerOfMass(new Vec3Mm(v[0], v[1], v[2])));
        f.optObject("mass_split").ifPresent(o -> {
            final double arms = o.requireDouble("arms");
            final double plate = o.requireDouble("plate");
            final double duct = o.doubleOr("duct", 0.0);
            o.finish();
            // The MassSplit is built only while the file is free of errors. A missing arms or
            // plate value therefore never reaches the constructor.
            if (!f.problems().hasErrors()) {
                fb.massSplit(new MassSplit(arms, plate, duct));
            }
        });
        f.optObject("accessory_anchors").ifPresent(o -> {
            // Only keys named by AccessorySlot values are read here. Any other key inside the
            // object stays unread when o.finish runs.
            for (final AccessorySlot slot : AccessorySlot.values()) {
                o.optObject(slot.key()).ifPresent(anchor -> {
                    final double[] pos = anchor.requireVector("pos", 3);
                    final double tilt = anchor.doubleOr("tilt_deg", 0.0);
                    final double length = anchor.doubleOr("length_mm", 0.0);
                    anchor.finish();
                    // A null pos means requireVector already recorded the problem, so this anchor
                    // is skipped.
                    if (pos != null) {
                        fb.anchor(slot, new AnchorSpec(pos[0], pos[1], pos[2], tilt, length));
                    }
                });
            }
            o.finish();
        });
        // Required: a missing aero object yields null with an error already recorded, and the
        // frame then fails the final check.
        final JsonFields aero = f.requireObject("aero");
        if (aero != null) {
            final double frontal = aero.requireDouble("frontal_area_m2");
            final double cd = aero.requireDouble("drag_coefficient");
            aero.optDouble("side_area_m2").ifPresent(fb::sideArea);
            aero.optDouble("top_area_m2").ifPresent(fb::topArea);
            aero.finish();
            fb.aero(frontal, cd);
        }
        // The duct key may be a boolean or an object, so it is read raw and handed to duct(),
        // which records its own problems.
        f.raw("duct").ifPresent(e -> duct(e, f).ifPresent(fb::duct));
        f.optDouble("impact_tolerance").ifPresent(fb::impactTolerance);
        final JsonFields fitReq = f.requireObject("battery_fit");
        if (fitReq != null) {
            final int[] cells = fitReq.requireRange("cells");
            final double maxMass = fitReq.requireDouble("max_mass_g");
            // The preferred minimum cell count defaults to the range's lower bound, so cells [4,
            // 6] give 4. The fallback 1 only applies when cells failed, in which case the rule is
            // never built.
            final int prefCells = fitReq.intOr("preferred_min_cells", cells == null ? 1 : cells[0]);
            final int prefMah = fitReq.intOr("preferred_min_capacity_mah", 0);
            fitReq.finish();
            // The rule is built only from a complete range on an error-free file; constructor
            // rejections are recorded under battery_fit.
            if (cells != null && !f.problems().hasErrors()) {
                try {
                    fb.batteryFit(new BatteryFitRule(cells[0], cells[1], maxMass, prefCells, prefMah));
                } catch (final IllegalArgumentException ex) {
                    f.error("battery_fit", rootMessage(ex));
                }
            }
        }
        // Stops before build so the builder never assembles a frame from values whose reads
        // failed.
        if (f.problems().hasErrors()) {
            return null;
        }
        return fb.basics(b.resolve(1.0)).build();
    }

    /**
     * Returns the arms in ARM_KEYS order. The list is shorter than four only when an arm object
     * was missing or its pos failed, and in both cases an error is already recorded.
     */
    private static List<MotorArm> arms(JsonFields o) {
        final List<MotorArm> arms = new ArrayList<>();
        for (int i = 0; i < ARM_KEYS.size(); i++) {
            final String key = ARM_KEYS.get(i);
            final JsonFields arm = o.requireObject(key);
            if (arm == null) {
                continue;
            }
            final double[] pos = arm.requireVector("pos", 3);
            final MotorArm.Spin spin =
                    arm.optEnum("spin", PartJson::spin, SPINS).orElse(MotorArm.PROPS_IN.get(i));
            arm.finish();
            if (pos != null) {
                arms.add(MotorArm.of(pos[0], pos[1], pos[2], spin));
            }
        }
        o.finish();
        return arms;
    }

    /**
     * Same exact-match scan as rarity(); an unknown key returns empty and optEnum reports it.
     */
    private static Optional<MotorArm.Spin> spin(String key) {
        for (final MotorArm.Spin s : MotorArm.Spin.values()) {
            if (s.key().equals(key)) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }

    /** {@code "duct": false} = open frame, {@code true} = {@link DuctSpec#STANDARD}. */
    private static Optional<DuctSpec> duct(JsonElement e, JsonFields parent) {
        // true selects DuctSpec.STANDARD. false yields empty, which means an open frame, exactly
        // as if the duct key were absent.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean() ? Optional.of(DuctSpec.STANDARD) : Optional.empty();
        }
        if (!e.isJsonObject()) {
            parent.error("duct", "Objekt erwartet, gefunden: " + e);
            return Optional.empty();
        }
        // Every duct field is optional and absent ones stay empty in DuctSpec, so an empty object
        // {} produces a DuctSpec with no overrides.
        final JsonFields f = new JsonFields(e.getAsJsonObject(), parent.at("duct"), parent.problems());
        final OptionalDouble thrust = f.optDouble("thrust_gain");
        final OptionalDouble clearance = f.optDouble("clearance_mm");
        final OptionalDouble tlift = f.optDouble("translational_lift_gain");
        final OptionalDouble wloss = f.optDouble("wash_loss");
        final OptionalDouble wnoise = f.optDouble("wash_noise");
        final OptionalDouble restitution = f.optDouble("restitution");
        final OptionalDouble friction = f.optDouble("friction");
        f.finish();
        try {
            return Optional.of(new DuctSpec(thrust, clearance, tlift, wloss, wnoise, restitution, friction));
        } catch (final IllegalArgumentException ex) {
            parent.error("duct", rootMessage(ex));
            return Optional.empty();
        }
    }

    private static void encodeFrame(FrameDefinition p, JsonObject o) {
        o.addProperty("role", p.role().key());
        o.addProperty("shape", p.shape().key());
        o.addProperty("wheelbase_mm", p.wheelbaseMm());
        // A minimum of 0 marks a frame defined by max_prop_mm alone; any other minimum is written
        // as the [min, max] range form.
        if (p.minPropMm() == 0) {
            o.addProperty("max_prop_mm", p.maxPropMm());
        } else {
            o.add("props_mm", ints(p.minPropMm(), p.maxPropMm()));
        }
        o.add("motor_mounts", ids(p.motorMounts()));
        o.add("stack_mounts", ids(p.stackMounts()));
        if (!p.accessoryMounts().isEmpty()) {
            final JsonArray slots = new JsonArray();
            for (final AccessorySlot slot : p.accessoryMounts()) {
                slots.add(slot.key());
            }
            o.add("accessory_mounts", slots);
        }
        final AirframeGeometry g = p.geometry();
        // "arms" is only written when the arms were set explicitly.
        if (g.hasExplicitArms()) {
            final JsonObject armsJson = new JsonObject();
            for (int i = 0; i < ARM_KEYS.size(); i++) {
                // Reads arms by index in ARM_KEYS order, matching arms() on decode so that every
                // position and spin returns to the same corner.
                final MotorArm arm = g.arms().get(i);
                final JsonObject a = new JsonObject();
                a.add("pos", vector(arm.position()));
                a.addProperty("spin", arm.spin().key());
                armsJson.add(ARM_KEYS.get(i), a);
            }
            o.add("arms", armsJson);
        }
        // Battery, electronics and camera are written on every encode, even at their
        // wheelbase-derived defaults, so the output pins the values actually in use.
        final JsonObject battery = new JsonObject();
        battery.addProperty("on_top", g.batteryOnTop());
        battery.addProperty("plate_mm", g.batteryPlateMm());
        o.add("battery", battery);
        o.addProperty("electronics_mm", g.electronicsMm());
        final JsonObject camera = new JsonObject();
        g.cameraMm().ifPresent(v -> camera.add("pos", vector(v)));
        camera.addProperty("tilt_deg", g.cameraTiltDeg());
        o.add("camera", camera);
        // The centre of mass is left out only when it is exactly Vec3Mm.ZERO.
        if (!g.frameCenterOfMassMm().equals(Vec3Mm.ZERO)) {
            o.add("center_of_mass_mm", vector(g.frameCenterOfMassMm()));
        }
        // Omitted when it equals the default for the frame's duct setting.
        final MassSplit defaultSplit = p.ducted() ? MassSplit.DUCTED : MassSplit.OPEN;
        if (!g.massSplit().equals(defaultSplit)) {
            final JsonObject split = new JsonObject();
            split.addProperty("arms", g.massSplit().arms());
            split.addProperty("plate", g.massSplit().plate());
            split.addProperty("duct", g.massSplit().duct());
            o.add("mass_split", split);
        }
        if (!g.accessoryAnchors().isEmpty()) {
            final JsonObject anchors = new JsonObject();
            for (final Map.Entry<AccessorySlot, AnchorSpec> e : g.accessoryAnchors().entrySet()) {
                final AnchorSpec a = e.getValue();
                final JsonObject anchor = new JsonObject();
                // Anchors are always written with all three values, even when tilt or length is
                // 0.0.
                anchor.add("pos", doubles(a.x(), a.y(), a.z()));
                anchor.addProperty("tilt_deg", a.tiltDeg());
                anchor.addProperty("length_mm", a.lengthMm());
                anchors.add(e.getKey().key(), anchor);
            }
            o.add("accessory_anchors", anchors);
        }
        final FrameAero aero = p.aero();
        final JsonObject ao = new JsonObject();
        ao.addProperty("frontal_area_m2", aero.frontalAreaM2());
        ao.addProperty("drag_coefficient", aero.dragCoefficient());
        aero.sideAreaM2().ifPresent(v -> ao.addProperty("side_area_m2", v));
        aero.topAreaM2().ifPresent(v -> ao.addProperty("top_area_m2", v));
        o.add("aero", ao);
        // The boolean shorthand is never produced: a STANDARD duct is written as an object of its
        // present fields, which may be empty.
        p.duct().ifPresent(d -> {
            final JsonObject dj = new JsonObject();
            d.thrustGain().ifPresent(v -> dj.addProperty("thrust_gain", v));
            d.clearanceMm().ifPresent(v -> dj.addProperty("clearance_mm", v));
            d.translationalLiftGain().ifPresent(v -> dj.addProperty("translational_lift_gain", v));
            d.washLoss().ifPresent(v -> dj.addProperty("wash_loss", v));
            d.washNoise().ifPresent(v -> dj.addProperty("wash_noise", v));
            d.restitution().ifPresent(v -> dj.addProperty("restitution", v));
            d.friction().ifPresent(v -> dj.addProperty("friction", v));
            o.add("duct", dj);
        });
        // Impact tolerance and the whole battery fit rule are always written, including the
        // preferred values that decode could default.
        o.addProperty("impact_tolerance", p.impactTolerance());
        final BatteryFitRule fit = p.batteryFit();
        final JsonObject fj = new JsonObject();
        fj.add("cells", ints(fit.minCells(), fit.maxCells()));
        fj.addProperty("max_mass_g", fit.maxMassGrams());
        fj.addProperty("preferred_min_cells", fit.preferredMinCells());
        fj.addProperty("preferred_min_capacity_mah", fit.preferredMinCapacityMah());
        o.add("battery_fit", fj);
    }

    private static StackDefinition stack(Identifier id, Basics b, JsonFields f) {
        final StackDefinition.Builder sb = StackDefinition.builder(id);
        // Required values are held in locals and passed to the builder only after the error check,
        // so build never sees half-read data.
        final Identifier mount = f.requireId("mount");
        final double continuous = f.requireDouble("esc_continuous_a");
        final int[] cells = f.requireRange("cells");
        sb.allInOne(f.boolOr("all_in_one", false));
        f.optDouble("esc_burst_a").ifPresent(sb::escBurst);
        f.optDouble("esc_resistance_ohm").ifPresent(sb::escResistance);
        f.optDouble("brownout_v").ifPresent(sb::brownout);
        f.optDouble("board_size_mm").ifPresent(sb::boardSize);
        // No finish here; decode calls finish on the root after this method returns.
        if (f.problems().hasErrors()) {
            return null;
        }
        // cells holds the range's lower and upper bound, in that order.
        return sb.basics(b.resolve(1.0)).mount(mount).escContinuous(continuous)
                .cells(cells[0], cells[1]).build();
    }

    private static void encodeStack(StackDefinition p, JsonObject o) {
        o.addProperty("mount", p.mount().toString());
        o.addProperty("esc_continuous_a", p.escContinuousAmps());
        o.add("cells", ints(p.minCells(), p.maxCells()));
        // all_in_one is always written, even though decode defaults it to false.
        o.addProperty("all_in_one", p.allInOne());
        p.escBurstAmps().ifPresent(v -> o.addProperty("esc_burst_a", v));
        p.escResistanceOhm().ifPresent(v -> o.addProperty("esc_resistance_ohm", v));
        p.brownoutVoltage().ifPresent(v -> o.addProperty("brownout_v", v));
        p.boardSizeMm().ifPresent(v -> o.addProperty("board_size_mm", v));
    }

    private static MotorDefinition motor(Identifier id, Basics b, JsonFields f) {
        final MotorDefinition.Builder mb = MotorDefinition.builder(id);
        // The stator label is required; stator_mm, when given, overrides the size.
        final String stator = f.requireString("stator");
        f.optVector("stator_mm", 2).ifPresent(v -> mb.statorSize(v[0], v[1]));
        final int kv = f.requireInt("kv");
        final Identifier mount = f.requireId("mount");
        final double maxCurrent = f.requireDouble("max_current_a");
        final double resistance = f.requireDouble("resistance_ohm");
        final int[] cells = f.requireRange("cells");
        f.optId("prop_mount").ifPresent(mb::propMount);
        f.optObject("thermal").ifPresent(o -> {
            final OptionalDouble heatCapacity = o.optDouble("heat_capacity_j_per_k");
            final OptionalDouble cooling = o.optDouble("cooling_w_per_k");
            final OptionalDouble coolingSpeed = o.optDouble("cooling_w_per_k_per_rad_s");
            // Each missing thermal value falls back to MotorThermal.DEFAULT, so a partial thermal
            // object overrides only the keys it names.
            final double derate = o.doubleOr("derate_start_c", MotorThermal.DEFAULT.derateStartC());
            final double maxTemp = o.doubleOr("max_temp_c", MotorThermal.DEFAULT.maxTempC());
            final double wear = o.doubleOr("wear_per_s_at_max", MotorThermal.DEFAULT.wearPerSecondAtMax());
            o.finish();
            try {
                mb.thermal(new MotorThermal(heatCapacity, cooling, coolingSpeed, derate, maxTemp, wear));
            } catch (final IllegalArgumentException ex) {
                // Constructor rejections are recorded under the thermal key of the root reader.
                f.error("thermal", rootMessage(ex));
            }
        });
        if (f.problems().hasErrors()) {
            return null;
        }
        return mb.basics(b.resolve(1.0)).stator(stator).kv(kv).mount(mount)
                .maxCurrent(maxCurrent).resistance(resistance).cells(cells[0], cells[1]).build();
    }

    private static void encodeMotor(MotorDefinition p, JsonObject o) {
        o.addProperty("stator", p.statorLabel());
        // The stator size is only written when it differs from what the label parses to.
        final double[] parsed = MotorDefinition.parseStatorLabel(p.statorLabel());
        // Exact comparison against the size parsed from the label; any difference writes stator_mm
        // so decode restores the overridden size.
        if (parsed[0] != p.statorDiameterMm() || parsed[1] != p.statorHeightMm()) {
            o.add("stator_mm", doubles(p.statorDiameterMm(), p.statorHeightMm()));
        }
        o.addProperty("kv", p.kv());
        o.addProperty("mount", p.mount().toString());
        o.addProperty("max_current_a", p.maxCurrentAmps());
        o.addProperty("resistance_ohm", p.resistanceOhm());
        o.add("cells", ints(p.minCells(), p.maxCells()));
        // The universal mount is the default and is left out; any other mount is written.
        if (!p.propMount().equals(Mounts.PROP_UNIVERSAL)) {
            o.addProperty("prop_mount", p.propMount().toString());
        }
        final MotorThermal th = p.thermal();
        // If any thermal value differs from DEFAULT, the whole block is written, including the
        // three fields that match their defaults.
        if (!th.equals(MotorThermal.DEFAULT)) {
            final JsonObject tj = new JsonObject();
            th.heatCapacityJPerK().ifPresent(v -> tj.addProperty("heat_capacity_j_per_k", v));
            th.coolingWPerK().ifPresent(v -> tj.addProperty("cooling_w_per_k", v));
            th.coolingWPerKPerRadS().ifPresent(v -> tj.addProperty("cooling_w_per_k_per_rad_s", v));
            tj.addProperty("derate_start_c", th.derateStartC());
            tj.addProperty("max_temp_c", th.maxTempC());
            tj.addProperty("wear_per_s_at_max", th.wearPerSecondAtMax());
            o.add("thermal", tj);
        }
    }

    private static PropDefinition prop(Identifier id, Basics b, JsonFields f) {
        final int diameter = f.requireInt("diameter_mm");
        final double pitch = f.requireDouble("pitch_in");
        final int blades = f.requireInt("blades");
        final double ct = f.requireDouble("ct");
        final double cp = f.requireDouble("cp");
        // Without a material key the prop is polycarbonate, and that material also supplies the
        // default durability below.
        final PropMaterial material =
                f.optEnum("material", PropMaterial::byKey, MATERIALS).orElse(PropMaterial.POLYCARBONATE);
        final OptionalDouble stiffness = f.optDouble("stiffness");
        final Optional<Identifier> mount = f.optId("mount");
        final OptionalDouble reverse = f.optDouble("reverse_thrust");
        // Checked before the builder exists, so resolve and build run only on fully read values.
        if (f.problems().hasErrors()) {
            return null;
        }
        // Durability defaults to the material's.
        final PropDefinition.Builder pb = PropDefinition.builder(id)
                .basics(b.resolve(material.defaultDurability()))
                .size(diameter, pitch, blades).coefficients(ct, cp).material(material);
        // Optional values reach the builder only when present; otherwise the builder keeps its own
        // defaults.
        stiffness.ifPresent(pb::stiffness);
        mount.ifPresent(pb::mount);
        reverse.ifPresent(pb::reverseThrust);
        return pb.build();
    }

    private static void encodeProp(PropDefinition p, JsonObject o) {
        o.addProperty("diameter_mm", p.diameterMm());
        o.addProperty("pitch_in", p.pitchInch());
        o.addProperty("blades", p.blades());
        o.addProperty("ct", p.thrustCoefficient());
        o.addProperty("cp", p.powerCoefficient());
        o.addProperty("material", p.material().key());
        if (p.stiffness() != p.material().defaultStiffness()) {
            o.addProperty("stiffness", p.stiffness());
        }
        if (!p.mount().equals(Mounts.PROP_UNIVERSAL)) {
            o.addProperty("mount", p.mount().toString());
        }
        p.reverseThrust().ifPresent(v -> o.addProperty("reverse_thrust", v));
    }

    private static BatteryDefinition battery(Identifier id, Basics b, JsonFields f) {
        final int cells = f.requireInt("cells");
        final int capacity = f.requireInt("capacity_mah");
        final double cellResistance = f.requireDouble("cell_resistance_ohm");
        final int cRating = f.requireInt("c_rating");
        // A missing chemistry falls back to BatteryDefinition.LIPO.
        final Identifier chemistry = f.optId("chemistry").orElse(BatteryDefinition.LIPO);
        final Optional<double[]> packSize = f.optVector("pack_mm", 3);
        final String connector = f.optString("connector").orElse("");
        if (f.problems().hasErrors()) {
            return null;
        }
        final BatteryDefinition.Builder bb = BatteryDefinition.builder(id).basics(b.resolve(1.0))
                .cells(cells).capacity(capacity).cellResistance(cellResistance)
                .cRating(cRating).chemistry(chemistry).connector(connector);
        packSize.ifPresent(v -> bb.packSize(new PackSize(v[0], v[1], v[2])));
        return bb.build();
    }

    private static void encodeBattery(BatteryDefinition p, JsonObject o) {
        o.addProperty("cells", p.cells());
        o.addProperty("capacity_mah", p.capacityMah());
        o.addProperty("cell_resistance_ohm", p.cellResistanceOhm());
        o.addProperty("c_rating", p.cRating());
        // Chemistry is always written, even when it is the LIPO default.
        o.addProperty("chemistry", p.chemistry().toString());
        p.packSize().ifPresent(v -> o.add("pack_mm", doubles(v.lengthMm(), v.widthMm(), v.heightMm())));
        if (!p.connector().isEmpty()) {
            o.addProperty("connector", p.connector());
        }
    }

    private static VideoDefinition video(Identifier id, Basics b, JsonFields f) {
        // Link is required; an unknown link key is an error listing the accepted keys.
        final VideoLink link = f.requireEnum("link", VideoLink::byKey, LINKS);
        final int latency = f.requireInt("latency_ms");
        final int range = f.requireInt("range_blocks");
        final double quality = f.requireDouble("image_quality");
        final OptionalDouble cameraWidth = f.optDouble("camera_width_mm");
        final OptionalDouble cameraFov = f.optDouble("camera_fov_deg");
        final int vtxPower = f.intOr("vtx_power_mw", 0);
        final OptionalDouble powerW = f.optDouble("power_w");
        // Missing VTX levels become an empty array, which encodeVideo leaves out.
        final int[] vtxLevels = f.optIntList("vtx_levels_mw").orElse(new int[0]);
        if (f.problems().hasErrors()) {
            return null;
        }
        final VideoDefinition.Builder vb = VideoDefinition.builder(id).basics(b.resolve(1.0))
                .link(link).latency(latency).range(range).imageQuality(quality)
                .vtxPower(vtxPower).vtxLevels(vtxLevels);
        cameraWidth.ifPresent(vb::cameraWidth);
        cameraFov.ifPresent(vb::cameraFov);
        powerW.ifPresent(vb::powerWatts);
        return vb.build();
    }

    private static void encodeVideo(VideoDefinition p, JsonObject o) {
        o.addProperty("link", p.link().key());
        o.addProperty("latency_ms", p.latencyMs());
        o.addProperty("range_blocks", p.rangeBlocks());
        o.addProperty("image_quality", p.imageQuality());
        o.addProperty("camera_width_mm", p.cameraWidthMm());
        p.cameraFovDeg().ifPresent(v -> o.addProperty("camera_fov_deg", v));
        if (p.vtxPowerMw() != 0) {
            o.addProperty("vtx_power_mw", p.vtxPowerMw());
        }
        p.powerW().ifPresent(v -> o.addProperty("power_w", v));
        // Levels are written only when at least one exists, mirroring the empty-array default on
        // decode.
        if (!p.vtxLevelsMw().isEmpty()) {
            final JsonArray levels = new JsonArray();
            p.vtxLevelsMw().forEach(levels::add);
            o.add("vtx_levels_mw", levels);
        }
    }

    private static AccessoryDefinition accessory(Identifier id, Basics b, JsonFields f) {
        final AccessorySlot slot = f.requireEnum("slot", AccessorySlot::byKey, SLOTS);
        final double[] size = f.requireVector("size_mm", 3);
        final double powerW = f.doubleOr("flight_battery_w", 0.0);
        final double frontal = f.doubleOr("frontal_area_m2", 0.0);
        final int leds = f.intOr("leds", 0);
        // A two-element array lets the lambda below assign both lens values, since it may only
        // capture effectively final locals.
        final double[] lens = {0.0, 0.0};
        f.optObject("lens").ifPresent(o -> {
            lens[0] = o.doubleOr("x_mm", 0.0);
            lens[1] = o.doubleOr("length_mm", 0.0);
            o.finish();
        });
        // actionCam returns empty once problems were recorded, and flatMap then leaves no camera;
        // the error check right below catches that case.
        final Optional<ActionCamDefinition> actionCam = f.optObject("action_cam").flatMap(PartJson::actionCam);
        if (f.problems().hasErrors()) {
            return null;
        }
        // size holds width, height and depth in that order, the same order encodeAccessory writes.
        final AccessoryDefinition.Builder ab = AccessoryDefinition.builder(id).basics(b.resolve(1.0))
                .slot(slot).size(size[0], size[1], size[2]).flightBatteryWatts(powerW)
                .frontalArea(frontal).leds(leds).lens(lens[0], lens[1]);
        actionCam.ifPresent(ab::actionCam);
        return ab.build();
    }

    /** Decodes the {@code "action_cam"} object; empty when problems were recorded. */
    private static Optional<ActionCamDefinition> actionCam(JsonFields f) {
        final int maxHeight = f.requireInt("max_height");
        final int maxFps = f.requireInt("max_fps");
        final boolean stabilization = f.boolOr("stabilization", false);
        final boolean horizonLevelling = f.boolOr("horizon_levelling", false);
        final double ownBatteryWh = f.doubleOr("own_battery_wh", 0.0);
        final double recordW = f.requireDouble("record_w");
        // Without max_record_w, the maximum recording power equals record_w.
        final double maxRecordW = f.optDouble("max_record_w").orElse(recordW);
        final double fov = f.requireDouble("fov_deg");
        final double imageQuality = f.requireDouble("image_quality");
        final double lowLightNoise = f.requireDouble("low_light_noise");
        // Records its own error and returns NaN on failure; the hasErrors check keeps NaN from
        // reaching the constructor.
        final double sensorIn = sensorInches(f);
        f.finish();
        if (f.problems().hasErrors()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ActionCamDefinition(maxHeight, maxFps, stabilization,
                    horizonLevelling, ownBatteryWh, recordW, maxRecordW, fov,
                    imageQuality, lowLightNoise, sensorIn));
        } catch (final IllegalArgumentException e) {
            // Constructor rejections are recorded at this object's own path.
            f.error("", rootMessage(e));
            return Optional.empty();
        }
    }

    /**
     * {@code sensor_in} accepts plain decimals ({@code 0.237}) or fractions
     * of an inch ({@code "1/2.8"}).
     */
    private static double sensorInches(JsonFields f) {
        final Optional<JsonElement> raw = f.raw("sensor_in");
        if (raw.isEmpty()) {
            f.error("sensor_in", "Pflichtfeld fehlt");
            return Double.NaN;
        }
        final JsonElement e = raw.get();
        // Numbers are accepted as they stand, so 0.237 comes back directly.
        final OptionalDouble number = JsonFields.number(e);
        if (number.isPresent()) {
            return number.getAsDouble();
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            final String text = e.getAsString().strip();
            // Only unit fractions are understood: "1/2.8" gives 1 / 2.8, about 0.357. A form like
            // "2/3" falls through to the error.
            if (text.startsWith("1/")) {
                try {
                    final double denominator = Double.parseDouble(text.substring(2));
                    // Rejects zero, negative and non-finite denominators. Double.parseDouble
                    // accepts "Infinity" and "NaN", so the finite check is needed.
                    if (denominator > 0 && Double.isFinite(denominator)) {
                        return 1.0 / denominator;
                    }
                } catch (final NumberFormatException ignored) {
                    // handled by the error below
                }
            }
        }
        f.error("sensor_in", "Zahl oder Bruch wie \"1/2.8\" erwartet, gefunden: " + e);
        // NaN marks the failure for the caller, whose hasErrors check stops it before
        // construction.
        return Double.NaN;
    }

    private static void encodeAccessory(AccessoryDefinition p, JsonObject o) {
        o.addProperty("slot", p.slot().key());
        o.add("size_mm", doubles(p.widthMm(), p.heightMm(), p.depthMm()));
        o.addProperty("flight_battery_w", p.flightBatteryWatts());
        o.addProperty("frontal_area_m2", p.frontalAreaM2());
        if (p.ledCount() != 0) {
            o.addProperty("leds", p.ledCount());
        }
        if (p.lensXMm() != 0.0 || p.lensLengthMm() != 0.0) {
            final JsonObject lens = new JsonObject();
            lens.addProperty("x_mm", p.lensXMm());
            lens.addProperty("length_mm", p.lensLengthMm());
            o.add("lens", lens);
        }
        p.actionCam().ifPresent(c -> {
            final JsonObject cj = new JsonObject();
            cj.addProperty("max_height", c.maxHeight());
            cj.addProperty("max_fps", c.maxFps());
            cj.addProperty("stabilization", c.stabilization());
            cj.addProperty("horizon_levelling", c.horizonLevelling());
            cj.addProperty("own_battery_wh", c.ownBatteryWh());
            cj.addProperty("record_w", c.recordWatts());
            cj.addProperty("max_record_w", c.maxRecordWatts());
            cj.addProperty("fov_deg", c.fovDegrees());
            cj.addProperty("image_quality", c.imageQuality());
            cj.addProperty("low_light_noise", c.lowLightNoise());
            // Always written as a plain decimal, never in fraction form; decode accepts both.
            cj.addProperty("sensor_in", c.sensorInches());
            o.add("action_cam", cj);
        });
    }

    /** {@code "#9b59b6"} or {@code "9b59b6"} → RGB int. */
    static OptionalInt parseColor(String text) {
        // The leading '#' is optional, so "#9b59b6" and "9b59b6" parse alike.
        final String hex = text.startsWith("#") ? text.substring(1) : text;
        // Exactly six hex digits are required; shorter forms such as "#fff" are rejected.
        if (hex.length() != 6) {
            return OptionalInt.empty();
        }
        try {
            // Example: "9b59b6" gives 155·65536 + 89·256 + 182 = 10181046.
            return OptionalInt.of(Integer.parseInt(hex, 16));
        } catch (final NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    // --- JSON helpers --------------------------------------------------------

    private static JsonArray ids(Iterable<Identifier> ids) {
        // Writes each identifier as its string form, in iteration order.
        final JsonArray array = new JsonArray();
        for (final Identifier id : ids) {
            array.add(id.toString());
        }
        return array;
    }

    private static JsonArray ints(int... values) {
        final JsonArray array = new JsonArray();
        for (final int v : values) {
            array.add(v);
        }
        return array;
    }

    private static JsonArray doubles(double... values) {
        final JsonArray array = new JsonArray();
        for (final double v : values) {
            // Each value is wrapped in a JsonPrimitive, keeping whatever decimal digits the double
            // has.
            array.add(new JsonPrimitive(v));
        }
        return array;
    }

    private static JsonArray vector(Vec3Mm v) {
        // Components in x, y, z order, the same order decode reads into Vec3Mm.
        return doubles(v.x(), v.y(), v.z());
    }

    /** Message of the innermost cause, or its class name when it has none. */
    static String rootMessage(Throwable t) {
        Throwable cause = t;
        // Walks down to the innermost cause and stops when the next cause is null or the throwable
        // itself.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        final String message = cause.getMessage();
        // A null or blank message falls back to the simple class name, so a bare
        // NullPointerException reports as "NullPointerException".
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }
}
