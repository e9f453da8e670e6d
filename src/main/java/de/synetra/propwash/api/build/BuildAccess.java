package de.synetra.propwash.api.build;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.Footprints;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Reads, builds, checks and analyses drone item stacks and build specs.
 */
public interface BuildAccess {
    boolean isDrone(ItemStack stack);

    /** Liest die Daten einer gebauten Drohne — leer für Nicht-Drohnen. */
    Optional<DroneData> read(ItemStack stack);

    /** Baut einen Drohnen-Stack aus den Daten. */
    ItemStack createDrone(DroneData data);

    /** Setzt die Tune-Daten in einen Drohnen-Stack. */
    ItemStack withTune(ItemStack stack, TuneSpec tune);

    /** Setzt die Bemalung in einen Drohnen-Stack. */
    ItemStack withPaint(ItemStack stack, PaintSpec paint);

    /** Prüft eine Build-Spec. */
    BuildCheck check(BuildSpec spec);

    /** Ob die Verträglichkeit der Teile geprüft wird. */
    default boolean partCompatibility() {
        // Defaults to true, so part compatibility is checked unless an implementation overrides
        // this.
        return true;
    }

    /** Berechnet die Kennzahlen des Builds — leer, wenn das nicht möglich ist. */
    Optional<BuildStats> analyze(BuildSpec spec);

    /** FPV-Blickfeld des Builds. */
    default Optional<CameraView> cameraView(BuildSpec spec) {
        // The default reports no camera view. Implementations without a camera model can leave it
        // as is.
        return Optional.empty();
    }

    /** Größe des Builds in Millimetern. */
    default double footprintMm(BuildSpec spec) {
        // By default, the footprint is computed from the part registry through Footprints.
        return Footprints.fromRegistry(spec);
    }

    /** FPV-Blickfeld bei gegebenem Kamera-Uptilt. */
    default Optional<CameraView> cameraView(BuildSpec spec, double uptiltDeg) {
        return Optional.empty();
    }

    /** Welchen Uptilt-Bereich der Rahmen erlaubt. */
    default Optional<CameraView.UptiltRange> uptiltRange(Identifier frame) {
        // Empty when the frame gives no uptilt range.
        return Optional.empty();
    }

    /** Standard-Tune für die Spec. */
    TuneSpec defaultTune(BuildSpec spec);

    /** Alle bekannten Presets. */
    List<DronePreset> presets();

    /** Registriert ein Preset. */
    DronePreset registerPreset(DronePreset preset);

    /** Wendet eine Import-Anfrage für den Spieler an. */
    ImportResult applyImport(ServerPlayer player, ImportRequest request);

    /** Zustand eines Teils der Drohne; leer, wenn unbekannt. */
    default OptionalDouble partCondition(ItemStack drone, PartKind kind) {
        // Empty when the condition of this part is unknown.
        return OptionalDouble.empty();
    }

    /** Was kostet es, die Drohne auf die Ziel-Bemalung umzulackieren? */
    default Map<String, Integer> paintCost(ItemStack drone, PaintSpec target) {
        // The default is an empty map, meaning no repaint cost is given.
        return Map.of();
    }
}
