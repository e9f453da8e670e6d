package de.synetra.propwash.ui;

/**
 * Pure geometry for the tooltip overlays.
 *
 * Kept free of {@code Minecraft}/{@code GuiGraphics} so every screen-bounds
 * edge case can be checked without a renderer. The screens simply ask this
 * for their placement and apply it.
 *
 * The contract: {@link #clamp} returns an origin that keeps a box of the given
 * size inside the screen margins whenever the screen has room for it.
 */
public final class TooltipPlacement {

    private TooltipPlacement() {}

    /** Gap between word-wrapped tooltip lines, px. */
    public static final int ROW = 10;

    /** Tooltip card padding around its text, px. */
    public static final int FRAME = 4;

    /** Screen margin every tooltip must respect. */
    public static final int EDGE = 5;

    /** Floor for a wrapped column — never so narrow it breaks one word per line. */
    public static final int MIN_WIDTH = 40;

    /** Default wrap width for a tooltip at the cursor. */
    public static final int WRAP_WIDTH = 170;

    /**
     * Width wrapped text may take within {@code screenWidth}: the wanted width
     * (at least 1), limited to the room between the margins, but never below
     * {@link #MIN_WIDTH}.
     */
    public static int wrapWidth(int wanted, int screenWidth) {
        // Clamped at 0 so a screen narrower than both margins gives no negative room. Example:
        // wanted 170 on a 100 px screen gives room 90 and width 90.
        int room = Math.max(0, screenWidth - 2 * EDGE);
        int target = Math.max(1, wanted);
        // MIN_WIDTH wins even over room. On a 40 px screen, room is 30 but the result is 40, wider
        // than the space between the margins.
        return Math.max(MIN_WIDTH, Math.min(target, room));
    }

    /**
     * Keep a box of {@code size} whole pixels inside the screen, whatever the scale.
     *
     * If the box does not fit between the margins there is no valid spot; pin it
     * to the leading edge.
     */
    public static int clamp(int position, int size, int screenSize) {
        int max = screenSize - EDGE - size;
        // Here screenSize - 2*EDGE <= size, so the box cannot fit. Example: screen 100, size 95
        // gives max 0, and the box is pinned at EDGE.
        if (max <= EDGE) return EDGE;
        // A box running past the far margin is pulled back. Example: screen 320, size 100,
        // position 300 gives max 215, so the result is 215.
        return Math.max(EDGE, Math.min(max, position));
    }

    /** Does a card this tall have to be windowed to fit the screen? */
    public static boolean tooTall(int contentHeight, int screenHeight) {
        return contentHeight > room(screenHeight);
    }

    /** Usable room along an axis, after the margins on both sides. */
    public static int room(int screenHeight) {
        return Math.max(0, screenHeight - 2 * EDGE);
    }

    /**
     * First row index of a window that keeps the tail in view: going back from
     * the end, take each row that still fits in {@code room}. Clamped so at least
     * one row shows even when a single row is taller than the whole room.
     */
    public static int lastStart(int[] heights, int room) {
        int used = 0;
        // Starts one past the last row; if no row fits, start stays at heights.length.
        int start = heights.length;
        while (start > 0) {
            int h = heights[start - 1];
            if (used + h > room) break;
            used += h;
            start--;
        }
        // Caps the start at the last row so one row always shows. An empty array gives max(0, -1)
        // = 0.
        return Math.min(start, Math.max(0, heights.length - 1));
    }

    /**
     * One past the last row that fits {@code room} measured from {@code top} — the
     * end of the window that opens at a scrolled-to row. At least one row past
     * {@code top}, and never beyond {@code heights}.
     */
    public static int windowEnd(int[] heights, int top, int room) {
        int height = 0;
        int end = top;
        while (end < heights.length) {
            int lineHeight = heights[end];
            if (height + lineHeight > room) break;
            height += lineHeight;
            end++;
        }
        // top + 1 forces one row even when heights[top] alone exceeds room. The cap returns
        // heights.length when top is already at or past the end.
        return Math.min(heights.length, Math.max(end, top + 1));
    }

    /**
     * Does a box of {@code size} whole pixels starting at {@code position} fit
     * the screen axis with a frame's worth of room on both sides?
     */
    public static boolean fits(int position, int size, int screenSize) {
        // Uses the FRAME padding, not the EDGE margin.
        return position - FRAME >= 0 && position + size + FRAME <= screenSize;
    }
}
