/*
 * Fixed set of seven colors, each built once with its RGB value, a hex string from OsdColors.hex
 * and a lower-case key. PRIMARY and WARNING are two ordered selections from these, sharing ORANGE,
 * YELLOW, MAGENTA and WHITE.
 */
package de.synetra.propwash.osd;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Fester Satz von Standard-Deckfarben.
 */
public enum OsdPalette {

    WHITE(0xFFFFFF),
    GREEN(0x6CFF6C),
    YELLOW(0xFFF35C),
    CYAN(0x5CF2FF),
    ORANGE(0xFFA64D),
    MAGENTA(0xFF7AE0),
    RED(0xFF4A4A);

    /** Primärpalette. */
    public static final List<OsdPalette> PRIMARY = List.of(WHITE, GREEN, YELLOW, CYAN, ORANGE, MAGENTA);

    /** Warnpalette. */
    public static final List<OsdPalette> WARNING = List.of(RED, ORANGE, YELLOW, MAGENTA, WHITE);

    private final int rgb;
    private final String hex;
    private final String key;

    /**
     * hex and key are computed once here; translationKey appends key to its prefix.
     */
    OsdPalette(int rgb) {
        this.rgb = rgb;
        this.hex = OsdColors.hex(rgb);
        this.key = name().toLowerCase(Locale.ROOT);
    }

    public int rgb() {
        return rgb;
    }

    /** Hex-Schreibweise der Farbe. */
    public String hex() {
        return hex;
    }

    public String key() {
        return key;
    }

    public String translationKey() {
        return "propwash.osd.color." + key;
    }

    /** Findet den Paletteneintrag zu einem Hex-Wert, sonst null. */
    public static @Nullable OsdPalette byHex(@Nullable String hex) {
        // The -1 from parseRgb means no readable color, so null is returned before searching.
        // Otherwise the first constant with an equal rgb wins, and since all seven values differ,
        // at most one can match.
        int rgb = OsdColors.parseRgb(hex);
        if (rgb == -1) {
            return null;
        }
        for (OsdPalette entry : values()) {
            if (entry.rgb == rgb) {
                return entry;
            }
        }
        return null;
    }

    public static List<String> hexes(List<OsdPalette> entries) {
        return entries.stream().map(OsdPalette::hex).toList();
    }
}
