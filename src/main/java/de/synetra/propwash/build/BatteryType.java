/*
 * Models battery parts as values built from a BatteryDefinition and registers them in PartIndex.
 * During class initialization, the five built-in constants read their bundled JSON through
 * BuiltinParts and add themselves to the index. The nested Chemistry does the same for three cell
 * chemistries. Each battery looks up its chemistry by identifier in the constructor, so a battery
 * whose chemistry is not indexed is never created. Listing and lookup methods delegate to
 * PartIndex for the battery kind, and all numeric fields are copied from the definition once at
 * construction.
 */
package de.synetra.propwash.build;

import de.synetra.propwash.api.part.BatteryDefinition;
import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.api.part.PartKind;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Akkutypen aus der Propwash-API. JSON-Dateien definieren Zellzahl,
 * {@code mAh}, Innenwiderstand, C-Rate und Zellchemie.
 */
public final class BatteryType implements PartInfo {
  /**
   * Each constant is loaded while the class initializes, so a missing or malformed bundled file
   * throws there and the class fails to initialize.
   */
  public static final BatteryType B1S_300_HV = builtin("b1s_300_hv");
  public static final BatteryType B4S_650 = builtin("b4s_650");
  public static final BatteryType B6S_1100 = builtin("b6s_1100");
  public static final BatteryType B6S_1300 = builtin("b6s_1300");
  public static final BatteryType B6S_4000_LION = builtin("b6s_4000_lion");

  private final BatteryDefinition definition;
  private final String name;
  private final boolean missing;
  private final String key;
  public final int cells;
  public final int capacityMah;
  private final double massGrams;
  public final double cellResistanceOhm;
  public final int cRating;
  public final Chemistry chemistry;

  /** Eine Zellchemie aus dem Ordner {@code chemistry/}: Spannungslagen je Zelle. */
  public static final class Chemistry {
    /**
     * These three register themselves the first time Chemistry is touched; the battery constructor
     * forces this before it looks up a chemistry.
     */
    public static final Chemistry LIPO = builtin("lipo");
    public static final Chemistry LIHV = builtin("lihv");
    public static final Chemistry LION = builtin("lion");

    private final CellChemistry definition;
    private final String name;
    public final double fullCellVoltage;
    public final double emptyCellVoltage;
    public final double cutoffCellVoltage;

    Chemistry(CellChemistry definition, @Nullable String name) {
      this.definition = definition;
      // Without an explicit name, the identifier path in upper case is used, e.g. path lihv gives
      // LIHV.
      this.name = name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
      this.fullCellVoltage = definition.fullCellVoltage();
      this.emptyCellVoltage = definition.emptyCellVoltage();
      this.cutoffCellVoltage = definition.cutoffCellVoltage();
    }

    private static Chemistry builtin(String path) {
      Chemistry chemistry = new Chemistry(BuiltinParts.chemistry(path), null);
      PartIndex.addBuiltinChemistry(chemistry);
      return chemistry;
    }

    public static Chemistry[] values() {
      return PartIndex.chemistries().toArray(new Chemistry[0]);
    }

    public static Optional<Chemistry> byId(Identifier id) {
      return PartIndex.chemistry(id);
    }

    public CellChemistry definition() {
      return definition;
    }

    public Identifier id() {
      return definition.id();
    }

    public String key() {
      // Recomputed on every call, whereas BatteryType computes its key once in the constructor.
      return PartIndex.keyOf(definition.id());
    }

    public String name() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  BatteryType(BatteryDefinition definition, @Nullable String name) {
    this(definition, name, false);
  }

  /**
   * A battery flagged missing still needs a known chemistry; only its display name changes.
   */
  BatteryType(BatteryDefinition definition, @Nullable String name, boolean missing) {
    this.definition = definition;
    this.missing = missing;
    // MISSING takes precedence over a given name; otherwise the path b6s_1300 yields B6S_1300.
    this.name = missing ? "MISSING" : name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
    this.key = PartIndex.keyOf(definition.id());
    this.cells = definition.cells();
    this.capacityMah = definition.capacityMah();
    this.massGrams = definition.basics().massGrams();
    this.cellResistanceOhm = definition.cellResistanceOhm();
    this.cRating = definition.cRating();
    Chemistry.LIPO.definition(); // eingebaute Chemien früh anlegen
    // Reading LIPO above has initialized Chemistry, so the built-ins are indexed before this
    // lookup; an unknown identifier returns null and aborts construction, which keeps chemistry
    // non-null.
    Chemistry resolved = PartIndex.chemistryDirect(definition.chemistry());
    if (resolved == null) {
      throw new IllegalArgumentException(definition.id() + ": unbekannte Zellchemie " + definition.chemistry());
    }
    this.chemistry = resolved;
  }

  /**
   * The battery is constructed before it is registered, so a failing definition adds nothing to
   * the index.
   */
  private static BatteryType builtin(String path) {
    BatteryType battery = new BatteryType(BuiltinParts.load(PartKind.BATTERY, path, BatteryDefinition.class), null);
    PartIndex.addBuiltin(battery);
    return battery;
  }

  /**
   * Copies the indexed list into a fresh array, while all() hands back the list from PartIndex
   * itself.
   */
  public static BatteryType[] values() {
    return PartIndex.typed(PartKind.BATTERY).toArray(new BatteryType[0]);
  }

  public static List<BatteryType> all() {
    return PartIndex.typed(PartKind.BATTERY);
  }

  public static Optional<BatteryType> byId(Identifier id) {
    return PartIndex.byId(BatteryType.class, id);
  }

  public static Optional<BatteryType> byKey(String key) {
    return PartIndex.byKey(BatteryType.class, key);
  }

  /** Maximale Dauerentladung in Ampere. */
  public double maxContinuousCurrent() {
    // The int product is computed first and then scaled, e.g. 100 C with 1300 mAh gives 130000 /
    // 1000.0 = 130.0 A.
    return cRating * capacityMah / 1000.0;
  }

  @Override
  public BatteryDefinition definition() {
    return definition;
  }

  @Override public Identifier id() { return definition.id(); }
  @Override public String key() { return key; }
  @Override public String name() { return name; }
  @Override public boolean missing() { return missing; }
  @Override public double massGrams() { return massGrams; }
  @Override public String toString() { return name; }
}
