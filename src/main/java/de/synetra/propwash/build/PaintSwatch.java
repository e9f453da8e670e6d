/*
 * Defines the paint colours: sixteen plain dyes and five finishes, each carrying a translation key
 * part, a 0xRRGGBB value, the key of the vanilla dye it maps to, and a finish flag. The static
 * helpers search values() in declaration order. byColor matches the exact colour of any swatch,
 * finishes included. byDye and nearestDye consider only the non-finish swatches, and nearestDye
 * ranks them with the weighted distance below.
 */
package de.synetra.propwash.build;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public enum PaintSwatch {
    WHITE("white", 0xF9FFFE, "white", false),
    LIGHT_GRAY("light_gray", 0x9D9D97, "light_gray", false),
    GRAY("gray", 0x474F52, "gray", false),
    BLACK("black", 0x1D1D21, "black", false),
    BROWN("brown", 0x835432, "brown", false),
    RED("red", 0xB02E26, "red", false),
    ORANGE("orange", 0xF9801D, "orange", false),
    YELLOW("yellow", 0xFED83D, "yellow", false),
    LIME("lime", 0x80C71F, "lime", false),
    GREEN("green", 0x5E7C16, "green", false),
    CYAN("cyan", 0x169C9C, "cyan", false),
    LIGHT_BLUE("light_blue", 0x3AB3DA, "light_blue", false),
    BLUE("blue", 0x3C44AA, "blue", false),
    PURPLE("purple", 0x8932B8, "purple", false),
    MAGENTA("magenta", 0xC74EBD, "magenta", false),
    PINK("pink", 0xF38BAA, "pink", false),

    // Finishes: eigene Farbtöne, auf die nächste Vanilla-Farbe abgebildet.
    CARBON("carbon", 0x2A2C30, "black", true),
    GUNMETAL("gunmetal", 0x4E535B, "gray", true),
    ALUMINIUM("aluminium", 0xB8BEC6, "light_gray", true),
    GOLD("gold", 0xD8A93B, "yellow", true),
    COPPER("copper", 0xB8693A, "orange", true);

    private final String key;
    private final int rgb;
    private final String dye;
    private final boolean finish;

    PaintSwatch(String key, int rgb, String dye, boolean finish) {
        this.key = key;
        this.rgb = rgb;
        this.dye = dye;
        this.finish = finish;
    }

    /** Schlüssel der Farbe, Teil des Übersetzungsschlüssels. */
    public String key() {
        return key;
    }

    /** Farbwert als 0xRRGGBB. */
    public int rgb() {
        return rgb;
    }

    /** Schlüssel der Vanilla-Farbe, die diesem Farbton zugeordnet ist. */
    public String dye() {
        return dye;
    }

    /** Ob dies ein Finish statt einer farbigen Dose ist. */
    public boolean finish() {
        return finish;
    }

    /**
     * For example, LIGHT_BLUE yields "propwash.paint.swatch.light_blue".
     */
    public String translationKey() {
        return "propwash.paint.swatch." + key;
    }

    /** Die farbigen Dosen, in Deklarationsreihenfolge. */
    public static List<PaintSwatch> dyes() {
        // Builds a new mutable list on every call, so callers may change it without affecting the
        // enum.
        List<PaintSwatch> out = new ArrayList<>();
        for (PaintSwatch swatch : values()) {
            if (!swatch.finish) out.add(swatch);
        }
        return out;
    }

    /** Die Finishes, in Deklarationsreihenfolge. */
    public static List<PaintSwatch> finishes() {
        List<PaintSwatch> out = new ArrayList<>();
        for (PaintSwatch swatch : values()) {
            if (swatch.finish) out.add(swatch);
        }
        return out;
    }

    /** Dose mit genau diesem Farbwert; das Alpha-Byte wird ignoriert. */
    public static Optional<PaintSwatch> byColor(int rgb) {
        // Masking drops the top byte, so 0xFF3C44AA matches BLUE just as 0x3C44AA does. Finishes
        // are matched too, because their colours are distinct from the dyes.
        int value = rgb & 0xFFFFFF;
        for (PaintSwatch swatch : values()) {
            if (swatch.rgb == value) return Optional.of(swatch);
        }
        return Optional.empty();
    }

    /** Ordnet eine Vanilla-Farbe einer farbigen Dose zu. */
    public static Optional<PaintSwatch> byDye(String dye) {
        for (PaintSwatch swatch : values()) {
            // Finishes share dye keys with plain swatches (CARBON also maps to "black"), so
            // skipping them makes "black" always resolve to BLACK.
            if (!swatch.finish && swatch.dye.equals(dye)) return Optional.of(swatch);
        }
        return Optional.empty();
    }

    /** Nächste farbige Dose zu einem beliebigen Farbwert. */
    public static PaintSwatch nearestDye(int rgb) {
        // WHITE is only the starting value. The first non-finish swatch replaces it, and the
        // strict comparison keeps the earlier swatch on a tie.
        PaintSwatch best = WHITE;
        long bestDistance = Long.MAX_VALUE;
        for (PaintSwatch swatch : values()) {
            if (swatch.finish) continue;
            long distance = distance(rgb, swatch.rgb);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = swatch;
            }
        }
        return best;
    }

    /** Gewichteter quadratischer Farbabstand, Grün am stärksten gewichtet. */
    public static long distance(int a, int b) {
        // Each channel is masked, so alpha is ignored. For example, distance(0xFF0000, 0x000000)
        // gives dr = 255 and 2 * 65025 = 130050. The largest possible result is 9 * 65025 =
        // 585225.
        long dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        long dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        long db = (a & 0xFF) - (b & 0xFF);
        return 2 * dr * dr + 4 * dg * dg + 3 * db * db;
    }
}
