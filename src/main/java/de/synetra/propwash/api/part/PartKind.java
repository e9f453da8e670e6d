package de.synetra.propwash.api.part;

import java.util.Locale;
import java.util.Optional;

/**
 * Kategorien der Flugteile.
 *
 * <p>Jede Kategorie hat einen stabilen Textschlüssel, eine Mindestanzahl (so viele Steckplätze
 * müssen in einer Montage belegt sein) und eine Steckplatzanzahl.
 */
public enum PartKind {
    FRAME("frame", 1, 1),
    STACK("stack", 1, 1),
    /**
     * Motors and props each need all four slots filled.
     */
    MOTOR("motor", 4, 4),
    PROP("prop", 4, 4),
    VIDEO("video", 1, 1),
    BATTERY("battery", 1, 1),
    /**
     * Accessories are optional: none are required and at most two slots are used.
     */
    ACCESSORY("accessory", 0, 2);

    private final String key;
    private final int requiredCount;
    private final int slotCount;

    PartKind(String key, int requiredCount, int slotCount) {
        this.key = key;
        this.requiredCount = requiredCount;
        this.slotCount = slotCount;
    }

    /**
     * Stabiler Textschlüssel der Kategorie.
     *
     * @return Schlüssel wie {@code "frame"}.
     */
    public String key() {
        return key;
    }

    /**
     * Mindestanzahl an Teilen dieser Kategorie, die in einer Montage belegt sein müssen.
     *
     * @return Mindestanzahl.
     */
    public int requiredCount() {
        return requiredCount;
    }

    /**
     * Anzahl der Montage-Steckplätze, die diese Kategorie belegt.
     *
     * @return Steckplatzanzahl.
     */
    public int slotCount() {
        return slotCount;
    }

    /**
     * Gibt die Kategorie zum Textschlüssel zurück.
     *
     * @param key Textschlüssel (Groß-/Kleinschreibung ignoriert).
     * @return Kategorie oder leer.
     */
    public static Optional<PartKind> byKey(String key) {
        if (key == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lower-casing independent of the system locale, so "FRAME" maps to
        // "frame" everywhere. Keys must therefore stay lower case to be found.
        String wanted = key.toLowerCase(Locale.ROOT);
        // An unknown key gives an empty result rather than an exception.
        for (PartKind kind : values()) {
            if (kind.key.equals(wanted)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }
}
