package de.synetra.propwash.build;

import de.synetra.propwash.api.part.PartDefinition;

import net.minecraft.resources.Identifier;

/**
 * Gemeinsame Sicht auf ein Bauteil beliebiger Art.
 */
public sealed interface PartInfo permits FrameType, StackType, MotorType, PropType,
        BatteryType, VideoType, AccessoryType {

    Identifier id();

    String key();

    String name();

    double massGrams();

    PartDefinition definition();

    /** Ob dies ein Platzhalter für ein unbekanntes Teil ist. */
    boolean missing();

    /** Ob das Teil zu den eingebauten gehört. */
    default boolean builtin() {
        // This goes through isBuiltin, so it also triggers ensureBuiltins.
        return PartIndex.isBuiltin(id());
    }

    default String translationKey() {
        // All placeholders share one translation key. Other parts use part.<namespace>.<path>, for
        // example part.mymod.big_frame.
        return missing() ? "propwash.parts.missing_name"
                : "part." + id().getNamespace() + "." + id().getPath();
    }
}
