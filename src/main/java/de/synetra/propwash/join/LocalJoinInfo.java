package de.synetra.propwash.join;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.network.ProtocolVersionPayload;
import de.synetra.propwash.platform.ModMeta;
import de.synetra.propwash.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Assembles the locally known {@link JoinInfo}. Addon mods are found from the
 * non-builtin chemistries and parts in {@link PartIndex}, from mods depending on
 * Propwash, from bundled namespace notes and from declared addon summaries.
 */
public final class LocalJoinInfo {
    /** namespace -> owning mod id, noted when a definition registers. */
    private static final Map<String, String> BUNDLED = new ConcurrentHashMap<>();
    /** Descriptors declared by mods, keyed by mod id. */
    private static final Map<String, AddonInfo> DECLARED = new ConcurrentHashMap<>();

    /**
     * Null means the next get() rebuilds. noteBundled, declare and invalidate all reset it, so new
     * registrations show up in the next snapshot.
     */
    private static volatile @Nullable JoinInfo cached;

    private LocalJoinInfo() {
    }

    /** A non-builtin definition registered under this namespace: it belongs to an addon. */
    public static void noteBundled(String modId, String namespace) {
        // Propwash's own namespaces are never recorded as addon-owned.
        if (!"propwash".equals(modId)) {
            // putIfAbsent: the first mod to note a namespace keeps it, and later notes for that
            // namespace are ignored.
            BUNDLED.putIfAbsent(namespace, modId);
            cached = null;
        }
    }

    /** Declares summary metadata for an addon; invalid descriptors are ignored. */
    public static void declare(AddonInfo addon) {
        if (addon.valid()) {
            // A later descriptor for the same mod id replaces the earlier one.
            DECLARED.put(addon.modId(), addon);
            cached = null;
        }
    }

    /** Returns the current join info; it is only cached once the part index is frozen. */
    public static JoinInfo get() {
        // Read the volatile field once, so a reset by another thread between the check and the
        // return cannot yield null.
        JoinInfo current = cached;
        if (current != null) {
            return current;
        }
        current = build();
        // Before the freeze, definitions may still register. The result is returned but not kept,
        // so each call rebuilds until then.
        if (PartIndex.isFrozen()) {
            cached = current;
        }
        return current;
    }

    /** Drops the cached snapshot. */
    public static void invalidate() {
        cached = null;
    }

    private static JoinInfo build() {
        TreeSet<String> namespaces = new TreeSet<>();
        for (BatteryType.Chemistry chemistry : PartIndex.registeredChemistries()) {
            if (!PartIndex.isBuiltinChemistry(chemistry.id())) {
                namespaces.add(chemistry.id().getNamespace());
            }
        }
        for (PartInfo part : PartIndex.registered()) {
            if (!part.builtin()) {
                namespaces.add(part.id().getNamespace());
            }
        }

        // Sorted maps and sets keep the namespace lists and the addon order (by mod id) the same
        // on every build.
        Map<String, TreeSet<String>> byMod = new TreeMap<>();
        for (String namespace : namespaces) {
            String modId = owner(namespace);
            if (modId != null) {
                byMod.computeIfAbsent(modId, k -> new TreeSet<>()).add(namespace);
            }
        }

        Map<String, AddonInfo> addons = new TreeMap<>();
        for (ModMeta dependent : Services.PLATFORM.dependentMods("propwash")) {
            // Dependent mods are listed even when they own no namespace; they then get an empty
            // list.
            addons.put(dependent.id(), addon(dependent, byMod.get(dependent.id())));
        }
        // Mods that own addon namespaces without depending on Propwash.
        for (Map.Entry<String, TreeSet<String>> entry : byMod.entrySet()) {
            // Declared mods are skipped here so that their declared summary, added below, supplies
            // name, version and homepage.
            if (addons.containsKey(entry.getKey()) || DECLARED.containsKey(entry.getKey())) {
                continue;
            }
            // A namespace owner without platform metadata is left out.
            Services.PLATFORM.modMeta(entry.getKey())
                    .ifPresent(meta -> addons.put(meta.id(), addon(meta, entry.getValue())));
        }
        // Declared summaries fill the remaining gaps.
        for (AddonInfo declared : DECLARED.values()) {
            TreeSet<String> merged = new TreeSet<>(declared.namespaces());
            TreeSet<String> discovered = byMod.get(declared.modId());
            if (discovered != null) {
                merged.addAll(discovered);
            }
            // putIfAbsent: an entry from a dependent or owning mod wins over the declared summary.
            // The namespaces are the declared ones plus the discovered ones, e.g. declared [a]
            // with discovered [b] gives [a, b].
            addons.putIfAbsent(declared.modId(), new AddonInfo(declared.modId(), declared.name(),
                    declared.version(), declared.homepage(), new ArrayList<>(merged)));
        }
        // Propwash is never listed as its own addon, whichever loop added it.
        addons.remove("propwash");
        return new JoinInfo(Services.PLATFORM.getModVersion(), ProtocolVersionPayload.localProtocol(),
                builtinFingerprint(), new ArrayList<>(addons.values()));
    }

    private static AddonInfo addon(ModMeta meta, @Nullable TreeSet<String> namespaces) {
        List<String> value = namespaces == null ? List.of() : new ArrayList<>(namespaces);
        return new AddonInfo(meta.id(), meta.name(), meta.version(), meta.homepage(), value);
    }

    /** Resolves a namespace to the mod that owns it, or null for builtin/unknown. */
    private static @Nullable String owner(String namespace) {
        // Declared addons take precedence over bundled notes and the namespace guess.
        for (AddonInfo addon : DECLARED.values()) {
            // A declared addon also claims the namespace equal to its mod id. If two declared
            // addons claim one namespace, the first in DECLARED's iteration order wins.
            if (addon.namespaces().contains(namespace) || addon.modId().equals(namespace)) {
                return addon.modId();
            }
        }
        String bundled = BUNDLED.get(namespace);
        if (bundled != null) {
            return bundled;
        }
        // Checked after the declared and bundled lookups, so only those can give the propwash
        // namespace an owner.
        if ("propwash".equals(namespace)) {
            return null;
        }
        // Fall back to a mod whose id matches the namespace.
        return Services.PLATFORM.modMeta(namespace).isPresent() ? namespace : null;
    }

    /**
     * Fingerprint over the builtin chemistries and parts only.
     */
    public static String builtinFingerprint() {
        // One line per builtin definition, in registry iteration order: "chemistry|<id>|<hash>" or
        // "<kind key>|<id>|<hash>". Changing an id, a definition or the order changes the
        // fingerprint. Addon definitions never affect it.
        StringBuilder canonical = new StringBuilder();
        for (BatteryType.Chemistry chemistry : PartIndex.registeredChemistries()) {
            if (PartIndex.isBuiltinChemistry(chemistry.id())) {
                canonical.append("chemistry|").append(chemistry.id()).append('|')
                        .append(PartIndex.hashOf(chemistry.definition())).append('\n');
            }
        }
        for (PartInfo part : PartIndex.registered()) {
            if (part.builtin()) {
                canonical.append(part.definition().kind().key()).append('|').append(part.id())
                        .append('|').append(PartIndex.hashOf(part.definition())).append('\n');
            }
        }
        return PartIndex.hashOf(canonical.toString());
    }
}
