package de.synetra.propwash.ui.client.theme;

import de.synetra.propwash.ui.TooltipPlacement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Scrolling for tooltips too tall for the screen.
 *
 * <p>{@link #window} turns the tooltip's lines into a screen-fitting scrolled slice
 * with a position footer; {@link #scroll} moves that slice while the tooltip is
 * still being shown.
 */
public final class TooltipScroll {
    /** Translation key of the position footer. */
    public static final String HINT_KEY = "propwash.ui.hint.tooltip_scroll";

    /** How long after the last sighting a scroll position survives. */
    private static final long ACTIVE_MILLIS = 250L;
    /** One wheel detent moves this many lines. */
    private static final int STEP = 3;
    /** Tooltips with fewer lines never scroll. */
    private static final int MIN_ROWS = 4;

    private static int key;
    private static int offset;
    private static int maxOffset;
    private static long shownAt;
    private static int windows;
    private static @Nullable List<ClientTooltipComponent> last;

    private TooltipScroll() {
    }

    /**
     * Clamps the tooltip for this frame: tall tooltips become a fitting
     * window with the footer, short ones pass through untouched.
     */
    public static List<ClientTooltipComponent> window(
        final Font font, final List<ClientTooltipComponent> lines, final int screenHeight) {
        // Identity with the last returned window stops a second pass over our own output, which
        // would cut it again and add a second footer.
        if (lines == last || lines.size() < MIN_ROWS) {
            return lines; // already a window produced here, or too short to scroll
        }
        final int[] heights = new int[lines.size()];
        int total = 0;
        int id = lines.size();
        for (int i = 0; i < heights.length; i++) {
            heights[i] = lines.get(i).getHeight(font);
            total += heights[i];
            // The fingerprint mixes line count, heights and widths. Different tooltips with
            // identical sizes share one scroll position.
            id = 31 * (31 * id + heights[i]) + lines.get(i).getWidth(font);
        }
        if (!TooltipPlacement.tooTall(total, screenHeight)) {
            return lines;
        }
        final long now = Util.getMillis();
        // The offset resets after more than 250 ms without a sighting.
        if (id != key || now - shownAt > ACTIVE_MILLIS) {
            offset = 0; // a different tooltip, or this one returning after a gap
        }
        key = id;
        shownAt = now;
        windows++;
        final int room = TooltipPlacement.room(screenHeight) - 10;
        maxOffset = TooltipPlacement.lastStart(heights, room);
        // The stored offset may come from a frame with a different room, so it is clamped again.
        offset = Math.max(0, Math.min(maxOffset, offset));
        final int end = TooltipPlacement.windowEnd(heights, offset, room);
        final List<ClientTooltipComponent> shown = new ArrayList<>(lines.subList(offset, end));
        shown.add(ClientTooltipComponent.create(ThemeText.colored(
            Component.translatable("propwash.ui.hint.tooltip_scroll", offset + 1, end, lines.size()),
            -6908266).getVisualOrderText()));
        last = shown;
        return shown;
    }

    /** Scrolls the active tooltip; {@code false} when none is showing or it cannot move. */
    public static boolean scroll(final double amount) {
        // This refuses when no window was produced within 250 ms or when there is nothing to
        // scroll. A positive amount moves toward the top, by 3 lines.
        if (amount == 0.0 || Double.isNaN(amount) || maxOffset <= 0 || Util.getMillis() - shownAt > ACTIVE_MILLIS) {
            return false;
        }
        final int next = Math.max(0, Math.min(maxOffset, offset + (amount > 0.0 ? -STEP : STEP)));
        if (next == offset) {
            return false;
        }
        offset = next;
        return true;
    }

    /** Windows produced so far, and the current scroll state. */
    public static int windows() {
        return windows;
    }

    public static int offset() {
        return offset;
    }

    public static int maxOffset() {
        return maxOffset;
    }
}
