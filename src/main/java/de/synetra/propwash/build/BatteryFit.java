package de.synetra.propwash.build;

import java.util.ArrayList;
import java.util.List;

/**
 * Welche Batterie auf welchen Rahmen darf.
 * <p>
 * Die Regeln stehen am {@link FrameType}; hier liegt nur die Pruefung.
 */
public final class BatteryFit {

  /** Ergebnis der Pruefung eines Akkus an einem Rahmen. */
  public enum Result {
    /** Darf rein und passt gut. */
    OK,
    /** Darf rein, ist aber schwach. */
    WEAK,
    /** Nicht genug Zellen. */
    CELLS_LOW,
    /** Mehr Zellen, als der Rahmen erlaubt. */
    CELLS_HIGH,
    /** Zu schwer. */
    TOO_HEAVY;

    /**
     * WEAK still counts as allowed; it only warns.
     */
    public boolean allowed() { return this == OK || this == WEAK; }
  }

  /** Warum ein erlaubter Akku trotzdem schwach ist. */
  public enum WeakReason {
    /** Nicht schwach. */
    NONE,
    /** Zu wenig Zellen. */
    CELLS,
    /** Genug Zellen, zu wenig Kapazitaet. */
    CAPACITY
  }

  /**
   * Was auf einen Rahmen geht.
   *
   * @param minCells                 darunter nicht erlaubt.
   * @param maxCells                 darueber nicht erlaubt.
   * @param maxMassGrams             Hoechstmasse des Akkus.
   * @param preferredMinCells        darunter erlaubt, aber schwach ({@link Result#WEAK}).
   * @param preferredMinCapacityMah  darunter erlaubt, aber schwach ({@link Result#WEAK}).
   */
  public record Rule(int minCells, int maxCells, double maxMassGrams, int preferredMinCells, int preferredMinCapacityMah) {
  }

  private BatteryFit() {}

  /** Die Regel eines Rahmens. */
  public static Rule rule(FrameType frame) {
    return frame.batteryFitRule();
  }

  public static Result check(FrameType frame, BatteryType battery) {
    var r = rule(frame);
    // Order matters: cells first, then mass. A pack that is both short of cells and too heavy
    // reports CELLS_LOW. Weakness is checked only after all hard limits pass.
    if (battery.cells < r.minCells()) return Result.CELLS_LOW;
    if (battery.cells > r.maxCells()) return Result.CELLS_HIGH;
    if (battery.massGrams() > r.maxMassGrams()) return Result.TOO_HEAVY;
    return weakReason(frame, battery) == WeakReason.NONE ? Result.OK : Result.WEAK;
  }

  /** Warum dieser Akku schwach ist - oder {@link WeakReason#NONE}; Zellen werden zuerst geprueft. */
  public static WeakReason weakReason(FrameType frame, BatteryType battery) {
    var r = rule(frame);
    // Cells are checked before capacity, so a pack below both thresholds reports CELLS.
    if (battery.cells < r.preferredMinCells()) return WeakReason.CELLS;
    if (battery.capacityMah < r.preferredMinCapacityMah()) return WeakReason.CAPACITY;
    return WeakReason.NONE;
  }

  /** Ob dieses Ergebnis den Einbau erlaubt. */
  public static boolean allowed(Result result) {
    return result.allowed();
  }

  /** Darf dieser Akku auf den Rahmen - auch wenn er schwach ist? */
  public static boolean allowed(FrameType frame, BatteryType battery) {
    return check(frame, battery).allowed();
  }

  /** Alle erlaubten Akkus fuer diesen Rahmen. */
  public static List<BatteryType> fitting(FrameType frame) {
    var out = new ArrayList<BatteryType>();
    // This scans every known battery on each call, in BatteryType.values() order. The result is
    // immutable and may be empty.
    for (var b : BatteryType.values()) {
      if (allowed(check(frame, b))) {
        out.add(b);
      }
    }
    return List.copyOf(out);
  }

  /** Alle Akkus, die an diesem Rahmen genau dieses Ergebnis haben. */
  public static List<BatteryType> fitting(FrameType frame, Result result) {
    var out = new ArrayList<BatteryType>();
    // Any result can be requested, including rejected ones such as TOO_HEAVY.
    for (var b : BatteryType.values()) {
      if (check(frame, b) == result) {
        out.add(b);
      }
    }
    return List.copyOf(out);
  }

  /** Auf welche Rahmen dieser Akku darf. */
  public static List<FrameType> framesFor(BatteryType battery) {
    var out = new ArrayList<FrameType>();
    // This scans every frame in FrameType.values() order. The result is immutable and may be
    // empty.
    for (var f : FrameType.values()) {
      if (allowed(check(f, battery))) {
        out.add(f);
      }
    }
    return List.copyOf(out);
  }

  /** Alle Rahmen, an denen dieser Akku genau dieses Ergebnis hat. */
  public static List<FrameType> framesFor(BatteryType battery, Result result) {
    var out = new ArrayList<FrameType>();
    for (var f : FrameType.values()) {
      if (check(f, battery) == result) {
        out.add(f);
      }
    }
    return List.copyOf(out);
  }
}
