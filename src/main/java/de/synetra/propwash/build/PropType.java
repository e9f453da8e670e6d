/*
 * Describes one propeller type as a PartInfo whose values are copied once from a PropDefinition
 * when it is built. The constants below each load their built-in definition and register it with
 * PartIndex during class initialization. The static lookups values, all, byId and byKey then read
 * from PartIndex, not from these constants.
 */
package de.synetra.propwash.build;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.PropDefinition;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Propellertypen; die Werte stammen aus den Teiledefinitionen.
 */
public final class PropType implements PartInfo {
    /**
     * Each constant is built and registered through builtin while the class initializes, in
     * declaration order, so the first use of PropType fills PartIndex with these six types.
     */
    public static final PropType P31_4B = builtin("p31_4b");
    public static final PropType P31_3B = builtin("p31_3b");
    public static final PropType P3_3B = builtin("p3_3b");
    public static final PropType P51_3B = builtin("p51_3b");
    public static final PropType P7_2B = builtin("p7_2b");
    public static final PropType P51_29_3B = builtin("p51_29_3b");

    private final PropDefinition definition;
    private final String name;
    private final boolean missing;
    private final String key;

    public final int diameterMm;
    public final double pitchInch;
    public final int blades;
    private final double massGrams;
    /** Schubbeiwert aus der Teiledefinition. */
    public final double thrustCoefficient;
    /** Leistungsbeiwert aus der Teiledefinition. */
    public final double powerCoefficient;

    PropType(PropDefinition definition, @Nullable String name) {
        this(definition, name, false);
    }

    /**
     * A missing type always gets the name MISSING, whatever name is passed. Otherwise a null name
     * falls back to the upper-cased path, so the path p31_4b gives P31_4B; Locale.ROOT keeps that
     * upper-casing independent of the system language.
     */
    PropType(PropDefinition definition, @Nullable String name, boolean missing) {
        this.definition = definition;
        this.missing = missing;
        this.name = missing ? "MISSING"
                : name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
        // The index key is computed once here and returned unchanged by key().
        this.key = PartIndex.keyOf(definition.id());
        this.diameterMm = definition.diameterMm();
        this.pitchInch = definition.pitchInch();
        this.blades = definition.blades();
        this.massGrams = definition.basics().massGrams();
        this.thrustCoefficient = definition.thrustCoefficient();
        this.powerCoefficient = definition.powerCoefficient();
    }

    private static PropType builtin(String path) {
        var type = new PropType(BuiltinParts.load(PartKind.PROP, path, PropDefinition.class), null);
        PartIndex.addBuiltin(type);
        return type;
    }

    /** Alle Propellertypen aus dem {@link PartIndex}. */
    public static PropType[] values() {
        // Copies the index list into a fresh array, so writing into the array leaves PartIndex
        // unchanged.
        return PartIndex.typed(PartKind.PROP).toArray(new PropType[0]);
    }

    public static List<PropType> all() {
        return PartIndex.typed(PartKind.PROP);
    }

    public static Optional<PropType> byId(Identifier id) {
        return PartIndex.byId(PropType.class, id);
    }

    public static Optional<PropType> byKey(String key) {
        return PartIndex.byKey(PropType.class, key);
    }

    /**
     * Converts the stored millimetres to metres, for example 127 mm to 0.127.
     */
    public double diameterMeters() {
        return diameterMm / 1000.0;
    }

    @Override
    public PropDefinition definition() {
        return definition;
    }

    @Override
    public Identifier id() {
        return definition.id();
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean missing() {
        return missing;
    }

    @Override
    public double massGrams() {
        return massGrams;
    }

    @Override
    public String toString() {
        return name;
    }
}
