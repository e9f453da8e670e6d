package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.theme.ThemeDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Row-based vertical scrolling with a scrollbar track painted at an absolute position. This owns the track geometry
 * and the grab/drag state; the caller owns the first visible row.
 */
public final class RowScroll {
    /** Grab tolerance left/right of the track. */
    private static final int GRAB_BEFORE = 2;
    /**
     * The grab zone reaches GRAB_BEFORE pixels left and GRAB_AFTER right of the 3 px track. For
     * barX 100, x covers 98 up to but not including 104.
     */
    private static final int GRAB_AFTER = 1;

    /** Not scrollable, or a key that does not scroll. */
    public static final int NONE = -1;

    private int barX;
    private int top;
    /**
     * Starts at 1 so track maths never uses zero travel before layout runs; layout keeps it at
     * least 1.
     */
    private int rowHeight = 1;
    private int rows;
    private int visible;
    private boolean dragging;

    /**
     * Update the geometry; an active drag ends when the rows no longer need scrolling.
     *
     * @param barX       track x (the grab zone starts at {@code barX - 2})
     * @param top        track top, aligned with the first row
     * @param rowHeight  track travel per row, in pixels
     * @param rows       total rows
     * @param visible    rows on screen
     */
    public void layout(int barX, int top, int rowHeight, int rows, int visible) {
        this.barX = barX;
        this.top = top;
        this.rowHeight = Math.max(1, rowHeight);
        this.rows = Math.max(0, rows);
        this.visible = Math.max(0, visible);
        // A drag that outlives scrollability would keep reporting rows, so it is ended here.
        if (!scrollable()) {
            dragging = false;
        }
    }

    public boolean scrollable() {
        // With zero visible rows the area is never scrollable, whatever the row count.
        return visible > 0 && rows > visible;
    }

    /** First visible row when scrolled fully down. */
    public int max() {
        return ScrollMath.rowMax(rows, visible);
    }

    public boolean dragging() {
        return dragging;
    }

    /** The drawn track's bounds. */
    public ScreenRectangle track() {
        // The height covers only the visible rows. For example, 5 rows of 12 px gives 60.
        return new ScreenRectangle(barX, top, 3, visible * rowHeight);
    }

    public boolean overBar(double mouseX, double mouseY) {
        return scrollable() && mouseX >= barX - GRAB_BEFORE
                && mouseX < barX + 3 + GRAB_AFTER
                && mouseY >= top && mouseY < top + visible * rowHeight;
    }

    /**
     * A click on the bar: begins dragging and jumps to the clicked position.
     *
     * @return the position to show, or {@link #NONE} when the click missed the bar
     */
    public int grab(double mouseX, double mouseY) {
        if (!overBar(mouseX, mouseY)) {
            return NONE;
        }
        dragging = true;
        // A grab jumps straight to the row under the cursor, not just to the thumb.
        return rowAt(mouseY);
    }

    /** Track the cursor while dragging; {@link #NONE} when not dragging. */
    public int drag(double mouseY) {
        return dragging ? rowAt(mouseY) : NONE;
    }

    public void release() {
        dragging = false;
    }

    /**
     * A scroll key: page forward or back, or jump to either end.
     *
     * @param key     the key code
     * @param current the current first visible row
     * @return the new position, or {@link #NONE} when unhandled or already there
     */
    public int key(int key, int current) {
        if (!scrollable()) {
            return NONE;
        }
        int next;
        // Only these four key codes are handled; all others return NONE.
        if (key == 78) {
            next = ScrollMath.rowPage(current, 1, rows, visible);
        } else if (key == 75) {
            next = ScrollMath.rowPage(current, -1, rows, visible);
        } else if (key == 77) {
            next = max();
        } else if (key == 74) {
            next = 0;
        } else {
            return NONE;
        }
        // An unchanged position returns NONE, so callers can skip redrawing or consuming.
        return next == current ? NONE : next;
    }

    public void extract(GuiGraphicsExtractor g, int first) {
        if (scrollable()) {
            // The bar is sized in pixels: total content is rows × rowHeight and the position is
            // first × rowHeight.
            ThemeDraw.scrollbar(g, barX, top, visible * rowHeight, rows * rowHeight,
                    (double) first * rowHeight, dragging);
        }
    }

    private int rowAt(double mouseY) {
        return ScrollMath.rowDrag(mouseY - top, rows, visible, rowHeight);
    }
}
