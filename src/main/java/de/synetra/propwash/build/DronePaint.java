package de.synetra.propwash.build;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Lackierung einer Drohne. Reiner Wert: jeder Eintrag belegt einen
 * {@link PaintSlot}; nicht gesetzt heißt Hersteller-Finish.
 *
 * <p>Unveränderlich. "Ändern" liefert eine neue Kopie.</p>
 *
 * @param colors 0xRRGGBB je Slot; fehlender Slot = Hersteller-Finish (siehe {@link PaintSlot}).
 */
public record DronePaint(Map<PaintSlot, Integer> colors) {

  /** Hersteller-Finish: nichts überkleiden. */
  public static final DronePaint DEFAULT = new DronePaint(Map.of());

  /** Kopf des Klartexts. */
  public static final String CLIPBOARD_PREFIX = "propwash-paint:";

  /** Höchstlänge des Klartexts, den {@link #fromText(String)} annimmt. */
  public static final int MAX_TEXT_LENGTH = 512;

  /** Kopiert die Belegungen, verwirft {@code null}-Einträge und beschneidet Farben auf 24 Bit. */
  public DronePaint {
    // The EnumMap keeps slots in enum order, which toText relies on for stable output. Null keys
    // and null values are dropped. Colours are masked, so 0xFF123456 becomes 0x123456.
    EnumMap<PaintSlot, Integer> copy = new EnumMap<>(PaintSlot.class);
    if (colors != null) {
      for (Map.Entry<PaintSlot, Integer> entry : colors.entrySet()) {
        if (entry.getKey() != null && entry.getValue() != null) {
          copy.put(entry.getKey(), entry.getValue() & 0x00FF_FFFF);
        }
      }
    }
    colors = Collections.unmodifiableMap(copy);
  }

  /** Lackierung aus bestehenden Belegungen. */
  public static DronePaint of(Map<PaintSlot, Integer> colors) {
    // An empty or null map yields the shared DEFAULT instance.
    return colors == null || colors.isEmpty() ? DEFAULT : new DronePaint(colors);
  }

  /** Nur Hersteller-Finish. */
  public boolean isDefault() {
    return colors.isEmpty();
  }

  /** Ob {@code slot} eine Lackfarbe trägt. */
  public boolean has(PaintSlot slot) {
    return colors.containsKey(slot);
  }

  /** Farbwert des Slots, falls gesetzt. */
  public OptionalInt color(PaintSlot slot) {
    Integer color = colors.get(slot);
    return color == null ? OptionalInt.empty() : OptionalInt.of(color);
  }

  /** Farbwert des Kanals {@code channel} an der Propellerposition. */
  public OptionalInt color(PaintChannel channel, int propPosition) {
    return color(PaintSlot.of(channel, propPosition));
  }

  /** Diese Lackierung mit einer zusätzlichen Farbbelegung. */
  public DronePaint with(PaintSlot slot, int rgb) {
    EnumMap<PaintSlot, Integer> copy = mutable();
    copy.put(slot, rgb & 0x00FF_FFFF);
    return of(copy);
  }

  /** Diese Lackierung ohne die Farbbelegung in {@code slot}. */
  public DronePaint without(PaintSlot slot) {
    if (!has(slot)) {
      return this;
    }
    EnumMap<PaintSlot, Integer> copy = mutable();
    copy.remove(slot);
    // Removing the last set slot returns DEFAULT.
    return of(copy);
  }

  /** Diese Lackierung, aber alle vier Propeller in derselben Farbe. */
  public DronePaint withAllProps(int rgb) {
    EnumMap<PaintSlot, Integer> copy = mutable();
    for (int i = 0; i < DroneBuild.MOTOR_COUNT; i++) {
      // Only prop slots 0 to MOTOR_COUNT - 1 are touched.
      copy.put(PaintSlot.prop(i), rgb & 0x00FF_FFFF);
    }
    return of(copy);
  }

  /** Diese Lackierung, aber ohne Propellerfarben. */
  public DronePaint withoutProps() {
    EnumMap<PaintSlot, Integer> copy = mutable();
    for (int i = 0; i < DroneBuild.MOTOR_COUNT; i++) {
      copy.remove(PaintSlot.prop(i));
    }
    return of(copy);
  }

  /** Anzahl der gesetzten Slots. */
  public int count() {
    return colors.size();
  }

  private EnumMap<PaintSlot, Integer> mutable() {
    EnumMap<PaintSlot, Integer> copy = new EnumMap<>(PaintSlot.class);
    copy.putAll(colors);
    return copy;
  }

