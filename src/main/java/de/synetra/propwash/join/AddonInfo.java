/*
 * Normalizes an add-on description: the id, name, version and homepage pass through SafeText. The
 * namespaces become a sorted list of at most 32 non-empty entries with no duplicates.
 */
package de.synetra.propwash.join;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Beschreibung eines Add-ons mit bereinigten Texten und seinen Namensräumen, sortiert und begrenzt.
 */
public record AddonInfo(String modId, String name, String version, String homepage, List<String> namespaces) {
    public static final int MAX_ID = 64;
    public static final int MAX_NAME = 96;
    public static final int MAX_VERSION = 64;
    public static final int MAX_NAMESPACES = 32;

    public AddonInfo {
        // A null id becomes empty, which valid() then reports as invalid.
        modId = SafeText.namespace(modId == null ? "" : modId.strip());
        name = SafeText.clean(name, MAX_NAME);
        version = SafeText.clean(version, MAX_VERSION);
        homepage = SafeText.url(homepage);
        TreeSet<String> clean = new TreeSet<>();
        if (namespaces != null) {
            for (String namespace : namespaces) {
                String value = SafeText.namespace(namespace);
                // The cap counts accepted entries in input order, so with 40 distinct namespaces
                // the first 32 given survive and only then get sorted.
                if (!value.isEmpty() && clean.size() < MAX_NAMESPACES) {
                    clean.add(value);
                }
            }
        }
        namespaces = List.copyOf(new ArrayList<>(clean));
    }

    /** Anzeigename: der Name, ersatzweise die ID. */
    public String displayName() {
        // A blank name falls back to the id.
        return name.isBlank() ? modId : name;
    }

    public boolean valid() {
        return !modId.isEmpty();
    }
}
