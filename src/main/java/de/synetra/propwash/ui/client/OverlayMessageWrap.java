package de.synetra.propwash.ui.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

/**
 * Wraps overlay messages that are wider than the GUI into several
 * centered lines instead of one line running off the screen edges.
 */
public final class OverlayMessageWrap {

    /**
     * The margin applies on each side, so limit = guiWidth - 12. Example: a GUI width of 320 gives
     * a limit of 308.
     */
    public static final int MARGIN = 6;
    public static final int LINE_STEP = 12;
    /**
     * Below this limit nothing is wrapped. That happens for GUI widths under 72.
     */
    public static final int MIN_LIMIT = 60;
    /**
     * Example: 3 lines give 2 extra lines, so 80 ticks. 4 lines would give 120, capped at 80.
     */
    public static final int EXTRA_TICKS_PER_LINE = 40;
    public static final int MAX_EXTRA_TICKS = 80;

    /**
     * Only extract() writes these, so they describe the last drawn message.
     */
    private static int lastLines;
    private static int lastWidest;
    private static int lastLimit;

    private OverlayMessageWrap() {}

    /** The width an overlay text is broken into. */
    public static int limit(int guiWidth) {
        return guiWidth - 2 * MARGIN;
    }

    /** Does this text need its own lines? */
    public static boolean needed(int width, int guiWidth) {
        int limit = limit(guiWidth);
        return limit >= MIN_LIMIT && width > limit;
    }

    /** The text broken at the current limit. */
    public static List<FormattedCharSequence> lines(Font font, Component message, int guiWidth) {
        return font.split(message, limit(guiWidth));
    }

    /**
     * Extra display time for a wrapped message: {@link #EXTRA_TICKS_PER_LINE}
     * per additional line, at most {@link #MAX_EXTRA_TICKS}.
     */
    public static int extraTicks(Component message) {
        Minecraft mc = Minecraft.getInstance();
        // Guards against calls before the font or window exist. Such calls simply add no time.
        if (message == null || mc.font == null || mc.getWindow() == null) {
            return 0;
        }
        int guiWidth = mc.getWindow().getGuiScaledWidth();
        if (!needed(mc.font.width(message), guiWidth)) {
            return 0;
        }
        // Lines beyond the first. A message that wraps into a single line adds nothing.
        int screens = lines(mc.font, message, guiWidth).size() - 1;
        return Math.min(MAX_EXTRA_TICKS, screens * EXTRA_TICKS_PER_LINE);
    }

    /**
     * Draws {@code message} centered, wrapped into lines stacked upward so
     * the last line sits at {@code y} — only if it does not fit on one line.
     *
     * @return whether the message was broken into lines
     */
    public static boolean extract(GuiGraphicsExtractor graphics, Font font, Component message,
            int y, int color) {
        int guiWidth = graphics.guiWidth();
        int intact = font.width(message);
        lastLimit = limit(guiWidth);
        if (!needed(intact, guiWidth)) {
            lastLines = 1;
            lastWidest = intact;
            // An unwrapped message is recorded as 1 line with its full width.
            return false; // Caller keeps the normal line
        }
        List<FormattedCharSequence> lines = lines(font, message, guiWidth);
        int backgroundColor = Minecraft.getInstance().options.getBackgroundColor(0.0F);
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            int lineWidth = font.width(line);
            widest = Math.max(widest, lineWidth);
            // Earlier lines go upward from y
            int lineY = y - (lines.size() - 1 - i) * LINE_STEP;
            // A background colour of 0 draws no box.
            if (backgroundColor != 0) {
                // The box pads the text by 2 on every side. 9 is the text row height used for the
                // box.
                graphics.fill(-lineWidth / 2 - 2, lineY - 2, -lineWidth / 2 + lineWidth + 2, lineY + 9 + 2,
                        ARGB.multiply(backgroundColor, color));
            }
            // The text is centered on x = 0, so the caller's transform sets the horizontal
            // position.
            graphics.text(font, line, -lineWidth / 2, lineY, color, true);
        }
        lastLines = lines.size();
        lastWidest = widest;
        return true;
    }

    /** Lines of the most recent {@link #extract}. */
    public static int lastLines() {
        return lastLines;
    }

    /** Widest line of the most recent {@link #extract}. */
    public static int lastWidest() {
        return lastWidest;
    }

    public static int lastLimit() {
        return lastLimit;
    }
}
