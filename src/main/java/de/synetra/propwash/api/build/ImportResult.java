/*
 * Reports the outcome of one import: a status, the layers that were taken, and any missing parts
 * or dye amounts keyed by name. The compact constructor turns null collections into empty ones and
 * stores unmodifiable copies. The factories pair each status with the collection it fills.
 */
package de.synetra.propwash.api.build;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Ergebnis eines Import-Versuchs samt übernommener Ebenen und Fehlbeständen. */
public record ImportResult(
        ImportStatus status,
        Set<ImportLayer> applied,
        List<Identifier> missingParts,
        Map<String, Integer> missingDyes) {
    public ImportResult {
        Objects.requireNonNull(status, "status");
        EnumSet<ImportLayer> copy = EnumSet.noneOf(ImportLayer.class);
        // The EnumSet copy keeps layers in declaration order, whatever order the caller used.
        copy.addAll(Objects.requireNonNullElse(applied, Set.<ImportLayer>of()));
        applied = Collections.unmodifiableSet(copy);
        missingParts = List.copyOf(Objects.requireNonNullElse(missingParts, List.of()));
        // LinkedHashMap keeps the caller's iteration order of the dyes in the copy.
        missingDyes = Collections.unmodifiableMap(
                new LinkedHashMap<>(Objects.requireNonNullElse(missingDyes, Map.<String, Integer>of())));
    }

    /**
     * Use this for statuses that carry no details, such as NO_TARGET or BUSY.
     */
    public static ImportResult of(ImportStatus status) {
        return new ImportResult(status, Set.of(), List.of(), Map.of());
    }

    public static ImportResult applied(Set<ImportLayer> layers) {
        return new ImportResult(ImportStatus.APPLIED, layers, List.of(), Map.of());
    }

    public static ImportResult missingParts(List<Identifier> parts) {
        return new ImportResult(ImportStatus.MISSING_PARTS, Set.of(), parts, Map.of());
    }

    public static ImportResult missingDyes(Map<String, Integer> dyes) {
        return new ImportResult(ImportStatus.MISSING_DYES, Set.of(), List.of(), dyes);
    }
}
