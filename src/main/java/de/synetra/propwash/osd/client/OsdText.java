/*
 * Static helpers for drawing single OSD strings at absolute positions. scale derives a text size
 * from the HUD grid and the configured OSD scale, snapped to whole screen pixels. width and height
 * measure text at that size. draw wraps one shared OsdDraw in a begin, text, end cycle with the
 * configured outline and the background forced off, and drawCentered shifts x left by half the
 * measured width before calling draw.
 */
package de.synetra.propwash.osd.client;

import de.synetra.propwash.osd.OsdColors;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdGrid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Absolute-positioned OSD text, drawn with the OSD outline and no background.
 */
public final class OsdText {
    /**
     * One instance reused by every draw call, which begins and ends it around each string.
     */
    private static final OsdDraw DRAW = new OsdDraw();

    private OsdText() {}

    /**
     * The grid's text scale for the configured OSD size, multiplied by
     * {@code factor} and snapped to whole screen pixels.
     */
    public static float scale(GuiGraphicsExtractor graphics, float factor) {
        var window = Minecraft.getInstance().getWindow();
        // The factor is applied before snapping, so the final size lands on whole screen pixels at
        // the current GUI scale.
        return OsdGrid.snapToPixels(
                OsdHud.grid(graphics.guiWidth(), graphics.guiHeight()).textScale(OsdHud.config().scale) * factor,
                window.getGuiScale());
    }

    public static float width(Font font, String text, float scale) {
        return OsdDraw.width(font, text, scale);
    }

    public static float height(float scale) {
        // The glyph height is a fixed 7 units times scale, so scale 2 gives 14.
        return 7.0f * scale;
    }

    public static int color() {
        return OsdColors.withAlpha(OsdHud.config().primaryRgb(), 1.0f);
    }

    public static int warningColor() {
        return OsdColors.withAlpha(OsdHud.config().warningRgb(), 1.0f);
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, String text,
                            float x, float y, float scale, int argb) {
        OsdConfig config = OsdHud.config();
        DRAW.begin(graphics, font, config.outline, OsdConfig.Background.OFF,
                Minecraft.getInstance().getWindow().getGuiScale());
        try {
            DRAW.text(text, x, y, scale, argb);
        } finally {
            // end runs in finally, so the shared drawer is ended even when drawing the text
            // throws.
            DRAW.end();
        }
    }

    public static void drawCentered(GuiGraphicsExtractor graphics, Font font, String text,
                                    float centerX, float y, float scale, int argb) {
        draw(graphics, font, text, centerX - width(font, text, scale) / 2.0f, y, scale, argb);
    }
}
