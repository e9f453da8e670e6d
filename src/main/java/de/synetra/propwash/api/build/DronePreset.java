/*
 * Pairs a template id with its drone data and derives a display-name translation key from the id's
 * namespace.
 */
package de.synetra.propwash.api.build;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Eingebaute oder addon-bereitgestellte Werkbank-Vorlage. */
public record DronePreset(Identifier id, DroneData data, boolean creativeListed) {
    public DronePreset {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(data, "data");
    }

    public static DronePreset of(Identifier id, DroneData data) {
        // Templates built this way are listed in the creative menu by default.
        return new DronePreset(id, data, true);
    }

    /**
     * Übersetzungsschlüssel des Anzeigenamens. Addon-Vorlagen liegen unter
     * {@code <namespace>.preset.<pfad>}.
     */
    public String translationKey() {
        // For example, "propwash:racer" gives "propwash.content.preset.racer", while "foo:racer"
        // gives "foo.preset.racer".
        return "propwash".equals(this.id.getNamespace())
                ? "propwash.content.preset." + this.id.getPath()
                : this.id.getNamespace() + ".preset." + this.id.getPath();
    }
}
