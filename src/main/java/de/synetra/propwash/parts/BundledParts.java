/*
 * Loads a mod's bundled part data from its data resources. Each path of the form
 * data/<namespace>/propwash_parts/<category>/<name>.json yields the id namespace:name, and the
 * category's position in ORDER becomes its sort key. Files are sorted by category and path, then
 * parsed and decoded through PartJson, with problems collected per file. Warnings are logged; if
 * any file has errors, one PartDataException is thrown before anything is registered. Otherwise
 * chemistries and then parts go to PartRegistryImpl, or, when only validating, the decoded count
 * is returned.
 */
package de.synetra.propwash.parts;

import com.google.gson.JsonObject;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.join.LocalJoinInfo;
import de.synetra.propwash.platform.Services;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import net.minecraft.resources.Identifier;

/**
 * Liest die mitgelieferten Bauteildaten einer Mod aus
 * {@code data/<namensraum>/propwash_parts/<kategorie>/<name>.json} und meldet sie an die Registry.
 * Kategorie und Id ergeben sich aus dem Pfad.
 */
public final class BundledParts {
    /**
     * The third segment of a matching resource path.
     */
    public static final String FOLDER = "propwash_parts";

    /** Ordner für Zellchemien. */
    public static final String CHEMISTRY_FOLDER = "chemistry";

    /** Format der ausgelieferten Dateien. */
    public static final int FORMAT = 1;

    /** Erlaubte Kategorien in der Reihenfolge, in der sie geladen werden. */
    public static final List<String> ORDER =
            List.of(CHEMISTRY_FOLDER, "frame", "stack", "motor", "prop", "video", "battery", "accessory");

    private BundledParts() {
    }

    /** Liest und meldet die Bauteildaten aller {@code propwash_parts/}-Ordner unter {@code data/}. */
    public static int load(String modId) {
        // Passes every .json resource under data to the full loader, with registration switched
        // on.
        var files = Services.PLATFORM.readModResources(modId, "data", ".json");
        return load(modId, files, true);
    }

