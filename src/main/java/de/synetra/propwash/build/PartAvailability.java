package de.synetra.propwash.build;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Blendet Teile und Zellchemien nach ihrem Namensraum aus.
 */
public final class PartAvailability {
    /** Namensräume, die nie ausgeschlossen werden können. */
    private static final Set<String> ALWAYS_ACTIVE = Set.of("propwash", "minecraft");

    /**
     * This set is only ever replaced whole by an unmodifiable set built in set(). Readers need no
     * lock, and one volatile read gives them a consistent set.
     */
    private static volatile Set<String> inactive = Set.of();

    private PartAvailability() {
    }

    /** Ob überhaupt Namensräume ausgeblendet werden. */
    public static boolean filtering() {
        return !inactive.isEmpty();
    }

    /** Aktuell ausgeblendete Namensräume. */
    public static Set<String> inactiveNamespaces() {
        return inactive;
    }

    public static boolean active(@Nullable String namespace) {
        // The set is read once so that both checks use the same set. A null namespace counts as
        // active.
        Set<String> current = inactive;
        return current.isEmpty() || namespace == null || !current.contains(namespace);
    }

    public static boolean active(@Nullable Identifier id) {
        return id == null || active(id.getNamespace());
    }

    /** Ob der Namensraum eines Teilschlüssels aktiv ist; unlesbare Schlüssel gelten als aktiv. */
    public static boolean activeKey(@Nullable String key) {
        if (!filtering() || key == null) return true;
        Identifier id = PartIndex.idOfKey(key);
        return id == null || active(id);
    }

    /** Wie {@link #activeKey}, für eine Id der Form namespace:path. */
    public static boolean activeNamespacedId(@Nullable String id) {
        if (!filtering() || id == null) return true;
        int colon = id.indexOf(':');
        // With no colon, or a colon in first place, the id counts as active. For "mymod:x" only
        // "mymod" is checked.
        return colon <= 0 || active(id.substring(0, colon));
    }

    /**
     * Ersetzt die Liste der ausgeblendeten Namensräume; leere Einträge und die
     * immer aktiven Namensräume werden übergangen.
     */
    public static synchronized void set(Collection<String> namespaces) {
        // The TreeSet drops duplicates. Null, empty, "propwash" and "minecraft" entries are never
        // stored, so those namespaces can never be hidden.
        TreeSet<String> clean = new TreeSet<>();
        for (String namespace : namespaces) {
            if (namespace != null && !namespace.isEmpty() && !ALWAYS_ACTIVE.contains(namespace)) {
                clean.add(namespace);
            }
        }
        inactive = Set.copyOf(clean);
    }

    /** Blendet nichts mehr aus. */
    public static void clear() {
        set(List.of());
    }
}
