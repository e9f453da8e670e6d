/*
 * Draws the theme's row widgets into a GuiGraphicsExtractor, leaving panels to ThemeDraw, text to
 * ThemeText and geometry to Metrics. The labelled rows (cycle, toggle, slider) share one layout:
 * label() paints the label in the first labelWidth pixels, and the control fills the rest, from x
 * + labelWidth to x + width. Colors come from WidgetState in a fixed order: inactive overrides
 * everything, then modified or selected, then hot versus plain. The class keeps no state, so its
 * methods can be called in any order.
 */
package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** Assembles the themed widgets from the state colors and row geometry. */
public final class ThemedWidgets {
    private ThemedWidgets() {
    }

    /**
     * An inactive state always wins; hot already implies active, so an active row is brighter only
     * while hovered or focused.
     */
    public static int labelColor(final WidgetState state) {
        if (!state.active()) {
            return -10592674;
        }
        return state.hot() ? -1513240 : -5197648;
    }

    /**
     * A modified value uses the same accent as the selected tab and its marker strip. An
     * unmodified active value uses the hot label color.
     */
    public static int valueColor(final WidgetState state, final boolean modified) {
        if (!state.active()) {
            return -10592674;
        }
        return modified ? -17664 : -1513240;
    }

    /** The localized ON / OFF word for a toggle. */
    public static Component onOff(final boolean on) {
        return Component.translatable(on ? "propwash.ui.value.on" : "propwash.ui.value.off");
    }

    /**
     * Without a label, Metrics sizes the label column from the row width alone; otherwise the
     * label's measured pixel width is passed as well.
     */
    public static int labelWidth(final Font font, final @Nullable Component label, final int rowWidth) {
        return label == null ? Metrics.labelWidth(rowWidth)
            : Metrics.labelWidth(rowWidth, font.width(label));
    }

    /**
     * Same as the overload above, but controlNeed is also passed on to Metrics.
     */
    public static int labelWidth(final Font font, final @Nullable Component label,
                                 final int rowWidth, final int controlNeed) {
        return label == null ? Metrics.labelWidth(rowWidth)
            : Metrics.labelWidth(rowWidth, font.width(label), controlNeed);
    }

    public static void label(final GuiGraphicsExtractor g, final Font font,
                             final @Nullable Component label, final int x, final int y,
                             final int height, final int labelWidth, final WidgetState state) {
        // A labelWidth of 4 or less leaves no room once the 4-pixel gap before the control is
        // taken off, so nothing is drawn.
        if (label == null || labelWidth <= 4) {
            return;
        }
        ThemeText.line(g, font, label, x, x + labelWidth - 4, Metrics.textY(y, height),
            labelColor(state), ThemeText.Align.LEFT, state.hot());
    }

    public static void button(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
                              final int width, final int height, final Component message,
                              final ThemeDraw.ButtonStyle style, final WidgetState state, final boolean selected) {
        ThemeDraw.button(g, x, y, x + width, y + height, style, state, selected);
        final int pad = 3;
        // A pressed button moves its text down one pixel, the same shift iconButton gives its
        // sprite.
        final int textY = Metrics.textY(y, height) + (state.pressed() ? 1 : 0);
        ThemeText.line(g, font, message, x + pad, x + width - pad, textY,
            ThemeDraw.buttonText(style, state), ThemeText.Align.CENTER, state.hot());
    }

    /**
     * An icon button: the themed panel of {@link #button} with a centered
     * sprite instead of a label.
     */
    public static void iconButton(final GuiGraphicsExtractor g, final Identifier sprite, final int x, final int y,
                                  final int width, final int height,
                                  final ThemeDraw.ButtonStyle style, final WidgetState state, final boolean selected) {
        ThemeDraw.button(g, x, y, x + width, y + height, style, state, selected);
        // The icon is at most 13 pixels square and never bigger than the button's shorter side; a
        // 20x11 button gives size 11, ix = x + 4 and iy = y.
        final int size = Math.min(13, Math.min(width, height));
        final int ix = x + (width - size) / 2;
        final int iy = y + (height - size) / 2 + (state.pressed() ? 1 : 0);
        // The sprite is tinted with the color the button would give its text.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, ix, iy, size, size, ThemeDraw.buttonText(style, state));
    }

    public static void tab(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
                           final int width, final int height, final Component message,
                           final WidgetState state, final boolean selected) {
        // Selected beats hot, and hot beats idle.
        final int bg = selected ? -13948117
            : state.hot() ? -13290187 : -14671840;
        g.fill(x, y, x + width, y + height, bg);
        // A selected tab gets a 2-pixel strip on its left edge; otherwise a focused tab gets a
        // 1-pixel strip, so selection hides the focus mark.
        if (selected) {
            g.fill(x, y, x + 2, y + height, -17664);
        } else if (state.focused()) {
            g.fill(x, y, x + 1, y + height, -9743856);
        }
        final int color = selected ? -17664
            : state.hot() ? -1513240 : -5197648;
        // The text starts 8 pixels in, clear of either strip.
        ThemeText.line(g, font, message, x + 8, x + width - 4, Metrics.textY(y, height),
            color, ThemeText.Align.LEFT, state.hot());
    }

    public static void cycle(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
                             final int width, final int height, final int labelWidth, final @Nullable Component label,
                             final Component value, final WidgetState state, final boolean modified) {
        label(g, font, label, x, y, height, labelWidth, state);
        // Clamping to 0 stops a negative labelWidth from pushing the field left of x.
        final int bx0 = x + Math.max(0, labelWidth);
        final int bx1 = x + width;
        ThemeDraw.field(g, bx0, y, bx1, y + height, state);
        final int textY = Metrics.textY(y, height);
        ThemeDraw.cycleArrows(g, font, bx0, bx1, textY, state);
        // A 9-pixel arrow zone plus a 3-pixel gap is kept free on each side; a field from 100 to
        // 200 leaves text from 112 to 188.
        final int arrow = 9;
        ThemeText.line(g, font, value, bx0 + arrow + 3, bx1 - arrow - 3, textY,
            valueColor(state, modified), ThemeText.Align.CENTER, state.hot());
    }

