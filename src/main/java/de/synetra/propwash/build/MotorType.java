package de.synetra.propwash.build;

import de.synetra.propwash.api.part.MotorDefinition;
import de.synetra.propwash.api.part.PartKind;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Ein Motor über die gemeinsame Teile-Schnittstelle ({@link PartInfo}).
 *
 * <p>Motoren tragen Stator-Bezeichnung, KV-Wert, Masse, Schraubenraster, Strombelastbarkeit,
 * Wicklungswiderstand und den zulässigen Zellbereich.
 */
public final class MotorType implements PartInfo {

    /**
     * The built-in motors are loaded and registered in declaration order while the class
     * initializes. If loading one of them throws, the class fails to initialize.
     */
    public static final MotorType M0802_22000 = builtin("m0802_22000");
    public static final MotorType M1404_4600 = builtin("m1404_4600");
    public static final MotorType M2004_3000 = builtin("m2004_3000");
    public static final MotorType M2207_1750 = builtin("m2207_1750");
    public static final MotorType M2306_1860 = builtin("m2306_1860");
    public static final MotorType M2807_1300 = builtin("m2807_1300");

    private final MotorDefinition definition;
    private final String name;
    private final boolean missing;
    private final String key;

    /** Bezeichnung des Stators. */
    public final String statorLabel;
    /** KV-Wert des Motors. */
    public final int kv;
    private final double massGrams;
    /** Schraubenraster des Motors: siehe {@link MountSize}. */
    public final MountSize.Motor mount;
    /** Strombelastbarkeit in Ampere. */
    public final double maxCurrent;
    /** Wicklungswiderstand in Ohm. */
    public final double resistanceOhm;
    /** Zulässiger Zellbereich. */
    public final int minCells;
    public final int maxCells;

    /** Konstruktor fürs gelesene Datenobjekt eines regulären Motors. */
    MotorType(MotorDefinition definition, @Nullable String name) {
        this(definition, name, false);
    }

    MotorType(MotorDefinition definition, @Nullable String name, boolean missing) {
        this.definition = definition;
        this.missing = missing;
        // The placeholder flag wins over a given name. The fallback upper-cases the id path with
        // Locale.ROOT so the default locale cannot change it.
        this.name = missing ? "MISSING"
                : name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
        // The key is worked out once here and not recomputed by key().
        this.key = PartIndex.keyOf(definition.id());
        this.statorLabel = definition.statorLabel();
        this.kv = definition.kv();
        this.massGrams = definition.basics().massGrams();
        // An unknown mount id creates a new raster instead of failing. The same id yields the same
        // instance that frames hold in motorMounts, so the two can be compared by identity.
        this.mount = MountSize.Motor.of(definition.mount());
        // The definition field is in amperes.
        this.maxCurrent = definition.maxCurrentAmps();
        this.resistanceOhm = definition.resistanceOhm();
        this.minCells = definition.minCells();
        this.maxCells = definition.maxCells();
    }

    /** Lädt den mitgelieferten Motor und trägt ihn ein. */
    private static MotorType builtin(String path) {
        MotorType motor = new MotorType(
                BuiltinParts.load(PartKind.MOTOR, path, MotorDefinition.class), null);
        PartIndex.addBuiltin(motor);
        return motor;
    }

    /** Alle bekannten Motoren als Array. */
    public static MotorType[] values() { return PartIndex.typed(PartKind.MOTOR).toArray(new MotorType[0]); }

    /** Alle bekannten Motoren als Liste aus dem Index. */
    public static List<MotorType> all() { return PartIndex.typed(PartKind.MOTOR); }

    /** Den Motor zu einer Id, sonst leer. */
    public static Optional<MotorType> byId(Identifier id) { return PartIndex.byId(MotorType.class, id); }

    /** Den Motor zu einem Schlüssel, sonst leer. */
    public static Optional<MotorType> byKey(String key) { return PartIndex.byKey(MotorType.class, key); }

    /** Das gelesene Datenobjekt hinter diesem Motor. */
    @Override public MotorDefinition definition() { return definition; }

    @Override public Identifier id() { return definition.id(); }

    @Override public String key() { return key; }

    @Override public String name() { return name; }

    @Override public boolean missing() { return missing; }

    @Override public double massGrams() { return massGrams; }

    @Override public String toString() { return name; }
}
