/*
 * Describes one import action: the source drone data, which layers to take, which tune groups to
 * take, and where to apply them. The compact constructor copies both sets into EnumSets and checks
 * that the chosen layers suit the target. The static factories build the common combinations.
 */
package de.synetra.propwash.api.build;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** Import-Aktion mit Quelle, gewählten Ebenen, Tuning-Gruppen und Ziel. */
public record ImportRequest(
        DroneData data,
        Set<ImportLayer> layers,
        Set<TuneGroup> tuneGroups,
        ImportTarget target) {
    public ImportRequest {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(target, "target");
        EnumSet<ImportLayer> layerCopy = EnumSet.noneOf(ImportLayer.class);
        // A null layer set counts as empty and is then rejected.
        layerCopy.addAll(Objects.requireNonNullElse(layers, Set.<ImportLayer>of()));
        if (layerCopy.isEmpty()) {
            throw new IllegalArgumentException("Mindestens eine Import-Ebene wählen");
        }
        // A held drone can receive paint, tune or name, but not parts. This means onHeldDrone
        // throws if it is given PARTS.
        if (target == ImportTarget.HELD_DRONE && layerCopy.contains(ImportLayer.PARTS)) {
            throw new IllegalArgumentException("Teile lassen sich nur in der Werkbank übernehmen");
        }
        // A new drone must take its parts from the source. The workbench accepts any non-empty
        // layer set.
        if (target == ImportTarget.NEW_DRONE && !layerCopy.contains(ImportLayer.PARTS)) {
            throw new IllegalArgumentException("Eine neue Drohne braucht die Ebene PARTS");
        }
        layers = Collections.unmodifiableSet(layerCopy);
        EnumSet<TuneGroup> groupCopy = EnumSet.noneOf(TuneGroup.class);
        // Only null falls back to the flight groups; an explicitly empty set stays empty.
        groupCopy.addAll(Objects.requireNonNullElse(tuneGroups, TuneGroup.FLIGHT));
        tuneGroups = Collections.unmodifiableSet(groupCopy);
    }

    public static ImportRequest wholeBuild(DroneData data) {
        return new ImportRequest(data, EnumSet.allOf(ImportLayer.class), TuneGroup.FLIGHT, ImportTarget.WORKBENCH);
    }

    public static ImportRequest tuneOnHeldDrone(DroneData data) {
        return new ImportRequest(data, EnumSet.of(ImportLayer.TUNE), TuneGroup.FLIGHT, ImportTarget.HELD_DRONE);
    }

    public static ImportRequest paintOnHeldDrone(DroneData data) {
        return new ImportRequest(data, EnumSet.of(ImportLayer.PAINT), TuneGroup.FLIGHT, ImportTarget.HELD_DRONE);
    }

    public static ImportRequest onHeldDrone(DroneData data, Set<ImportLayer> layers) {
        return new ImportRequest(data, layers, TuneGroup.FLIGHT, ImportTarget.HELD_DRONE);
    }

    public static ImportRequest createDrone(DroneData data) {
        // Creating a drone takes every tune group, not just the flight groups.
        return new ImportRequest(data, EnumSet.allOf(ImportLayer.class), EnumSet.allOf(TuneGroup.class), ImportTarget.NEW_DRONE);
    }
}
