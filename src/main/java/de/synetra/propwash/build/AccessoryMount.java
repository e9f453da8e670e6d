package de.synetra.propwash.build;

import de.synetra.propwash.api.part.AccessorySlot;

import java.util.Locale;
import java.util.Optional;

/**
 * An welcher Stelle einer Drone Zubehoer montiert wird: oben, unten oder vorne.
 */
public enum AccessoryMount {
  /**
   * The keys end up in kit keys. Declaration order sets the EnumMap order in Accessories, so
   * reordering the constants changes key() and which camera counts as first.
   */
  TOP("top", true),
  BOTTOM("bottom", false),
  FRONT("front", false);

  private final String key;
  private final boolean hasBase;

  AccessoryMount(String key, boolean hasBase) {
    this.key = key;
    this.hasBase = hasBase;
  }

  /** Stabiler String fuer Kit-Keys. */
  public String key() { return key; }

  /** Ob diese Halterung eine Grundplatte hat - nur oben. */
  public boolean hasBase() { return hasBase; }

  /** Geometrie dieser Halterung am Frame. */
  public AccessoryAnchor anchor(FrameType frame) { return AccessoryAnchor.of(frame, this); }

  /** Passender Slot der Teil-Definitionen. */
  public AccessorySlot slot() {
    // Both switches are exhaustive. A new constant here or in AccessorySlot needs both mappings
    // updated.
    return switch (this) {
      case TOP -> AccessorySlot.TOP;
      case BOTTOM -> AccessorySlot.BOTTOM;
      case FRONT -> AccessorySlot.FRONT;
    };
  }

  public static AccessoryMount of(AccessorySlot slot) {
    return switch (slot) {
      case TOP -> TOP;
      case BOTTOM -> BOTTOM;
      case FRONT -> FRONT;
    };
  }

  public static Optional<AccessoryMount> byKey(String key) {
    // Matching ignores case using Locale.ROOT. A null key throws.
    var k = key.toLowerCase(Locale.ROOT);
    for (var m : values()) {
      if (m.key.equals(k)) {
        return Optional.of(m);
      }
    }
    return Optional.empty();
  }
}
