/*
 * Keeps one registry of part definitions per PartKind and one of cell chemistries. Built-ins
 * arrive through addBuiltin and addBuiltinChemistry, and addons arrive through register and
 * registerChemistry until freeze(). Every write runs under LOCK and then republishes an immutable
 * snapshot list through a volatile field, so readers never lock. all, byId and chemistries hide
 * namespaces that PartAvailability marks inactive, while the registered* methods and fingerprint
 * see everything. Unknown addon keys resolve to cached placeholder parts, which copy a built-in
 * substitute's definition under the foreign id.
 */
package de.synetra.propwash.build;

import de.synetra.propwash.api.part.AccessoryDefinition;
import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.api.part.BatteryDefinition;
import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.MotorDefinition;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.PropDefinition;
import de.synetra.propwash.api.part.StackDefinition;
import de.synetra.propwash.api.part.VideoDefinition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Register aller Bauteile und Zellchemien, eingebaute zuerst, danach die der Addons.
 */
public final class PartIndex {
    public static final String DEFAULT_NAMESPACE = "propwash";
    public static final String MISSING_NAME = "MISSING";

    /**
     * The limit is measured on keyOf, so an addon's namespace, colon and path all count toward the
     * 128 characters.
     */
    public static final int MAX_KEY_LENGTH = 128;
    /**
     * The path may not contain uppercase letters or '/'. For example, "mymod:Big" and "mymod:a/b"
     * both fail.
     */
    private static final Pattern PATH = Pattern.compile("[a-z0-9_.-]+");

    /** Schützt Anmeldung und Einfrieren. */
    private static final Object LOCK = new Object();

    /** Alle Teile je Art, eingebaute zuerst, zugereiste danach sortiert. */
    private static final Map<PartKind, Slot> SLOTS = new EnumMap<>(PartKind.class);
    /**
     * This map is shared by all kinds, so an id can be registered under only one kind.
     */
    private static final Map<Identifier, PartInfo> BY_ID = new ConcurrentHashMap<>();
    private static final Set<Identifier> BUILTIN = ConcurrentHashMap.newKeySet();
    private static final Set<Identifier> BUILTIN_CHEMISTRY = ConcurrentHashMap.newKeySet();
    private static final Map<Identifier, BatteryType.Chemistry> CHEMISTRY_BY_ID = new ConcurrentHashMap<>();
    /**
     * This list and the next are plain lists that change only under LOCK. Readers use
     * chemistrySnapshot instead.
     */
    private static final List<BatteryType.Chemistry> BUILTIN_CHEMISTRIES = new ArrayList<>();
    private static final List<BatteryType.Chemistry> EXTRA_CHEMISTRIES = new ArrayList<>();

    /** Platzhalter je Art, Steckplatz und Id. */
    private static final Map<String, PartInfo> MISSING = new ConcurrentHashMap<>();

    /**
     * Orders addon parts by sortOrder first. With equal sortOrder, "alpha:z" comes before "beta:a"
     * because the namespace is compared before the path.
     */
    private static final Comparator<PartInfo> EXTRA_ORDER = Comparator
            .comparingInt((PartInfo p) -> p.definition().basics().sortOrder())
            .thenComparing(p -> p.id().getNamespace())
            .thenComparing(p -> p.id().getPath());

    /** Reihenfolge zugereister Zellchemien: nach Namensraum, dann Pfad. */
    private static final Comparator<BatteryType.Chemistry> EXTRA_CHEMISTRY_ORDER = Comparator
            .comparing((BatteryType.Chemistry c) -> c.id().getNamespace())
            .thenComparing(c -> c.id().getPath());

    /** Zellchemien, eingebaute zuerst, danach zugereiste. */
    private static volatile List<BatteryType.Chemistry> chemistrySnapshot = List.of();

    static {
        // Every kind gets a Slot up front, so SLOTS.get(kind) never returns null later.
        for (PartKind kind : PartKind.values()) SLOTS.put(kind, new Slot());
    }

    private PartIndex() {
    }

    /**
     * Berührt je ein eingebautes Teil jeder Klasse, damit diese Klassen geladen
     * und ihre Teile angemeldet sind.
     */
    public static void ensureBuiltins() {
        // Reading one constant from each part class forces that class to initialise, which is how
        // its built-ins reach addBuiltin before any lookup.
        Object[] touched = {
                BatteryType.Chemistry.LIPO, FrameType.WHOOP_65, StackType.AIO_WHOOP,
                MotorType.M0802_22000, PropType.P31_4B, VideoType.ANALOG_NANO,
                BatteryType.B1S_300_HV, AccessoryType.LED_STRIP
        };
        assert touched.length > 0;
    }

