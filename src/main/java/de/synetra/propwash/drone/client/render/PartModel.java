package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Item-Modell eines Bauteils, adressiert über
 * {@code items/drone_render/{kategorie}/{key}.json}; im konventionellen Fall
 * gehört dazu {@code models/part/{kategorie}/{key}.json}.
 */
public final class PartModel {
    /** Pfad-Präfix der Item-Modelle. */
    public static final String ITEM_PREFIX = "drone_render/";
    public static final String BLUR_SUFFIX = "_blur";
    public static final String CCW_SUFFIX = "_ccw";
    public static final String WORN_SUFFIX = PropDamage.WORN.suffix();
    public static final String DAMAGED_SUFFIX = PropDamage.DAMAGED.suffix();
    public static final String BROKEN_SUFFIX = PropDamage.BROKEN.suffix();
    public static final String PAINT_SUFFIX = "_paint";
    public static final String UNDER_SUFFIX = "_under";

    /** Eindeutige Instanz je Item-Modell-ID. */
    private static final Map<Identifier, PartModel> INTERNED = new ConcurrentHashMap<>();

    private static final Map<PartInfo, PartModel> BASE = new ConcurrentHashMap<>();
    private static final Map<AccessoryMount, PartModel> BASES = new EnumMap<>(AccessoryMount.class);

    // Halteteile der Zubehör-Montagearten, die einen eigenen Sockel haben.
    static {
        // INTERNED is declared above this block, and static initialisers run in text order, so
        // intern works here. BASES is written only here and only read afterwards.
        for (AccessoryMount mount : AccessoryMount.values()) {
            if (mount.hasBase()) {
                BASES.put(mount, intern(Identifier.fromNamespaceAndPath("propwash",
                        ITEM_PREFIX + PartKind.ACCESSORY.key() + "/mount_" + mount.key())));
            }
        }
    }

    /** Modell-Basispfad unter assets/NS/models/: {@code part/{ort}.json}. */
    public static final String MODEL_PREFIX = "part/";

    private final Identifier itemModelId;
    /** Kategorie im Itempfad, leer ohne Kategorie. */
    private final String category;
    /** Letztes Pfadsegment. */
    private final String key;
    private final String name;
    private final @Nullable Identifier modelFile;
    private final Identifier itemModelFile;

    private PartModel(Identifier itemModelId) {
        this.itemModelId = itemModelId;
        String path = itemModelId.getPath();
        String local = path.startsWith(ITEM_PREFIX)
                ? path.substring(ITEM_PREFIX.length()) : path;
        int slash = local.indexOf('/');
        // A path is conventional only with the prefix and exactly one slash after it. For example,
        // drone_render/motor/x gives category "motor", key "x" and model file
        // models/part/motor/x.json. drone_render/a/b/c has a model file of null.
        boolean conventional = path.startsWith(ITEM_PREFIX) && slash > 0
                && slash == local.lastIndexOf('/');
        this.category = slash > 0 ? local.substring(0, slash) : "";
        this.key = local.substring(local.lastIndexOf('/') + 1);
        String ns = itemModelId.getNamespace();
        // Outside the propwash namespace the name keeps the namespace, as in foo:custom/a/b.
        this.name = "propwash".equals(ns) ? local : ns + ":" + local;
        this.modelFile = conventional
                ? Identifier.fromNamespaceAndPath(ns, "models/" + MODEL_PREFIX + local + ".json") : null;
        this.itemModelFile = Identifier.fromNamespaceAndPath(ns, "items/" + path + ".json");
    }

    /** Eindeutige Instanz je Item-Modell-ID. */
    static PartModel intern(Identifier itemModelId) {
        // PartModel does not override equals or hashCode, so deduplication in LinkedHashSet relies
        // on this one-instance-per-id rule.
        return INTERNED.computeIfAbsent(itemModelId, PartModel::new);
    }