    public static void toggle(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
                              final int width, final int height, final int labelWidth, final @Nullable Component label,
                              final boolean on, final Component value, final WidgetState state, final boolean modified) {
        label(g, font, label, x, y, height, labelWidth, state);
        final int px = x + Math.max(0, labelWidth);
        // Centers a 10-pixel-high switch, clamped to y when the row is shorter; a height of 20
        // gives py = y + 5.
        final int py = y + Math.max(0, (height - 10) / 2);
        ThemeDraw.toggle(g, px, py, on, state);
        // The value text starts 25 pixels right of the switch's left edge.
        final int textX = px + 20 + 5;
        // The same order as valueColor, except that an unmodified switch is brighter when on than
        // when off.
        final int color = !state.active() ? -10592674
            : modified ? -17664 : on ? -1513240 : -5197648;
        ThemeText.line(g, font, value, textX, x + width, Metrics.textY(y, height),
            color, ThemeText.Align.LEFT, false);
    }

    public static void slider(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
                              final int width, final int height, final int labelWidth, final @Nullable Component label,
                              final Component value, final double fraction,
                              final WidgetState state, final boolean modified) {
        label(g, font, label, x, y, height, labelWidth, state);
        final int tx0 = x + Math.max(0, labelWidth);
        final int tx1 = x + width;
        ThemeDraw.sliderTrack(g, tx0, y, tx1, y + height, fraction, state);
        final int textX0 = tx0 + 3;
        final int textX1 = tx1 - 3;
        final int textY = Metrics.textY(y, height);
        final int color = valueColor(state, modified);
        final int textWidth = font.width(value);
        // A value wider than the text span skips the handle-overlap check and is passed to
        // ThemeText.line with the span bounds.
        if (textWidth > textX1 - textX0) {
            ThemeText.line(g, font, value, textX0, textX1, textY, color, ThemeText.Align.CENTER, state.hot());
            return;
        }
        /*
         * The value is centered in the track. When the handle runs into it, the value
         * is drawn outlined on a new stratum so it stays readable over the handle.
         */
        final int center = Metrics.sliderHandleCenter(tx0, tx1 - tx0, fraction);
        // With a span from 103 to 197 and a text width of 40, the text starts at 103 + (94 - 40) /
        // 2 = 130.
        final int textX = sliderValueX(textX0, textX1, textWidth);
        // A non-null result means the handle overlaps the text. The outline color is fixed and
        // does not depend on state.
        if (handleCover(textX, textWidth, center, tx0, tx1) != null) {
            g.nextStratum();
            ThemeText.outlined(g, font, value, textX, textY, color, -16053493);
        } else {
            ThemeText.text(g, font, value, textX, textY, color);
        }
    }

    /** The slider value string's left edge: centered in the track region. */
    public static int sliderValueX(final int x0, final int x1, final int textWidth) {
        // Integer division drops an odd leftover pixel, so the text sits one pixel left of true
        // center.
        return x0 + (x1 - x0 - textWidth) / 2;
    }

    /**
     * The slice of the value string that would be painted over the handle (the
     * {@code [x0, x1]} pixel range of the handle cap), or {@code null} when the
     * handle stays clear of the text.
     */
    public static int @Nullable [] handleCover(final int textX, final int textWidth,
                                               final int handleCenter, final int trackX0, final int trackX1) {
        // With half = 2, the cap spans from center - 2 to center + 2, clipped to the track.
        final int half = 2;
        final int hx0 = Math.max(trackX0, handleCenter - half);
        final int hx1 = Math.min(trackX1, handleCenter + half);
        // The test is strict, so touching edges do not count: text starting at 130 with the handle
        // center at 128 gives hx1 = 130, which is not > 130, so the result is null.
        return hx1 > textX && hx0 < textX + textWidth ? new int[]{hx0, hx1} : null;
    }

    public static void checkbox(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
                                final int width, final int height, final int boxSize, final Component label,
                                final boolean checked, final WidgetState state) {
        // The box is at most 10 pixels and centered inside the boxSize square on both axes.
        final int size = Math.min(10, boxSize);
        final int by = y + (boxSize - size) / 2;
        final int bx = x + (boxSize - size) / 2;
        ThemeDraw.checkbox(g, bx, by, size, checked, state);
        final int textX = x + boxSize + 4;
        // Kept at least 1 so font.split always gets a positive wrap width.
        final int textWidth = Math.max(1, x + width - textX);
        final java.util.List<FormattedCharSequence> lines = font.split(label, textWidth);
        // ThemeText.shownLines decides how many wrapped lines to draw, given the line count and a
        // limit of 2.
        final int shown = ThemeText.shownLines(label, lines.size(), 2);
        // Centers the text block on the box's middle, plus one pixel; boxSize 10, lineHeight 9 and
        // two lines give y + 5 - 9 + 1 = y - 3.
        final int textY = y + boxSize / 2 - shown * font.lineHeight / 2 + 1;
        // Same color pair as labelColor's inactive and hot cases, but the checkbox label does not
        // react to hover.
        final int color = state.active() ? -1513240 : -10592674;
        for (int line = 0; line < shown; line++) {
            final FormattedCharSequence sequence = lines.get(line);
            ThemeText.text(g, font, sequence, textX, textY + line * font.lineHeight, color);
        }
    }
}
