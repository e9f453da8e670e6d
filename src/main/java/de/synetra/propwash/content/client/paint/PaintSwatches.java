package de.synetra.propwash.content.client.paint;

import de.synetra.propwash.build.PaintSwatch;
import de.synetra.propwash.ui.client.theme.Palette;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Farb-Chips für die Lackier-Oberfläche. */
public final class PaintSwatches {

    private PaintSwatches() {}

    /** RGB → opakes ARGB fürs GUI. */
    public static int opaque(int rgb) {
        // Alpha is forced to 0xFF and any bits above 24 are dropped. For example, 0x12345678
        // becomes 0xFF345678.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** Schattierung des Farbtons, RGB kanalweise mit {@code factor} skaliert. */
    public static int shade(int rgb, float factor) {
        // Each channel is scaled and capped at 255. Factors below 1 darken. For example, 0x80 ×
        // 1.45 = 185.6 rounds to 186, while 0xC0 × 1.45 = 278.4 is capped at 255.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Chip an {@code (x0,y0)}–{@code (x1,y1)}. Das Carbon-Finish zeichnet ein
     *  Gewebemuster, andere Finishs Glanz oben und Schatten unten;
     *  klassische Farben bekommen einen einfachen Lichtstreifen. */
    public static void chip(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
            int rgb, boolean finish, boolean selected, boolean hovered) {
        g.fill(x0, y0, x1, y1, 0xFF0B0B0B);
        int ix0 = x0 + 1;
        int iy0 = y0 + 1;
        int ix1 = x1 - 1;
        int iy1 = y1 - 1;
        g.fill(ix0, iy0, ix1, iy1, opaque(rgb));
        // A color without a matching swatch gets null here, so it can never take the carbon
        // branch.
        PaintSwatch swatch = PaintSwatch.byColor(rgb).orElse(null);

        if (finish && swatch == PaintSwatch.CARBON) {
            // Weave-Andeutung: helle, versetzte Querstriche.
            int weave = shade(rgb, 1.45f);
            for (int y = iy0; y < iy1; y++) {
                // The start offset switches between 0 and 2 every two rows. This shifts the
                // 2-pixel dashes, spaced 4 apart, by half a period: rows 0–1 start at ix0, rows
                // 2–3 at ix0+2.
                for (int x = ix0 + ((((y - iy0) / 2) % 2) * 2); x < ix1; x += 4) {
                    // Math.min clips the last dash to the inner area.
                    g.fill(x, y, Math.min(ix1, x + 2), y + 1, weave);
                }
            }
        } else if (finish) {
            // Andere Finishs: Glanz oben, Schatten unten.
            g.fill(ix0, iy0, ix1, iy0 + Math.max(1, (iy1 - iy0) / 3), shade(rgb, 1.25f));
            g.fill(ix0, iy1 - 1, ix1, iy1, shade(rgb, 0.7f));
        } else {
            g.fill(ix0, iy0, ix1, iy0 + 1, shade(rgb, 1.2f));
        }

        if (selected) {
            // outline takes a width and height, not end coordinates. The gold ring sits one pixel
            // outside the chip, and the dark border is then redrawn on the chip edge.
            g.outline(x0 - 1, y0 - 1, (x1 - x0) + 2, (y1 - y0) + 2, 0xFFFFBB00);
            g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF0B0B0B);
        } else if (hovered) {
            g.outline(x0 - 1, y0 - 1, (x1 - x0) + 2, (y1 - y0) + 2, 0xA0FFFFFF);
        }
    }

    /** Kleiner Standard-Chip mit diagonalem Lichtstreifen. */
    public static void standard(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int rgb) {
        g.fill(x0, y0, x1, y1, 0xFF0B0B0B);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, opaque(rgb));
        // The stripe runs from the top-right corner down and to the left, one pixel per step. Its
        // length is the shorter side minus the 2-pixel border, so a 10×8 chip gets 6 pixels.
        for (int i = 0; i < Math.min(x1 - x0, y1 - y0) - 2; i++) {
            g.fill(x1 - 2 - i, y0 + 1 + i, x1 - 1 - i, y0 + 2 + i, Palette.withAlpha(0xFFE8E8E8, 144));
        }
    }
}
