package de.synetra.propwash.osd;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Farbformat und -mathematik der OSD. Eine gespeicherte Farbe ist immer ein reines RGB
 * (bit 0–23, "#RRGGBB"); das Alpha wird erst beim Zeichnen über {@link #withAlpha} beigemischt.
 */
public final class OsdColors {
    /** Maske für „nur RGB": das Format jeder gespeicherten Farbe (siehe {@link #parseRgb}). */
    public static final int RGB_MASK = 0x00FFFFFF;
    /** {@link #parseRgb}-Ergebnis für ungültige Eingaben — liegt außerhalb von {@link #RGB_MASK}. */
    public static final int INVALID = -1;

    /** RGB für Schatten und Hintergründe: reines Schwarz. */
    public static final int SHADE_RGB = 0x000000;

    private OsdColors() {
    }

    /**
     * Parst "#RGB" (kurz) oder "#RRGGBB"/"RRGGBB" (das "#" ist optional, Groß-/Kleinschreibung egal)
     * in ein reines RGB (bit 0–23). Liefert {@link #INVALID} bei allem, was kein Hex-Triplet ist —
     * damit lässt sich die Gültigkeit auch in UI/Config prüfen, ohne hart zu werfen.
     */
    public static int parseRgb(@Nullable String text) {
        if (text == null) return INVALID;
        String hex = text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // The length is checked after trimming and removing one '#'. "##FFF" becomes "#FFF", which
        // has length 4 and is invalid.
        if (hex.length() != 3 && hex.length() != 6) return INVALID;
        for (int i = 0; i < hex.length(); i++) {
            // Integer.parseInt uses the same digit rule, so the parse below cannot throw. At most
            // six hex digits give 0xFFFFFF, which cannot overflow.
            if (Character.digit(hex.charAt(i), 16) < 0) return INVALID;
        }
        if (hex.length() == 3) {
            // Kurzform verdoppeln: F80 → FF8800
            StringBuilder wide = new StringBuilder(6);
            for (int i = 0; i < 3; i++) {
                wide.append(hex.charAt(i)).append(hex.charAt(i));
            }
            hex = wide.toString();
        }
        // The result is always in 0..0xFFFFFF, so it never equals INVALID.
        return Integer.parseInt(hex, 16) & RGB_MASK;
    }

    /** {@code true}, wenn {@code text} ein gültiger Hex-Triplet ist. */
    public static boolean isValid(@Nullable String text) {
        return parseRgb(text) != INVALID;
    }

    /** RGB → "#RRGGBB" (immer sechsstellig, Großbuchstaben). */
    public static String hex(int rgb) {
        // The alpha is masked off: 0x80FF0000 gives "#FF0000".
        return String.format(Locale.ROOT, "#%06X", rgb & RGB_MASK);
    }

    /** Normalisiert {@code text} zu "#RRGGBB"; ungültige Eingaben liefern {@code fallback}. */
    public static String normalize(@Nullable String text, String fallback) {
        int rgb = parseRgb(text);
        return rgb == INVALID ? fallback : hex(rgb);
    }

    /** RGB aus {@code text}; ungültige Eingaben liefern {@code fallback}, auf RGB maskiert. */
    public static int rgbOr(@Nullable String text, int fallback) {
        int rgb = parseRgb(text);
        // The fallback is masked as well, so callers never get alpha bits or -1 back.
        return rgb == INVALID ? (fallback & RGB_MASK) : rgb;
    }

    /** Das Alpha-Byte (bit 24–31) einer ARGB-Farbe. */
    public static int alpha(int argb) {
        // The unsigned shift gives 0..255. A signed shift would turn alpha values of 128 and above
        // negative.
        return argb >>> 24;
    }

    /** Deckkraft 0..1 (gekappt) als Alpha-Byte 0..255; nicht positive Werte und NaN ergeben 0. */
    public static int alphaByte(float alpha) {
        // Written as !(x > 0), so NaN also yields 0, since every comparison with NaN is false.
        // Example: 0.5 gives round(127.5) = 128.
        if (!(alpha > 0f)) {
            return 0;
        }
        return Math.round(Math.min(alpha, 1f) * 255f);
    }

    /**
     * Setzt {@code rgb} auf Deckkraft {@code fraction} (0..1, gekappt). Bits oberhalb von
     * {@link #RGB_MASK} in {@code rgb} werden verworfen.
     */
    public static int withAlpha(int rgb, float fraction) {
        return (alphaByte(fraction) << 24) | (rgb & RGB_MASK);
    }

    /**
     * Skaliert das Alpha einer ARGB-Farbe um {@code factor} (0..1, gekappt) und behält das RGB.
     * {@code factor ≤ 0} (oder NaN) liefert die transparente Variante der Farbe.
     */
    public static int scaleAlpha(int argb, float factor) {
        if (!(factor > 0f)) {
            return argb & RGB_MASK;
        }
        // Example: alpha 200 with factor 0.5 gives 100.
        int a = Math.round(((argb >>> 24)) * Math.min(factor, 1f));
        return (a << 24) | (argb & RGB_MASK);
    }

    /** Schwarz mit dem Alpha von {@code argb}, skaliert um {@code factor} (0..1). */
    public static int shade(int argb, float factor) {
        // The input alpha is turned into a fraction and combined with factor. Alpha 255 with
        // factor 0.4 gives black with alpha 102.
        return scaleAlpha(0xFF000000, ((argb >>> 24) / 255f) * factor);
    }

    /** Kappt {@code percent} auf 0..100 und liefert es als Multiplikator 0..1. */
    public static float fraction(int percent) {
        // Example: 60 gives 0.6, 150 gives 1.0, -5 gives 0.
        return Math.clamp(percent, 0, 100) / 100f;
    }
}
