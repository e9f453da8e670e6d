/*
 * Keeps a named list of share codes in a JSON config called "creative_templates", loaded lazily by
 * get. save and delete change the shared list and write it back through CONFIG. validate, handed
 * to JsonConfig as its validator, rebuilds the list from entries whose code still decodes, with
 * cleaned, unique, non-empty names and at most 64 entries. Entries store the encoded code rather
 * than the spec, so spec() decodes anew on each call.
 */
package de.synetra.propwash.creative.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.creative.CreativeShareCode;
import de.synetra.propwash.creative.CreativeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Disk-Bibliothek teilbarer Kreativ-Spezifikationen. Eine Vorlage speichert Name und
 * bereits kodierten Code; ein beschaedigter Eintrag wird beim Validieren still entfernt.
 * Die Liste besitzt eine deterministische Obergrenze gegen unbegrenztes Wachstum.
 */
public final class CreativeTemplates {

    /**
     * save enforces this by evicting the oldest entries, while validate keeps the first 64 in file
     * order.
     */
    public static final int MAX_TEMPLATES = 64;
    /**
     * Limit applied after whitespace is collapsed; longer names are cut, not rejected.
     */
    public static final int MAX_NAME_LENGTH = 32;

    public static final JsonConfig<CreativeTemplates> CONFIG = JsonConfig.create(
            "creative_templates", CreativeTemplates.class, CreativeTemplates::new,
            CreativeTemplates::validate);

    /**
     * Public mutable list that every static method reaches through get(); validate replaces it
     * wholesale.
     */
    public List<Entry> templates = new ArrayList<>();

    public static final class Entry {
        public String name = "";
        public String code = "";

        public Entry() {
        }

        public Entry(String name, String code) {
            this.name = name;
            this.code = code;
        }

        /** Dekodiert den gespeicherten Code bei jeder Verwendung erneut. */
        public Optional<CreativeSpec> spec() {
            return CreativeShareCode.decode(code);
        }
    }

    public static CreativeTemplates get() {
        // Loads from disk only on first access; later calls return the instance already held by
        // CONFIG.
        if (!CONFIG.isLoaded()) {
            CONFIG.load();
        }
        return CONFIG.get();
    }

    public static List<Entry> all() {
        // Returns an unmodifiable snapshot, so callers do not see later saves or deletes.
        return List.copyOf(get().templates);
    }

    public static String cleanName(String name) {
        // Example: "  my   quad  " becomes "my quad"; null becomes "".
        String clean = name == null ? "" : name.strip().replaceAll("\\s+", " ");
        return clean.length() > MAX_NAME_LENGTH ? clean.substring(0, MAX_NAME_LENGTH) : clean;
    }

    /** Ein gleicher Name, ungeachtet der Gross-/Kleinschreibung, ersetzt den alten Eintrag. */
    public static Entry save(String name, CreativeSpec spec) {
        CreativeTemplates config = get();
        String clean = cleanName(name);
        Entry entry = new Entry(clean, CreativeShareCode.encode(spec));
        // The comparison ignores case, so saving "Race" replaces a stored "race"; the new entry
        // then goes to the end of the list.
        config.templates.removeIf(existing -> existing.name.toLowerCase(Locale.ROOT)
                .equals(clean.toLowerCase(Locale.ROOT)));
        config.templates.add(entry);
        // Entries at the front are the oldest and go first; the entry just added is last, so it
        // always survives.
        while (config.templates.size() > MAX_TEMPLATES) {
            config.templates.removeFirst();
        }
        CONFIG.save();
        return entry;
    }

    public static boolean delete(String name) {
        CreativeTemplates config = get();
        // Matches the exact, case-sensitive name, unlike save, and writes the file only when
        // something was removed.
        boolean removed = config.templates.removeIf(existing -> existing.name.equals(name));
        if (removed) {
            CONFIG.save();
        }
        return removed;
    }

    public static Optional<Entry> byName(String name) {
        for (Entry entry : get().templates) {
            // Exact, case-sensitive match; the first entry with that name wins.
            if (entry.name.equals(name)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    private static void validate(CreativeTemplates config) {
        List<Entry> clean = new ArrayList<>();
        if (config.templates != null) {
            for (Entry entry : config.templates) {
                // Entries whose code no longer decodes are discarded.
                if (entry == null || entry.code == null
                        || CreativeShareCode.decode(entry.code).isEmpty()) {
                    continue;
                }
                String name = cleanName(entry.name);
                // The duplicate check compares cleaned names case-sensitively and keeps the first
                // occurrence.
                if (name.isEmpty() || clean.stream().anyMatch(other -> other.name.equals(name))) {
                    continue;
                }
                clean.add(new Entry(name, entry.code.strip()));
                if (clean.size() >= MAX_TEMPLATES) {
                    break;
                }
            }
        }
        config.templates = clean;
    }
}
