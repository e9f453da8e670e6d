package de.synetra.propwash.content;

import de.synetra.propwash.api.build.DronePreset;
import de.synetra.propwash.apiimpl.ApiExtensions;
import de.synetra.propwash.apiimpl.Conversions;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.CraftNames;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * Herkunft einer Drohne: die eingebauten Grundmodelle und die von Addons
 * registrierten Voreinstellungen. Verglichen wird jeweils der Bau ohne Zubehör.
 */
public final class DronePresets {

  /** Schlüssel für alles, was sich von keiner Vorlage herleitet. */
  public static final String CUSTOM = "custom";

  private DronePresets() {}

  /** Der Schlüssel des passenden Grundmodells oder leer bei einem freien Bau. */
  public static Optional<String> key(DroneBuild build) {
    // Accessories are stripped before matching, so a racer with extra accessories still reports
    // "racer".
    return presetKey(build.withoutAccessories());
  }

  /** Der Schlüssel der grundlegenden Modelle. */
  private static Optional<String> presetKey(DroneBuild build) {
    // Builds are compared with equals, and the first matching built-in model decides the key.
    if (build.equals(DroneBuild.WHOOP)) {
      return Optional.of("whoop");
    }
    if (build.equals(DroneBuild.CINEWHOOP)) {
      return Optional.of("cinewhoop");
    }
    if (build.equals(DroneBuild.FREESTYLE)) {
      return Optional.of("freestyle");
    }
    if (build.equals(DroneBuild.RACER)) {
      return Optional.of("racer");
    }
    if (build.equals(DroneBuild.LONG_RANGE)) {
      return Optional.of("long_range");
    }
    return Optional.empty();
  }

  /**
   * A free build yields "propwash.content.preset.custom".
   */
  public static String translationKey(DroneBuild build) {
    return "propwash.content.preset." + key(build).orElse(CUSTOM);
  }

  /** Der Name der passenden Vorlage, eigener oder von Addons registrierter. */
  public static Optional<Component> label(DroneBuild build) {
    return label(build, ApiExtensions.registeredPresets());
  }

  /** Die Zuordnung zu den übergebenen Voreinstellungen, getrennt vom Laufzeitbestand prüfbar. */
  static Optional<Component> label(DroneBuild build, List<DronePreset> addonPresets) {
    // Built-in models win over addon presets, even when an addon registers the same build.
    if (key(build).isPresent()) {
      return Optional.of(Component.translatable(translationKey(build)));
    }
    DroneBuild bare = build.withoutAccessories();
    // Addon presets are checked in list order, and the first one whose bare build matches wins.
    for (DronePreset preset : addonPresets) {
      // A preset whose build does not convert is skipped.
      Optional<DroneBuild> presetBuild = Conversions.build(preset.data().build());
      if (presetBuild.isPresent() && presetBuild.get().withoutAccessories().equals(bare)) {
        // A missing name, or one that cleans to empty, falls back to the preset's translation key.
        String name = preset.data().name().map(CraftNames::clean).orElse("");
        return Optional.of(
            name.isEmpty() ? Component.translatable(preset.translationKey()) : Component.literal(name));
      }
    }
    return Optional.empty();
  }
}
