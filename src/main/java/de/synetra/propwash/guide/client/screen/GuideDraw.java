package de.synetra.propwash.guide.client.screen;

import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The flat marks the guide draws itself, kept in one place so every caller shares one drawing.
 * Everything here is plain fills; {@link #line} rotates a fill on the pose stack.
 */
public final class GuideDraw {

    /** Inset from the keys' edges to their letters. */
    public static final int KEYCAP_PADDING = 3;
    /** The mouse glyph's outer width and height. */
    public static final int MOUSE_WIDTH = 7;
    public static final int MOUSE_HEIGHT = 10;

    /** Longest key name shown in full; longer ones are cut with an ellipsis. */
    private static final int MAX_KEY_CHARS = 14;

    /** The glyphs the transport buttons draw. */
    public enum Icon { PLAY, PAUSE, PREVIOUS, NEXT, REPLAY, CLOSE, RESET_VIEW }

    private GuideDraw() {}

    /** {@code color} with its alpha scaled by {@code alpha} (clamped to 0..1). */
    public static int fade(int color, float alpha) {
        // The colour's own alpha is scaled, not replaced. For example, alpha 255 at 0.5 gives
        // Math.round(127.5) = 128, and factors outside 0..1 are clamped first.
        int a = Math.round(Palette.alpha(color) * Math.clamp(alpha, 0.0F, 1.0F));
        return Palette.withAlpha(color, a);
    }

    /** {@code key} trimmed and cut to fourteen characters (thirteen and an ellipsis); {@code null}
     *  gives an empty string. */
    public static String shortKeyName(String key) {
        // A null key gives "" and surrounding whitespace is dropped before the length check.
        String name = key == null ? "" : key.trim();
        if (name.length() <= MAX_KEY_CHARS) {
            return name;
        }
        // A 20-character name keeps its first 13 characters plus one ellipsis, giving 14
        // characters in total.
        return name.substring(0, MAX_KEY_CHARS - 1) + "\u2026";
    }

    /** {@link #keycap}'s width for that face, so a caller can lay out before drawing. */
    public static int keycapWidth(Font font, String key) {
        // Padding sits on both sides with a 9-pixel floor. For example, a 4-pixel face gives 4 + 6
        // = 10, and an empty face gives 9.
        return Math.max(9, font.width(key) + 2 * KEYCAP_PADDING);
    }

    /** A beveled keycap around {@code key}'s letters, {@code cap} pixels tall; returns its width. */
    public static int keycap(GuiGraphicsExtractor graphics, Font font, String key, int x, int y, int cap, int alpha) {
        // alpha is on a 0..255 scale. fade() clamps the resulting factor, so values outside that
        // range act as 0 or 255.
        float fade = alpha / 255f;
        int width = keycapWidth(font, key);
        ThemeDraw.framedBox(graphics, x, y, x + width, y + cap,
            fade(0xFF353535, fade), fade(0xFF4C4C4C, fade));
        // A dark strip just above the bottom edge and a faint light strip under the top edge form
        // the bevel. Both stay one pixel inside the frame.
        graphics.fill(x + 1, y + cap - 2, x + width - 1, y + cap - 1, fade(0xFF0B0B0B, fade));
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, fade(Palette.withAlpha(0xFFFFFF, 34), fade));
        // Centred horizontally; vertically an 8-pixel row is centred in the cap. For example, cap
        // 14 puts the text 3 pixels down.
        ThemeText.text(graphics, font, key, x + (width - font.width(key)) / 2,
            y + (cap - 8) / 2, fade(0xFFE8E8E8, fade));
        return width;
    }

    /** A mouse glyph: a body with a seam, the part {@code button} names filled
     *  (1 = left, 3 = right, 2 = middle). */
    public static void mouse(GuiGraphicsExtractor graphics, int x, int y, int button, int alpha) {
        float fade = alpha / 255f;
        int outline = fade(0xFFB0B0B0, fade);
        int fill = fade(0xFF353535, fade);
        int lit = fade(0xFFFFBB00, fade);
        // With w = 7 and h = 10 the seam row is y + 4, and the vertical divider is column x + 3.
        int w = MOUSE_WIDTH, h = MOUSE_HEIGHT, seam = y + h / 2 - 1;
        ThemeDraw.framedBox(graphics, x, y, x + w, y + h, fill, outline);
        graphics.fill(x + 1, seam, x + w - 1, seam + 1, outline);
        graphics.fill(x + w / 2, y + 1, x + w / 2 + 1, seam, outline);
        // Only 1, 2 and 3 light a part; any other value draws the plain mouse.
        if (button == 1) {
            graphics.fill(x + 1, y + 1, x + w / 2, seam, lit);
        } else if (button == 3) {
            graphics.fill(x + w / 2 + 1, y + 1, x + w - 1, seam, lit);
        } else if (button == 2) {
            graphics.fill(x + w / 2, y + 1, x + w / 2 + 1, seam, lit);
        }
    }

    /** A one-pixel line from ({@code x0},{@code y0}) to ({@code x1},{@code y1}). The length snaps
     *  to whole pixels and a fill is rotated onto the endpoints; lines shorter than half a pixel
     *  are skipped. */
    public static void line(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Below half a pixel the rounded fill length could be zero, so nothing is drawn.
        if (length < 0.5F) {
            return;
        }
        // Order matters: move to the start, turn to the line's angle, then shift half a pixel
        // across it. This centres the one-pixel-thick fill on the true line. The push and pop keep
        // the rotation from leaking to later draws.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x0, y0);
        graphics.pose().rotate((float) Math.atan2(dy, dx));
        graphics.pose().translate(0.0F, -0.5F);
        graphics.fill(0, 0, Math.round(length), 1, color);
        graphics.pose().popMatrix();
    }

    /** A small dot with a one-pixel border, centred on the rounded point. */
    public static void dot(GuiGraphicsExtractor graphics, float x, float y, int color, int border) {
        int cx = Math.round(x);
        int cy = Math.round(y);
        // The border covers a 5 by 5 square around the centre pixel, and the colour fills the
        // inner 3 by 3.
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, border);
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);
    }

    /** The transport mark for {@code icon}, centred on ({@code cx},{@code cy}) in a ~9px box. */
    public static void icon(GuiGraphicsExtractor graphics, Icon glyph, int cx, int cy, int color) {
        // Fills take exclusive end corners, so each mark stays within about cx - 4 .. cx + 4 and
        // cy - 4 .. cy + 4. The exceptions are the REPLAY arrowhead and the RESET_VIEW frame,
        // which reach a little further.
        switch (glyph) {
            case PLAY -> triangleRight(graphics, cx - 2, cy - 4, color);
            case PAUSE -> {
                graphics.fill(cx - 3, cy - 4, cx - 1, cy + 4, color);
                graphics.fill(cx + 1, cy - 4, cx + 3, cy + 4, color);
            }
            case NEXT -> {
                triangleRight(graphics, cx - 2, cy - 4, color);
                graphics.fill(cx + 3, cy - 4, cx + 4, cy + 4, color);
            }
            case PREVIOUS -> {
                graphics.fill(cx - 4, cy - 4, cx - 3, cy + 4, color);
                triangleLeft(graphics, cx - 2, cy - 4, color);
            }
            case REPLAY -> {
                // A looping arrow: top bar, left side, bottom bar and a short right side,
                // then a small arrowhead at the top.
                graphics.fill(cx - 3, cy - 4, cx + 1, cy - 3, color);
                graphics.fill(cx - 4, cy - 3, cx - 3, cy + 3, color);
                graphics.fill(cx - 3, cy + 3, cx + 3, cy + 4, color);
                graphics.fill(cx + 3, cy - 1, cx + 4, cy + 3, color);
                graphics.fill(cx + 1, cy - 6, cx + 2, cy - 1, color);
                graphics.fill(cx + 2, cy - 5, cx + 3, cy - 2, color);
                graphics.fill(cx + 3, cy - 4, cx + 4, cy - 3, color);
            }
            case CLOSE -> { // X: two diagonals
                // Seven steps, one pixel per row, run from cx - 3 to cx + 3 on both diagonals,
                // which cross at the centre.
                for (int i = 0; i < 7; i++) {
                    graphics.fill(cx - 3 + i, cy - 3 + i, cx - 2 + i, cy - 2 + i, color);
                    graphics.fill(cx + 3 - i, cy - 3 + i, cx + 4 - i, cy - 2 + i, color);
                }
            }
            case RESET_VIEW -> { // a square frame with cut corners around a centre dot
                graphics.fill(cx - 2, cy - 4, cx + 3, cy - 3, color);
                graphics.fill(cx - 2, cy + 4, cx + 3, cy + 5, color);
                graphics.fill(cx - 4, cy - 2, cx - 3, cy + 3, color);
                graphics.fill(cx + 4, cy - 2, cx + 5, cy + 3, color);
                graphics.fill(cx - 3, cy - 3, cx - 2, cy - 2, color);
                graphics.fill(cx + 3, cy - 3, cx + 4, cy - 2, color);
                graphics.fill(cx - 3, cy + 3, cx - 2, cy + 4, color);
                graphics.fill(cx + 3, cy + 3, cx + 4, cy + 4, color);
                graphics.fill(cx, cy, cx + 1, cy + 1, color);
            }
        }
    }

    /** A small filled triangle pointing right, four pixels wide and eight tall, top-left at (x, y). */
    private static void triangleRight(GuiGraphicsExtractor graphics, int x, int y, int color) {
        for (int i = 0; i < 4; i++) {
            // Column i spans rows y + i to y + 8 - i, so the columns are 8, 6, 4 and 2 pixels tall
            // and narrow to the tip.
            graphics.fill(x + i, y + i, x + i + 1, y + 8 - i, color);
        }
    }

    /** A small filled triangle pointing left, four pixels wide and eight tall, top-left at (x, y). */
    private static void triangleLeft(GuiGraphicsExtractor graphics, int x, int y, int color) {
        for (int i = 0; i < 4; i++) {
            // The mirror of triangleRight: the tallest column is at x + 3 and the tip is at x.
            graphics.fill(x + 3 - i, y + i, x + 4 - i, y + 8 - i, color);
        }
    }
}