  // -- Klartext ------------------------------------------------------------------------------
  //
  // Format: Präfix, danach kommagetrennte Paare Schlüssel=#rrggbb.

  /**
   * Der Klartext, der zu dieser Lackierung gehört.
   *
   * <p>Nur die echten Belegungen: {@code propwash-paint:} ohne Einträge ist {@link #DEFAULT}.
   * Reihenfolge wie im Slotverzeichnis, damit derselbe Inhalt immer gleich geschrieben wird.</p>
   */
  public String toText() {
    StringBuilder out = new StringBuilder(CLIPBOARD_PREFIX);
    boolean first = true;
    // The map is an unmodifiable view of an EnumMap, so iteration follows enum order.
    for (Map.Entry<PaintSlot, Integer> entry : colors.entrySet()) {
      if (!first) {
        out.append(',');
      }
      first = false;
      out.append(entry.getKey().key()).append('=').append(hex(entry.getValue()));
    }
    return out.toString();
  }

  /**
   * Liest einen Klartext zurück in eine Lackierung.
   *
   * <p>Ist der Text zu lang, fehlt der Kopf, ist ein Schlüssel unbekannt oder ein Farbwert kein
   * Hex, ist die Antwort leer.</p>
   *
   * @return die gelesene Lackierung oder leer, wenn der Text keine gültige Lackierung ist
   */
  public static Optional<DronePaint> fromText(String text) {
    if (text == null) {
      return Optional.empty();
    }
    String trimmed = text.strip();
    // The length limit applies after surrounding whitespace has been stripped.
    if (trimmed.length() > MAX_TEXT_LENGTH || !trimmed.startsWith(CLIPBOARD_PREFIX)) {
      return Optional.empty();
    }
    String body = trimmed.substring(CLIPBOARD_PREFIX.length()).strip();
    EnumMap<PaintSlot, Integer> colors = new EnumMap<>(PaintSlot.class);
    if (body.isEmpty()) {
      return Optional.of(DEFAULT); // kein Eintrag: Hersteller-Finish
    }
    // split drops trailing empty strings, so a trailing comma is accepted. An empty entry at the
    // start or in the middle has no '=' and rejects the text.
    for (String part : body.split(",")) {
      int eq = part.indexOf('=');
      if (eq <= 0) {
        return Optional.empty(); // kein Schlüssel vor dem '='
      }
      Optional<PaintSlot> slot = PaintSlot.byKey(part.substring(0, eq).strip().toLowerCase(Locale.ROOT));
      OptionalInt rgb = parseHex(part.substring(eq + 1));
      if (slot.isEmpty() || rgb.isEmpty()) {
        return Optional.empty(); // ein ungültiger Eintrag verwirft den ganzen Text
      }
      // When a key appears twice, the later entry overwrites the earlier one.
      colors.put(slot.get(), rgb.getAsInt());
    }
    return Optional.of(of(colors));
  }

  /** {@code #rrggbb}, klein, mit führendem {@code #}. */
  public static String hex(int rgb) {
    // Masking keeps negative input to six digits. Example: 0xFF8800 becomes "#ff8800".
    return String.format(Locale.ROOT, "#%06x", rgb & 0x00FF_FFFF);
  }

  /**
   * Liest einen {@code #rrggbb}-Farbwert. {@code #abc} wird wie bei html zu {@code #aabbcc}.
   * Leise scheiterndes Gegenstück zu {@link #hex(int)}.
   */
  public static OptionalInt parseHex(String text) {
    if (text == null) {
      return OptionalInt.empty();
    }
    String s = text.strip();
    if (s.startsWith("#")) {
      s = s.substring(1);
    }
    // For example, "f80" expands to "ff8800".
    if (s.length() == 3) { // #abc = #aabbcc, so rechnet html
      StringBuilder expanded = new StringBuilder(6);
      for (char c : s.toCharArray()) {
        expanded.append(c).append(c);
      }
      s = expanded.toString();
    }
    if (s.length() != 6) {
      return OptionalInt.empty();
    }
    // parseInt would accept a leading '+' or '-', so every character is checked first. Without
    // this check, "-12345" would parse to a negative value.
    for (char c : s.toCharArray()) {
      if (Character.digit(c, 16) < 0) {
        return OptionalInt.empty(); // keine Hex-Ziffer
      }
    }
    // Six hex digits are at most 0xFFFFFF, so the result cannot overflow and needs no mask.
    return OptionalInt.of(Integer.parseInt(s, 16));
  }
}
