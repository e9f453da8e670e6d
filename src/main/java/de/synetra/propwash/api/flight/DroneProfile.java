package de.synetra.propwash.api.flight;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Konfiguration einer Drohne: ein Teil je Rolle, Zubehör je Steckplatz und die Gesamtmasse.
 *
 * @param frame     Rahmen.
 * @param stack     Flugcontroller-Stack.
 * @param motor     Antrieb.
 * @param prop      Propeller.
 * @param video     Videosystem.
 * @param battery   Akku.
 * @param accessories Steckplatz → Zubehörgegenstand.
 * @param massKg    Gesamtmasse in Kilogramm.
 */
public record DroneProfile(
    String frame,
    String stack,
    String motor,
    String prop,
    String video,
    String battery,
    Map<String, String> accessories,
    double massKg
) {

  /** Kompakter Konstruktor: prüft die Felder, kopiert das Zubehör und prüft die Masse. */
  public DroneProfile {
    // All six parts are non-null, so has() can call equals on each without a null check.
    Objects.requireNonNull(frame, "frame");
    Objects.requireNonNull(stack, "stack");
    Objects.requireNonNull(motor, "motor");
    Objects.requireNonNull(prop, "prop");
    Objects.requireNonNull(video, "video");
    Objects.requireNonNull(battery, "battery");
    // Geordnete, eigene Kopie, damit ein geteilter Profilverweis nicht sichtbar mutiert
    // werden kann.
    Map<String, String> copy = new LinkedHashMap<>();
    // A null map counts as empty; a null slot or accessory fails with a NullPointerException
    // naming "slot" or "accessory".
    for (Map.Entry<String, String> entry
        : Objects.requireNonNullElse(accessories, Map.<String, String>of()).entrySet()) {
      copy.put(
          Objects.requireNonNull(entry.getKey(), "slot"),
          Objects.requireNonNull(entry.getValue(), "accessory")
      );
    }
    // Read-only view of the private copy; LinkedHashMap keeps the caller's iteration order.
    accessories = Collections.unmodifiableMap(copy);
    // The negated comparison also rejects NaN; zero and negatives fail it, and infinity fails the
    // finiteness check.
    if (!(massKg > 0) || !Double.isFinite(massKg)) {
      throw new IllegalArgumentException("Masse ungültig: " + massKg);
    }
  }

  /** Der in einem Steckplatz montierte Zubehörgegenstand, falls vorhanden. */
  public Optional<String> accessory(String slotKey) {
    // Empty both for an unknown slot and for an empty one, since stored values are never null.
    return Optional.ofNullable(accessories.get(slotKey));
  }

  /** True, wenn dieser Zubehörgegenstand in irgendeinem Steckplatz montiert ist. */
  public boolean hasAccessory(String accessoryId) {
    return accessories.containsValue(accessoryId);
  }

  /** True, wenn dieser Gegenstand irgendwo verbaut ist. */
  public boolean has(String partId) {
    // A null partId yields false rather than an exception.
    return frame.equals(partId)
        || stack.equals(partId)
        || motor.equals(partId)
        || prop.equals(partId)
        || video.equals(partId)
        || battery.equals(partId)
        || hasAccessory(partId);
  }
}