    /**
     * Dekodiert alle Dateien in der Reihenfolge der Kategorien – ganz oder gar nicht: erst wenn
     * jede Datei fehlerfrei ist, werden die Teile angemeldet, Zellchemien zuerst.
     *
     * @param register {@code true} zum Anmelden, {@code false} für reines Prüfen
     * @return Zahl der dekodierten bzw. angemeldeten Einträge
     */
    public static int load(
            String modId, Map<String, byte[]> files, boolean register) {
        var entries = new ArrayList<Entry>();
        var errors = new ArrayList<String>();
        var warnings = new ArrayList<String>();
        for (var file : files.entrySet()) {
            String path = file.getKey();
            // For example, "data/mymod/propwash_parts/motor/fan.json" splits into five segments:
            // data, mymod, propwash_parts, motor and fan.json. Paths outside propwash_parts are
            // skipped without an error.
            var segments = path.split("/");
            if (segments.length < 4
                    || !"data".equals(segments[0])
                    || !FOLDER.equals(segments[2])
                    || !path.endsWith(".json")) {
                continue;
            }
            String namespace = segments[1];
            // This applies only while loading the mod "propwash" itself; other mods may still ship
            // files into the propwash namespace.
            if ("propwash".equals(modId) && "propwash".equals(namespace)) {
                continue; // eigene Teile von Propwash werden hier nicht geladen
            }
            // Both a file placed directly in propwash_parts (four segments) and one in a nested
            // subfolder (six or more) are reported as errors.
            if (segments.length != 5) {
                errors.add(path + " – Bauteil-Dateien liegen direkt in data/<namensraum>/" + FOLDER
                        + "/<kategorie>/, ohne Unterordner");
                continue;
            }
            String category = segments[3];
            int order = ORDER.indexOf(category);
            if (order < 0) {
                errors.add(path + " – unbekannte Kategorie \"" + category + "\", erlaubt: "
                        + String.join(", ", ORDER));
                continue;
            }
            // Strips the .json suffix, so "fan.json" gives the id mymod:fan. tryBuild yields null
            // when the name is not a valid path for an identifier.
            String name = segments[4].substring(0, segments[4].length() - ".json".length());
            var id = Identifier.tryBuild(namespace, name);
            if (id == null) {
                errors.add(path + " – ungültiger Dateiname für eine Id: " + namespace + ":" + name);
                continue;
            }
            entries.add(new Entry(
                    order, id, path, category, new String(file.getValue(), StandardCharsets.UTF_8)));
        }
        // Zellchemien zuerst, danach nach Kategorie und Pfad
        entries.sort(Comparator.comparingInt(Entry::order).thenComparing(Entry::path));

        var decoded = new ArrayList<Decoded>();
        for (var entry : entries) {
            // Each file gets its own problem collector, so every message is prefixed with that
            // file's path.
            var problems = new PartDataProblems(entry.path());
            var json = PartJson.parse(entry.text(), problems);
            if (json != null) {
                if (entry.order() == 0) {
                    var chemistry = PartJson.decodeChemistry(entry.id(), json, problems);
                    if (chemistry != null) {
                        decoded.add(new Decoded(entry, chemistry, null));
                    }
                } else {
                    // Relies on every category in ORDER other than chemistry being a known
                    // PartKind key; otherwise orElseThrow fails.
                    var kind = PartKind.byKey(entry.category()).orElseThrow();
                    var definition = PartJson.decode(kind, entry.id(), json, problems);
                    if (definition != null) {
                        decoded.add(new Decoded(entry, null, definition));
                    }
                }
            }
            // Problems are gathered even when parsing failed, so one run reports all files at
            // once.
            errors.addAll(problems.errorLines());
            warnings.addAll(problems.warningLines());
        }

        for (String warning : warnings) {
            Constants.LOG.warn("Propwash-Bauteildaten von {}: {}", modId, warning);
        }
        // This is the all-or-nothing point: a single error in any file stops the load before
        // anything is registered.
        if (!errors.isEmpty()) {
            throw new PartDataException(
                    "Bauteil-Dateien von " + modId + " sind fehlerhaft (" + errors.size() + " Fehler)", errors);
        }
        // In validation mode the count of decoded entries is returned, and no notes or
        // registrations are made.
        if (!register) {
            return decoded.size();
        }

        // Called once per file, so a namespace can be noted several times.
        for (var entry : entries) {
            LocalJoinInfo.noteBundled(modId, entry.id().getNamespace());
        }

        int count = 0;
        // Decoded is in sorted order, so chemistries are registered before the parts that may
        // refer to them. A failed registration is recorded and the loop continues; all such errors
        // are thrown together afterwards.
        for (var item : decoded) {
            try {
                if (item.chemistry() != null) {
                    PartRegistryImpl.INSTANCE.registerChemistry(item.chemistry());
                } else {
                    PartRegistryImpl.INSTANCE.register(item.definition());
                }
                count++;
            } catch (IllegalArgumentException | IllegalStateException e) {
                errors.add(item.entry().path() + " – " + PartJson.rootMessage(e));
            }
        }
        if (!errors.isEmpty()) {
            throw new PartDataException("Bauteile von " + modId + " ließen sich nicht anmelden", errors);
        }
        Constants.LOG.info("Propwash: {} Bauteil-Definitionen aus {} geladen", count, modId);
        return count;
    }

    /**
     * order is the category's index in ORDER, and text is the file content decoded as UTF-8.
     */
    private record Entry(int order, Identifier id, String path, String category, String text) {
    }

    /**
     * Exactly one of chemistry and definition is non-null, depending on whether order was 0.
     */
    private record Decoded(Entry entry, CellChemistry chemistry, PartDefinition definition) {
    }
}