    /**
     * Runs add under LOCK because add changes unsynchronised ArrayLists inside the Slot.
     */
    static void addBuiltin(PartInfo part) {
        synchronized (LOCK) {
            add(part, true);
        }
    }

    static void addBuiltinChemistry(BatteryType.Chemistry chemistry) {
        synchronized (LOCK) {
            addChemistry(chemistry, true);
        }
    }

    /**
     * Skips ensureBuiltins and the availability filter, and returns null for an unknown id.
     */
    static BatteryType.@Nullable Chemistry chemistryDirect(Identifier id) {
        return CHEMISTRY_BY_ID.get(id);
    }

    /** Erzeugt ein Teil aus der Definition, ohne es anzumelden. */
    public static PartInfo detached(PartDefinition definition) {
        ensureBuiltins();
        return create(definition, false);
    }

    private static PartInfo create(PartDefinition definition, boolean missing) {
        // Regular parts get a null name and placeholders get MISSING_NAME. The missing flag is
        // passed on so PartInfo.missing() can tell them apart.
        String name = missing ? MISSING_NAME : null;
        // The switch has no default case, so it compiles only because these seven cases cover
        // every PartDefinition.
        return switch (definition) {
            case FrameDefinition d -> new FrameType(d, name, missing);
            case StackDefinition d -> new StackType(d, name, missing);
            case MotorDefinition d -> new MotorType(d, name, missing);
            case PropDefinition d -> new PropType(d, name, missing);
            case VideoDefinition d -> new VideoType(d, name, missing);
            case BatteryDefinition d -> new BatteryType(d, name, missing);
            case AccessoryDefinition d -> new AccessoryType(d, name, missing);
        };
    }

    /** Meldet ein Teil eines Addons an; nur vor dem Einfrieren erlaubt. */
    public static PartInfo register(PartDefinition definition) {
        ensureBuiltins();
        validateId(definition.id(), "Bauteil");
        // This early check avoids building a part once the registry is frozen. The check under
        // LOCK below is the one that decides, since another thread can freeze in between.
        if (frozen) throw frozenError(definition.id());
        PartInfo part = detached(definition);
        synchronized (LOCK) {
            if (frozen) throw frozenError(definition.id());
            add(part, false);
        }
        return part;
    }

    /** Meldet eine Zellchemie eines Addons an; nur vor dem Einfrieren erlaubt. */
    public static BatteryType.Chemistry registerChemistry(CellChemistry definition) {
        ensureBuiltins();
        validateId(definition.id(), "Zellchemie");
        // Unlike register, there is only the locked frozen check. The chemistry is therefore built
        // even when registration is about to fail.
        BatteryType.Chemistry chemistry = new BatteryType.Chemistry(definition, null);
        synchronized (LOCK) {
            if (frozen) throw frozenError(definition.id());
            addChemistry(chemistry, false);
        }
        return chemistry;
    }

    /**
     * Prüft Namensraum, Pfad und Länge einer Addon-Id.
     */
    public static void validateId(Identifier id, String what) {
        // Ids in "propwash" are refused here, so addons cannot take a built-in id. Built-ins
        // bypass this check through addBuiltin.
        if (DEFAULT_NAMESPACE.equals(id.getNamespace())) {
            throw new IllegalArgumentException(what + " " + id
                    + ": Der Namensraum " + DEFAULT_NAMESPACE + " gehört den eingebauten Teilen, "
                    + "Addons melden ihre Teile unter der eigenen Mod-Id an");
        }
        if (!PATH.matcher(id.getPath()).matches()) {
            throw new IllegalArgumentException(what + " " + id
                    + ": Der Pfad darf nur a–z, 0–9, _, . und - enthalten (keine Unterordner mit /)");
        }
        // Runs after the path check. For example, an addon id of 129 characters in "ns:path" form
        // is rejected even if its path alone is short.
        if (keyOf(id).length() > MAX_KEY_LENGTH) {
            throw new IllegalArgumentException(what + " " + id + ": Id ist länger als " + MAX_KEY_LENGTH + " Zeichen");
        }
    }

    /**
     * Declared volatile so that register, isFrozen and readers outside LOCK see the flag once
     * freeze sets it.
     */
    private static volatile boolean frozen;

    /** Friert das Register ein; liefert nur beim ersten Aufruf true. */
    public static boolean freeze() {
        ensureBuiltins();
        synchronized (LOCK) {
            // A second or later call returns false and changes nothing.
            if (frozen) return false;
            frozen = true;
            return true;
        }
    }