    /**
     * Basismodell eines Bauteils.
     *
     * @throws IllegalArgumentException wenn {@code part} {@code null} ist
     */
    public static PartModel of(PartInfo part) {
        // This explicit check matters because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (part == null) {
            throw new IllegalArgumentException("Unbekanntes Bauteil: null");
        }
        return BASE.computeIfAbsent(part, PartModel::baseOf);
    }

    /** Standard-Item-Modell-ID eines Bauteils: {@code drone_render/{art}/{pfad}}. */
    public static Identifier defaultItemModelId(Identifier partId, PartKind kind) {
        return Identifier.fromNamespaceAndPath(partId.getNamespace(), ITEM_PREFIX + kind.key() + "/" + partId.getPath());
    }

    /** Eigenes Render-Modell der Definition, sonst die Standard-ID. */
    private static PartModel baseOf(PartInfo part) {
        return intern(part.definition().basics().visual().renderModel()
                .orElseGet(() -> defaultItemModelId(part.id(), part.definition().kind())));
    }

    /** Propeller-Modell, optional gegenläufig. */
    public static PartModel prop(PropType prop, boolean counterClockwise) {
        PartModel base = of(prop);
        return counterClockwise ? base.variant(CCW_SUFFIX) : base;
    }

    /** Propeller-Modell einer Schadensstufe, optional gegenläufig. */
    public static PartModel prop(PropType prop, boolean counterClockwise, PropDamage damage) {
        // NONE and null map to the plain or counter-clockwise model with no damage suffix.
        if (damage == null || damage == PropDamage.NONE) {
            return prop(prop, counterClockwise);
        }
        // The damage suffix comes before _ccw. Asset files must be named in that order.
        return of(prop).variant(damage.suffix() + (counterClockwise ? CCW_SUFFIX : ""));
    }

    /** Unterseiten-Variante einer Batterie. */
    public static PartModel batteryUnder(BatteryType battery) {
        return of(battery).variant(UNDER_SUFFIX);
    }

    /** Bewegungsunschärfe-Variante eines Propellers. */
    public static PartModel blur(PropType prop) {
        return of(prop).variant(BLUR_SUFFIX);
    }

    /** Halteteil einer Montageart, falls sie eines hat. */
    public static Optional<PartModel> base(AccessoryMount mount) {
        return Optional.ofNullable(BASES.get(mount));
    }

    /**
     * Alle Modelle eines Bauteils: das Basismodell, bei Propellern zusätzlich
     * gegenläufig, Unschärfe und alle Schadensstufen in beiden Drehrichtungen.
     */
    public static List<PartModel> variants(PartInfo part) {
        PartModel base = of(part);
        if (part instanceof PropType prop) {
            List<PartModel> out = new java.util.ArrayList<>(9);
            out.add(base);
            // Order: base, counter-clockwise, blur, then each damage stage in both directions.
            out.add(prop(prop, true));
            out.add(blur(prop));
            for (PropDamage damage : PropDamage.values()) {
                if (damage != PropDamage.NONE) {
                    out.add(prop(prop, false, damage));
                    out.add(prop(prop, true, damage));
                }
            }
            return out;
        }
        return List.of(base);
    }

    /** Modelle aller mitgelieferten Bauteile und Halteteile; einmal berechnet. */
    public static List<PartModel> all() {
        // Racing first calls may each build the list, and the last write wins. Parts registered
        // after the first call are not included.
        List<PartModel> list = shipped;
        if (list == null) {
            Set<PartModel> models = new LinkedHashSet<>();
            for (PartKind kind : PartKind.values()) {
                for (PartInfo part : PartIndex.registered(kind)) {
                    if (part.builtin()) {
                        models.addAll(variants(part));
                    }
                }
            }
            models.addAll(BASES.values());
            list = Collections.unmodifiableList(new ArrayList<>(models));
            shipped = list;
        }
        return list;
    }

    /** {@link #all()} plus die Modelle aller registrierten Bauteile. */
    public static List<PartModel> known() {
        // Unlike all(), this is rebuilt on every call and reflects the current registry.
        Set<PartModel> models = new LinkedHashSet<>(all());
        for (PartInfo part : PartIndex.registered()) {
            models.addAll(variants(part));
        }
        return List.copyOf(models);
    }

    /** Variante mit angehängtem Suffix; ohne Suffix dieses Modell. */
    public PartModel variant(String suffix) {
        // withSuffix appends to the last path segment, so the key changes too. For example, prop/p
        // becomes prop/p_ccw.
        return suffix == null || suffix.isEmpty() ? this : intern(itemModelId.withSuffix(suffix));
    }

    /** Lack-Variante; bleibt unverändert, wenn sie es schon ist. */
    public PartModel paintVariant() {
        // Checking the key keeps repeated calls from stacking _paint_paint.
        return key.endsWith(PAINT_SUFFIX) ? this : variant(PAINT_SUFFIX);
    }

    /** Name: lokaler Pfad im Standardnamensraum, sonst {@code ns:pfad}. */
    public String name() {
        return name;
    }

    public String namespace() {
        return itemModelId.getNamespace();
    }

    /** Kategorie des Modellpfads. */
    public String category() {
        return category;
    }

    /** Letztes Pfadsegment. */
    public String key() {
        return key;
    }

    /** Modelldatei im konventionellen Fall, sonst {@code null}. */
    public @Nullable Identifier modelFile() {
        return modelFile;
    }

    public Identifier itemModelId() {
        return itemModelId;
    }

    /** Pfad der Item-Modell-Datei. */
    public Identifier itemModelFile() {
        return itemModelFile;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Zwischenspeicher für {@link #all()}. */
    private static volatile @Nullable List<PartModel> shipped;
}
