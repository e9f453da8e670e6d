package de.synetra.propwash.guide.scene;

import java.util.Set;

/** Welche Items zu einer Szene im Handbuch gehören. */
public record ItemMatch(Set<String> ids, boolean anyPart) {

    public static final ItemMatch NONE = new ItemMatch(Set.of(), false);

    public ItemMatch {
        // Immutable copy; Set.copyOf throws on a null set or null ids.
        ids = Set.copyOf(ids);
    }

    /** Gilt die Szene für dieses Item? {@code isPart} sagt, ob es ein Bauteil ist. */
    public boolean matches(String itemId, boolean isPart) {
        // && binds tighter than ||, so a listed id always matches; otherwise only parts match, and
        // only when anyPart is set.
        return ids.contains(itemId) || anyPart && isPart;
    }
}