    public static boolean isFrozen() {
        return frozen;
    }

    public static boolean isBuiltin(Identifier id) {
        ensureBuiltins();
        return BUILTIN.contains(id);
    }

    public static boolean isBuiltinChemistry(Identifier id) {
        ensureBuiltins();
        return BUILTIN_CHEMISTRY.contains(id);
    }

    public static List<PartInfo> all(PartKind kind) {
        ensureBuiltins();
        List<PartInfo> snapshot = SLOTS.get(kind).snapshot;
        // When nothing is hidden, the immutable snapshot is returned as is. Otherwise a filtered
        // copy is built on each call.
        return PartAvailability.filtering() ? activeOnly(snapshot) : snapshot;
    }

    /** Aktive Teile aller Arten. */
    public static List<PartInfo> all() {
        ensureBuiltins();
        List<PartInfo> out = new ArrayList<>();
        for (PartKind kind : PartKind.values()) out.addAll(all(kind));
        // The result concatenates the kinds in PartKind declaration order.
        return List.copyOf(out);
    }

    /** Alle angemeldeten Teile einer Art, ohne Filter. */
    public static List<PartInfo> registered(PartKind kind) {
        ensureBuiltins();
        return SLOTS.get(kind).snapshot;
    }

    /** Alle angemeldeten Teile aller Arten, ohne Filter. */
    public static List<PartInfo> registered() {
        ensureBuiltins();
        List<PartInfo> out = new ArrayList<>();
        for (PartKind kind : PartKind.values()) out.addAll(SLOTS.get(kind).snapshot);
        return List.copyOf(out);
    }

