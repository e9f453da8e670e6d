package de.synetra.propwash.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * Was an einer Drone montiert ist - je Halterung hoechstens ein Teil.
 * <p>
 * Unveraenderlich: "anbauen" und "abbauen" liefern eine NEUE Zubehoer-Liste, keine
 * mutierte alte. {@link #key()} kodiert die Belegung als String.
 */
public record Accessories(Map<AccessoryMount, AccessoryType> byMount) {

  /** Kanonische Leerform. */
  public static final Accessories NONE = new Accessories(Map.of());

  /** Defensive, unveraenderliche Kopie, geordnet nach Halterung. */
  public Accessories {
    // EnumMap iterates in AccessoryMount declaration order, so list(), key() and camera() do not
    // depend on the order in which the caller's map was filled.
    var copy = new EnumMap<AccessoryMount, AccessoryType>(AccessoryMount.class);
    for (var e : byMount.entrySet()) {
      var mount = e.getKey();
      var type = e.getValue();
      // A null mount or type anywhere in the input rejects the whole set, not just that entry.
      if (mount == null || type == null) {
        throw new IllegalArgumentException("Zubehör ohne Halterung oder Typ");
      }
      // Each type may only sit at its own mount, so has() and with() can use type.mount as the
      // key.
      if (!type.fits(mount)) {
        throw new IllegalArgumentException(type.key() + " passt nicht an die Halterung " + mount.key());
      }
      copy.put(mount, type);
    }
    byMount = Collections.unmodifiableMap(copy);
  }

  public static Accessories of(AccessoryType... types) {
    // Types are added one at a time, so a later type at the same mount replaces an earlier one. An
    // empty argument list gives NONE.
    var a = NONE;
    for (var t : types) {
      a = a.with(t);
    }
    return a;
  }

  public static Accessories of(List<AccessoryType> types) {
    return of(types.toArray(new AccessoryType[0]));
  }

  /** Was sitzt an dieser Halterung? */
  public Optional<AccessoryType> at(AccessoryMount mount) {
    return Optional.ofNullable(byMount.get(mount));
  }

  /** Sitzt genau dieser Typ - an seiner Halterung? (Nicht irgendeiner derselben Art.) */
  public boolean has(AccessoryType type) {
    // This is an identity check. A laden variant of the same part is a different instance, so
    // has() returns false for it.
    return byMount.get(type.mount) == type;
  }

  public boolean isEmpty() {
    return byMount.isEmpty();
  }

  /** Wie viele Halterungen belegt? */
  public int size() {
    return byMount.size();
  }

  /** Anbauen - liefert eine neue Liste, die alte bleibt unangetastet. Ersetzt, was an der Halterung sass. */
  public Accessories with(AccessoryType type) {
    var copy = new EnumMap<AccessoryMount, AccessoryType>(AccessoryMount.class);
    copy.putAll(byMount);
    copy.put(type.mount, type);
    return new Accessories(copy);
  }

  /** Abbauen - von dieser Halterung. Eine leere Halterung ist kein Fehler, sondern ein No-Op. */
  public Accessories without(AccessoryMount mount) {
    // Nothing to remove returns this same instance, with no copy.
    if (!byMount.containsKey(mount)) {
      return this;
    }
    var copy = new EnumMap<AccessoryMount, AccessoryType>(AccessoryMount.class);
    copy.putAll(byMount);
    copy.remove(mount);
    return new Accessories(copy);
  }

  /** Alles, was dran ist, in fester Halterungs-Reihenfolge. */
  public List<AccessoryType> list() {
    return List.copyOf(byMount.values());
  }

  /** Welche Halterungen belegt sind - als veraenderbare Kopie. */
  public List<AccessoryMount> mounts() {
    return new ArrayList<>(byMount.keySet());
  }

  /** Die erste Kamera, falls eine dran ist. */
  public Optional<AccessoryType> camera() {
    // "First" means first in mount order: TOP, then BOTTOM, then FRONT.
    for (var a : byMount.values()) {
      if (a.isCamera()) {
        return Optional.of(a);
      }
    }
    return Optional.empty();
  }

  /** Die Action-Cam, die Flashback-Aufnahmen macht - falls eine dran ist. */
  public Optional<AccessoryType> flashbackCam() {
    for (var a : byMount.values()) {
      if (a.isFlashbackCam()) {
        return Optional.of(a);
      }
    }
    return Optional.empty();
  }

  /** Masse des gesamten Zubehoers in Gramm. */
  public double massGrams() {
    double sum = 0;
    for (var a : byMount.values()) {
      sum += a.massGrams();
    }
    return sum;
  }

  /** Summe der Leistung, die das Zubehoer aus dem Flugakku zieht, in W. */
  public double flightBatteryWatts() {
    double sum = 0;
    for (var a : byMount.values()) {
      sum += a.flightBatteryWatts;
    }
    return sum;
  }

  /** Summe der Stirnflaechen des Zubehoers in m². */
  public double frontalAreaM2() {
    double sum = 0;
    for (var a : byMount.values()) {
      sum += a.frontalAreaM2;
    }
    return sum;
  }

  /** Kit-Key - sortiert nach Halterung, unabhaengig von der Anlegereihenfolge. */
  public String key() {
    // The entries come in mount order, e.g. "top=...+front=...". Two sets with the same parts on
    // the same mounts get equal keys.
    var j = new StringJoiner("+");
    for (var e : byMount.entrySet()) {
      j.add(e.getKey().key() + "=" + e.getValue().key());
    }
    return j.toString();
  }
}
