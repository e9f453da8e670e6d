/*
 * Static drawing helpers for the input config screens. They map stick channels to colours and
 * microsecond values, and draw labelled value bars, range sliders, button grids, axis columns and
 * key tables through the theme helpers. Most drawing methods return the height in pixels they
 * used, so callers can stack sections one below another. rangeX and rangeValueAt are inverse
 * mappings over the same track, so a drawn handle and a mouse hit agree. The class also builds the
 * invert toggle button and its tooltip for a switch binding.
 */
package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.ChannelMath;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.SwitchSource;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class InputGui {

    /**
     * Colours are ARGB with full alpha, except BAR_TICK, which is a translucent white used for the
     * midpoint tick.
     */
    public static final int TEXT = 0xFFE8E8E8;
    public static final int DIM = 0xFFB0B0B0;
    public static final int FAINT = 0xFF969696;
    public static final int GOOD = 0xFF5BC85B;
    public static final int WARN = 0xFFF0A030;
    public static final int BAD = 0xFFF2665E;
    public static final int ACCENT = 0xFFFFBB00;
    public static final int BAR_TICK = 0x66FFFFFF;
    public static final int AUX = 0xFF8FA1B3;

    public static final int HIGHLIGHT = ACCENT;

    /**
     * Vertical step between stacked bars; bars are 9 pixels tall, which leaves a 2 pixel gap.
     */
    public static final int ROW_HEIGHT = 11;
    public static final int VALUE_WIDTH = 28;
    public static final int AXIS_BAR_MIN = 16;
    private static final int AXIS_COLUMN_GAP = 6;
    public static final int INVERT_WIDTH = 20;

    private InputGui() {
    }

    /**
     * The switch has a case for each of the four channels, so it needs no default branch.
     */
    public static int channelColor(StickChannel channel) {
        return switch (channel) {
            case ROLL -> 0xFFF06B63;
            case PITCH -> 0xFF5BC85B;
            case YAW -> 0xFF4EA1F3;
            case THROTTLE -> 0xFFC792EA;
        };
    }

    public static float stickValue(StickPositions sticks, StickChannel channel) {
        return switch (channel) {
            case ROLL -> sticks.roll();
            case PITCH -> sticks.pitch();
            case YAW -> sticks.yaw();
            case THROTTLE -> sticks.throttle();
        };
    }

    /**
     * Throttle goes through throttleMicros, while the centred sticks go through centeredMicros on
     * their float value.
     */
    public static int stickMicros(StickPositions sticks, StickChannel channel) {
        return channel == StickChannel.THROTTLE
                ? ChannelMath.throttleMicros(sticks.throttle())
                : ChannelMath.centeredMicros(stickValue(sticks, channel));
    }

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        ThemeDraw.panel(g, x, y, x + w, y + h);
    }

    /**
     * The label is clipped to labelW minus 2. The bar spans from x+labelW to the right edge, less
     * VALUE_WIDTH and 2, and the value text is right-aligned at x+w. For example, with x=0, w=100
     * and labelW=30, the bar runs from 30 to 70; a fraction of 0.5 gives fillX = 30+1+19 = 50.
     */
    public static void microsBar(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            Component label, int labelW, int micros, int color, boolean highlight) {
        int plain = highlight ? HIGHLIGHT : TEXT;
        ThemeText.fitted(g, font, label, x, y + 1, Math.max(1, labelW - 2), plain);

        int bx0 = x + labelW;
        int bx1 = x + w - VALUE_WIDTH - 2;
        // Keeps the bar at least 10 pixels wide even when that overruns the value text.
        if (bx1 - bx0 < 10) {
            bx1 = bx0 + 10;
        }

        track(g, bx0, y, bx1, y + 9, highlight);

        float norm = ChannelMath.fraction(micros);
        int fillX = bx0 + 1 + Math.round((bx1 - bx0 - 2) * norm);
        g.fill(bx0 + 1, y + 1, fillX, y + 8, color);
        int mid = (bx0 + bx1) / 2;
        g.verticalLine(mid, y, y + 8, BAR_TICK);

        String value = Integer.toString(micros);
        g.text(font, value, x + w - font.width(value), y + 1, highlight ? HIGHLIGHT : DIM, false);
    }

    public static void rawBar(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            Component label, int labelW, float value, int color, boolean highlight) {
        microsBar(g, font, x, y, w, label, labelW, ChannelMath.centeredMicros(value), color, highlight);
    }

    public static void track(GuiGraphicsExtractor g, int bx0, int y0, int bx1, int y1, boolean highlight) {
        ThemeDraw.track(g, bx0, y0, bx1, y1, highlight);
    }

    /**
     * Clamps to [-1, 1] and maps onto the inner width minus 3. With bx0=0 and bx1=43, -1 gives 1,
     * 0 gives 21 and 1 gives 41.
     */
    public static int markerX(int bx0, int bx1, float normalised) {
        float clamped = Math.max(-1.0f, Math.min(1.0f, normalised));
        float norm = (clamped + 1.0f) * 0.5f;
        return bx0 + 1 + Math.round((bx1 - bx0 - 3) * norm);
    }

    /**
     * The range slider shows ±1.2 rather than ±1, so limits can sit past full stick travel.
     */
    private static final float RANGE_SPAN = 1.2f;

    /**
     * NaN maps to the centre. With bx0=0 and bx1=51, 0 gives 25 and 1.2 gives 49.
     */
    public static int rangeX(int bx0, int bx1, float value) {
        float v = Float.isNaN(value) ? 0.0f : Math.max(-RANGE_SPAN, Math.min(RANGE_SPAN, value));
        float norm = (v + RANGE_SPAN) / (2.0f * RANGE_SPAN);
        return bx0 + 1 + Math.round((bx1 - bx0 - 3) * norm);
    }

    /**
     * Inverse of rangeX over the same span. The Math.max keeps the divisor at least 1 for narrow
     * tracks. With bx0=0, bx1=51 and mx=25, norm is 0.5, so the value before snapRange is 0.
     */
    public static float rangeValueAt(double mx, int bx0, int bx1) {
        float norm = (float) ((mx - bx0 - 1.0) / Math.max(1.0, bx1 - bx0 - 3));
        return ChannelMath.snapRange(norm * 2.0f * RANGE_SPAN - RANGE_SPAN);
    }

    public static void rangeBar(GuiGraphicsExtractor g, int bx0, int y0, int bx1, int y1,
            float low, float high, float value, boolean active, boolean hasValue) {
        track(g, bx0, y0, bx1, y1, false);
        // Grid lines at 1000, 1500 and 2000 microseconds, placed by converting each to a range
        // value.
        for (int micros = 1000; micros <= 2000; micros += 500) {
            int tx = rangeX(bx0, bx1, ChannelMath.fromRangeMicros(micros));
            g.verticalLine(tx, y0 + 1, y1 - 1, Palette.withAlpha(TEXT, 64));
        }

        int lo = rangeX(bx0, bx1, low);
        // The +1 makes the fill include the high limit's own pixel column; the Math.max below
        // keeps at least one pixel when low is not below high.
        int hi = rangeX(bx0, bx1, high) + 1;
        g.fill(lo, y0 + 1, Math.max(lo + 1, hi), y1 - 1,
                active ? Palette.withAlpha(GOOD, 192) : Palette.withAlpha(WARN, 160));
        g.verticalLine(lo, y0 - 1, y1, TEXT);
        g.verticalLine(hi, y0 - 1, y1, TEXT);

        // The value marker is 2 pixels wide and reaches 2 pixels above and below the track.
        if (hasValue) {
            int mx = rangeX(bx0, bx1, value);
            g.fill(mx, y0 - 2, mx + 2, y1 + 2, active ? GOOD : TEXT);
        }
    }

    public static String fit(Font font, String text, int maxWidth) {
        return ThemeText.fit(font, text, maxWidth);
    }

    public static void led(GuiGraphicsExtractor g, int x, int y, boolean on) {
        ThemeDraw.led(g, x, y, on);
    }

    /**
     * Buttons are laid out row by row in 10 pixel cells, each holding an 8 pixel box, with at
     * least one per row. Hovering a box draws its label as a tooltip. For example, 15 buttons in
     * w=50 give 5 per row and 3 rows, so it returns 30.
     */
    public static int buttonGrid(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            boolean[] buttons, int mx, int my, IntFunction<Component> label, int highlight) {
        if (buttons.length == 0) {
            return 0;
        }

        final int cell = 10;
        int perRow = Math.max(1, w / cell);
        int rows = (buttons.length + perRow - 1) / perRow;
        for (int i = 0; i < buttons.length; i++) {
            int bx = x + (i % perRow) * cell;
            int by = y + (i / perRow) * cell;
            boolean on = buttons[i];
            ThemeDraw.framedBox(g, bx, by, bx + 8, by + 8,
                    on ? GOOD : 0xFF353535, i == highlight ? HIGHLIGHT : on ? 0xFF9ADB9A : 0xFF4C4C4C);
            if (mx >= bx && mx < bx + 8 && my >= by && my < by + 8) {
                ThemeText.tooltip(g, font, label.apply(i), mx, my);
            }
        }

        return rows * cell;
    }

    /**
     * The widest translated channel name plus 8 pixels of padding.
     */
    public static int stickLabelWidth(Font font) {
        int labelW = 0;
        for (StickChannel channel : StickChannel.values()) {
            labelW = Math.max(labelW, font.width(Component.translatable(channel.translationKey())));
        }
        return labelW + 8;
    }

    public static int stickBars(GuiGraphicsExtractor g, Font font, int x, int y, int w, StickPositions sticks) {
        int labelW = stickLabelWidth(font);
        int row = y;
        for (StickChannel channel : StickChannel.values()) {
            microsBar(g, font, x, row, w, Component.translatable(channel.translationKey()), labelW,
                    stickMicros(sticks, channel), channelColor(channel), false);
            row += ROW_HEIGHT;
        }
        return row - y;
    }

    /**
     * Rows come from the available height, with at least one. Columns fill top to bottom. When the
     * columns needed exceed what the width allows, the trailing axes are dropped. For example,
     * height 44 gives 4 rows; 10 axes need 3 columns, but with w=200 only 206/96 = 2 fit, so n
     * becomes 8.
     */
    public static int axisBars(GuiGraphicsExtractor g, Font font, int x, int y, int w, int height, float[] axes,
            int marked, boolean[] off, IntFunction<Component> label) {
        int n = axes.length;
        if (n == 0) {
            return 0;
        }

        int rows = Math.max(1, height / ROW_HEIGHT);
        int columns = (n + rows - 1) / rows;
        int maxColumns = Math.max(1, (w + AXIS_COLUMN_GAP) / (AXIS_BAR_MIN + VALUE_WIDTH + 46 + AXIS_COLUMN_GAP));
        if (columns > maxColumns) {
            columns = maxColumns;
            n = Math.min(n, rows * columns);
        }
        // Shrinks rows when there are fewer axes than rows, so the returned height matches what
        // was drawn.
        rows = Math.min(rows, n);

        int colW = (w - (columns - 1) * AXIS_COLUMN_GAP) / columns;

        int labelW = 0;
        for (int i = 0; i < n; i++) {
            labelW = Math.max(labelW, font.width(label.apply(i)));
        }
        // The label column is capped at half the column width.
        labelW = Math.min(labelW + 4, colW / 2);

        for (int i = 0; i < n; i++) {
            int col = i / rows;
            int row = i % rows;
            int bx = x + col * (colW + AXIS_COLUMN_GAP);
            int by = y + row * ROW_HEIGHT;
            // Indices past the end of off count as not at rest.
            boolean rest = i < off.length && off[i];
            int tint = i == marked ? HIGHLIGHT : rest ? FAINT : AUX;
            rawBar(g, font, bx, by, colW, label.apply(i), labelW, axes[i], tint, i == marked);
        }
        return rows * ROW_HEIGHT;
    }

    /**
     * Unlike axisBars, this draws every axis and lets the height grow. Columns are chosen from the
     * measured label width through axisColumns.
     */
    public static int axisGrid(GuiGraphicsExtractor g, Font font, int x, int y, int w, float[] axes, int marked,
            boolean[] off, IntFunction<Component> label) {
        int n = axes.length;
        if (n == 0) {
            return 0;
        }

        int labelW = 0;
        for (int i = 0; i < n; i++) {
            labelW = Math.max(labelW, font.width(label.apply(i)));
        }
        labelW += 4;

        int columns = axisColumns(w, labelW, n);
        int rows = (n + columns - 1) / columns;
        int colW = (w - (columns - 1) * AXIS_COLUMN_GAP) / columns;
        // Caps the label at the larger of half the column or what remains after the value text, a
        // 2 pixel gap and the minimum bar.
        labelW = Math.min(labelW, Math.max(colW / 2, colW - VALUE_WIDTH - 2 - AXIS_BAR_MIN));

        for (int i = 0; i < n; i++) {
            int bx = x + (i / rows) * (colW + AXIS_COLUMN_GAP);
            int by = y + (i % rows) * ROW_HEIGHT;
            boolean rest = i < off.length && off[i];
            int tint = i == marked ? HIGHLIGHT : rest ? FAINT : AUX;
            rawBar(g, font, bx, by, colW, label.apply(i), labelW, axes[i], tint, i == marked);
        }
        return rows * ROW_HEIGHT;
    }

    /**
     * Starts from as many nominal 96 pixel columns as the width allows, but no more than the
     * number of axes. It then drops columns while each would be narrower than label + minimum bar
     * + value + 2. For example, width 300, labelW 40 and 8 axes give 3 columns of 96, which is at
     * least 86, so 3 stay.
     */
    public static int axisColumns(int width, int labelW, int axes) {
        int columns = Math.max(1, Math.min(axes, (width + AXIS_COLUMN_GAP) / (AXIS_BAR_MIN + VALUE_WIDTH + 46 + AXIS_COLUMN_GAP)));
        while (columns > 1
                && (width - (columns - 1) * AXIS_COLUMN_GAP) / columns < labelW + AXIS_BAR_MIN + VALUE_WIDTH + 2) {
            columns--;
        }
        return columns;
    }

    public static int wrapped(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int maxWidth, int color) {
        return ThemeText.wrapped(g, font, text, x, y, maxWidth, color);
    }

    public record KeyRow(Component label, Component keys) {
    }

    public static int keyTable(GuiGraphicsExtractor g, Font font, int x, int y, int w, int yMax, List<KeyRow> rows) {
        int labelW = 0;
        for (KeyRow row : rows) {
            labelW = Math.max(labelW, font.width(row.label()));
        }
        int keysW = 0;
        for (KeyRow row : rows) {
            keysW = Math.max(keysW, font.width(row.keys()));
        }
        // The label column is the widest label plus 8, but no more than the larger of half the
        // width or the width left after the widest key text.
        labelW = Math.min(labelW + 8, Math.max(w / 2, w - keysW));

        int ty = y;
        for (KeyRow row : rows) {
            // Only the row's first line is tested against yMax before the row is drawn.
            if (ty + ROW_HEIGHT - 3 > yMax) {
                break;
            }
            // A row goes on one line only if both parts fit. Otherwise the label wraps at full
            // width and the keys wrap below it, indented 8 pixels.
            if (font.width(row.label()) <= labelW - 4 && font.width(row.keys()) <= w - labelW) {
                g.text(font, row.label(), x, ty, DIM, false);
                g.text(font, row.keys(), x + labelW, ty, HIGHLIGHT, false);
                ty += ROW_HEIGHT;
            } else {
                for (FormattedCharSequence line : font.split(row.label(), Math.max(1, w))) {
                    g.text(font, line, x, ty, DIM, false);
                    ty += ROW_HEIGHT;
                }
                for (FormattedCharSequence line : font.split(row.keys(), Math.max(1, w - 8))) {
                    g.text(font, line, x + 8, ty, HIGHLIGHT, false);
                    ty += ROW_HEIGHT;
                }
            }
        }
        return ty - y;
    }

    /**
     * Starts from binding.invert and hides the on/off text, so only the label shows. The width is
     * at least INVERT_WIDTH. The new value is handed to changed; the binding itself is not written
     * here.
     */
    public static CycleButton<Boolean> invertToggle(int x, int y, int w, int h, SwitchFunction function,
            SwitchAssignment binding, Consumer<Boolean> changed) {
        return CycleButton.onOffBuilder(binding.invert)
                .displayState(CycleButton.DisplayState.HIDE)
                .withTooltip(value -> ThemeText.tip(invertTooltip(function, binding)))
                .create(x, y, Math.max(INVERT_WIDTH, w), h,
                        Component.translatable("propwash.input.modes.invert"),
                        (b, value) -> changed.accept(value));
    }

    public static Component invertTooltip(SwitchFunction function, SwitchAssignment binding) {
        // A toggle binding takes the toggle wording whatever its source; any source other than
        // AXIS, NONE included, gets the button wording.
        String kind = binding.toggle ? "toggle"
                : binding.source == SwitchSource.AXIS ? "axis" : "button";
        MutableComponent tooltip = Component.translatable("propwash.input.modes.invert.tooltip_" + kind);
        // The ARM function appends an extra tooltip sentence after the kind-specific one.
        if (function == SwitchFunction.ARM) {
            tooltip.append(" ").append(Component.translatable("propwash.input.modes.invert.tooltip_arm"));
        }
        return tooltip;
    }
}