    /** Angemeldetes Teil zur Id, ohne Filter. */
    public static Optional<PartInfo> registeredById(Identifier id) {
        ensureBuiltins();
        // The null check matters because ConcurrentHashMap.get(null) throws a
        // NullPointerException.
        return id == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(id));
    }

    private static List<PartInfo> activeOnly(List<PartInfo> parts) {
        List<PartInfo> out = new ArrayList<>(parts.size());
        for (PartInfo part : parts) {
            if (PartAvailability.active(part.id())) out.add(part);
        }
        return List.copyOf(out);
    }

    /**
     * The cast is not checked. The caller must pick a T that matches the kind, or a
     * ClassCastException appears where an element is used.
     */
    @SuppressWarnings("unchecked")
    static <T extends PartInfo> List<T> typed(PartKind kind) {
        return (List<T>) all(kind);
    }

    public static Optional<PartInfo> byId(Identifier id) {
        ensureBuiltins();
        // A registered part in an inactive namespace comes back as empty, just like an unknown id.
        return id != null && PartAvailability.active(id)
                ? Optional.ofNullable(BY_ID.get(id))
                : Optional.empty();
    }

    public static <T extends PartInfo> Optional<T> byId(Class<T> type, Identifier id) {
        return byId(id).filter(type::isInstance).map(type::cast);
    }

    public static Optional<PartInfo> byKey(String key) {
        // A key without a colon is read in the default namespace: "fan" looks up propwash:fan,
        // while "mymod:fan" is parsed as given.
        Identifier id = idOfKey(key);
        return id == null ? Optional.empty() : byId(id);
    }

    public static <T extends PartInfo> Optional<T> byKey(Class<T> type, String key) {
        return byKey(key).filter(type::isInstance).map(type::cast);
    }

    /** Platzhalter für ein unbekanntes Teil. */
    public static PartInfo missing(PartKind kind, Identifier id) {
        return missing(kind, id, null);
    }

    /**
     * Platzhalter für ein unbekanntes Teil, aufgebaut aus dem Ersatzteil der Art
     * mit der fremden Id; Zubehör ohne Steckplatz gilt als unten.
     */
    public static PartInfo missing(PartKind kind, Identifier id, @Nullable AccessorySlot slot) {
        ensureBuiltins();
        // The slot only matters for accessories. For any other kind it is dropped even when
        // passed, so those placeholders do not split by slot.
        AccessorySlot resolvedSlot = kind == PartKind.ACCESSORY
                ? (slot == null ? AccessorySlot.BOTTOM : slot) : null;
        // The cache key has the form kind key | slot key | id. The same foreign id under another
        // kind or slot therefore gets its own placeholder, and computeIfAbsent reuses that
        // placeholder on later calls.
        String cacheKey = kind.key() + "|" + (resolvedSlot == null ? "" : resolvedSlot.key()) + "|" + id;
        return MISSING.computeIfAbsent(cacheKey,
                ignored -> create(Definitions.withId(substitute(kind, resolvedSlot).definition(), id), true));
    }

    /**
     * Löst einen Schlüssel auf. Bekannte Teile nur bei passender Art und passendem
     * Steckplatz, unbekannte Addon-Teile werden zu Platzhaltern.
     */
    public static Optional<PartInfo> resolveOrMissing(PartKind kind, String key, @Nullable AccessorySlot slot) {
        Identifier id = idOfKey(key);
        // Keys that cannot be parsed or are too long resolve to nothing, not to a placeholder.
        if (id == null || keyOf(id).length() > MAX_KEY_LENGTH) return Optional.empty();
        Optional<PartInfo> known = byId(id);
        if (known.isPresent()) {
            PartInfo part = known.get();
            // The slot is checked only when a slot is requested and the part is an accessory.
            boolean slotFits = slot == null || !(part instanceof AccessoryType accessory)
                    || accessory.definition().slot() == slot;
            // A known id of the wrong kind or slot gives empty rather than a placeholder.
            return part.definition().kind() == kind && slotFits ? known : Optional.empty();
        }
        // Unknown built-in ids get no placeholder. An addon id in an inactive namespace fails byId
        // above, so it does become a placeholder.
        if (DEFAULT_NAMESPACE.equals(id.getNamespace())) return Optional.empty();
        return Optional.of(missing(kind, id, slot));
    }

    public static <T extends PartInfo> Optional<T> resolveOrMissing(Class<T> type, PartKind kind, String key) {
        return resolveOrMissing(kind, key, null).filter(type::isInstance).map(type::cast);
    }

    /** Eingebautes Ersatzteil je Art und Steckplatz. */
    public static PartInfo substitute(PartKind kind, @Nullable AccessorySlot slot) {
        // Placeholders take their definition from these parts. For accessories, the TOP slot picks
        // ACTION_CAM_LIGHT, and BOTTOM or null picks LED_STRIP.
        return switch (kind) {
            case FRAME -> FrameType.FREESTYLE_5;
            case STACK -> StackType.STACK_30;
            case MOTOR -> MotorType.M2207_1750;
            case PROP -> PropType.P51_3B;
            case VIDEO -> VideoType.ANALOG_RACE;
            case BATTERY -> BatteryType.B6S_1300;
            case ACCESSORY -> slot == AccessorySlot.TOP
                    ? AccessoryType.ACTION_CAM_LIGHT : AccessoryType.LED_STRIP;
        };
    }

    /** Schlüssel ohne Namensraum gehören zu {@value #DEFAULT_NAMESPACE}. */
    public static @Nullable Identifier idOfKey(String key) {
        if (key == null || key.isEmpty()) return null;
        // Returns null when the text is not a valid Identifier, so callers get null for bad keys
        // instead of an exception.
        return key.indexOf(':') >= 0
                ? Identifier.tryParse(key) : Identifier.tryBuild(DEFAULT_NAMESPACE, key);
    }

    public static String keyOf(Identifier id) {
        // This is the inverse of idOfKey: propwash:fan becomes "fan", and mymod:fan stays
        // "mymod:fan".
        return DEFAULT_NAMESPACE.equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    /** Alle aktiven Zellchemien, eingebaute zuerst. */
    public static List<BatteryType.Chemistry> chemistries() {
        ensureBuiltins();
        List<BatteryType.Chemistry> snapshot = chemistrySnapshot;
        // Same fast path as all(kind): the unfiltered snapshot is returned when nothing is hidden.
        if (!PartAvailability.filtering()) return snapshot;
        List<BatteryType.Chemistry> out = new ArrayList<>(snapshot.size());
        for (BatteryType.Chemistry c : snapshot) {
            if (PartAvailability.active(c.id())) out.add(c);
        }
        return List.copyOf(out);
    }

    /** Wie {@link #chemistries()}, aber ohne Filter. */
    public static List<BatteryType.Chemistry> registeredChemistries() {
        ensureBuiltins();
        return chemistrySnapshot;
    }

    public static Optional<BatteryType.Chemistry> chemistry(Identifier id) {
        ensureBuiltins();
        return id != null && PartAvailability.active(id)
                ? Optional.ofNullable(CHEMISTRY_BY_ID.get(id))
                : Optional.empty();
    }

    /** SHA-256 über alle angemeldeten Zellchemien und Teile. */
    public static String fingerprint() {
        ensureBuiltins();
        // Hashes unfiltered lists, so hiding a namespace does not change the fingerprint.
        // Registering, removing or reordering any definition does change it.
        return fingerprint(chemistrySnapshot, registered());
    }

    static String fingerprint(List<BatteryType.Chemistry> chemistries, Iterable<PartInfo> parts) {
        StringBuilder text = new StringBuilder();
        // Each definition contributes its toString text, followed by a newline.
        for (BatteryType.Chemistry chemistry : chemistries) text.append(chemistry.definition()).append('\n');
        for (PartInfo part : parts) text.append(part.definition()).append('\n');
        return sha256(text.toString());
    }

    /** Die ersten 16 Hex-Zeichen des SHA-256 einer Definition. */
    public static String hashOf(Object definition) {
        // Sixteen hex characters keep 64 of the 256 bits.
        return sha256(String.valueOf(definition)).substring(0, 16);
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only guards the checked
            // exception.
            throw new IllegalStateException("SHA-256 fehlt", e);
        }
    }

    // ########## Implementation ##########

    private static void add(PartInfo part, boolean builtin) {
        Identifier id = part.id();
        // The lookup uses the shared map, so a duplicate is rejected even when it belongs to
        // another kind.
        PartInfo existing = BY_ID.get(id);
        if (existing != null) {
            throw new IllegalArgumentException("Bauteil doppelt angemeldet: " + id
                    + " (schon vorhanden als " + existing.definition().kind().key() + ")");
        }
        Slot slot = SLOTS.get(part.definition().kind());
        if (builtin) {
            slot.builtins.add(part);
            BUILTIN.add(id);
        } else {
            slot.extras.add(part);
            // The addon list is re-sorted after every addition, so each snapshot follows
            // EXTRA_ORDER regardless of registration order.
            slot.extras.sort(EXTRA_ORDER);
        }
        List<PartInfo> snapshot = new ArrayList<>(slot.builtins.size() + slot.extras.size());
        snapshot.addAll(slot.builtins);
        snapshot.addAll(slot.extras);
        // The new id becomes visible through byId first, and the rebuilt list then replaces the
        // slot's snapshot in one volatile write.
        BY_ID.put(id, part);
        slot.snapshot = List.copyOf(snapshot);
    }

    /** Wie {@link #add}, für Zellchemien. */
    private static void addChemistry(BatteryType.Chemistry chemistry, boolean builtin) {
        Identifier id = chemistry.id();
        // A duplicate is refused before any collection changes, so a failed call leaves the
        // chemistry state untouched.
        if (CHEMISTRY_BY_ID.containsKey(id)) {
            throw new IllegalArgumentException("Zellchemie doppelt angemeldet: " + id);
        }
        CHEMISTRY_BY_ID.put(id, chemistry);
        if (builtin) {
            BUILTIN_CHEMISTRY.add(id);
            BUILTIN_CHEMISTRIES.add(chemistry);
        } else {
            EXTRA_CHEMISTRIES.add(chemistry);
        }
        // The whole ordered list is rebuilt on every addition and published through the volatile
        // field.
        chemistrySnapshot = chemistryOrder(BUILTIN_CHEMISTRIES, EXTRA_CHEMISTRIES);
    }

    /** Eingebaute vorn, zugereiste danach nach Namensraum und Pfad. */
    static List<BatteryType.Chemistry> chemistryOrder(List<BatteryType.Chemistry> builtins,
                                                      List<BatteryType.Chemistry> extras) {
        // Sorts a copy, so the caller's list keeps its registration order. Built-ins are not
        // sorted and stay in the order they were added.
        List<BatteryType.Chemistry> sorted = new ArrayList<>(extras);
        sorted.sort(EXTRA_CHEMISTRY_ORDER);
        List<BatteryType.Chemistry> order = new ArrayList<>(builtins.size() + sorted.size());
        order.addAll(builtins);
        order.addAll(sorted);
        return List.copyOf(order);
    }

    private static IllegalStateException frozenError(Identifier id) {
        return new IllegalStateException("Bauteil-Register ist eingefroren, " + id
                + " kommt zu spät. Bauteile nur während der Mod-Initialisierung anmelden "
                + "(Fabric onInitialize, NeoForge Mod-Konstruktor)");
    }

    /** Eingebaute und zugereiste Teile einer Art samt zusammengefügter Liste. */
    private static final class Slot {
        private final List<PartInfo> builtins = new ArrayList<>();
        private final List<PartInfo> extras = new ArrayList<>();
        /**
         * Volatile so that lock-free readers see each newly published list.
         */
        private volatile List<PartInfo> snapshot = List.of();
    }
}
