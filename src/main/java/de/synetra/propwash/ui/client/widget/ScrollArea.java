package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.theme.ThemeDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Vertical scrolling for a panel drawn into one clip rectangle: content is translated upward inside the clip and a
 * scrollbar on the clip's right edge (content width excludes it) shows the travel. The area only owns the pixel
 * offset — layout and hit-testing stay with the content, which asks {@link #offset()} for its scroll translation.
 *
 * <p>The offset is a {@code double} internally and read back rounded to whole pixels.
 */
public final class ScrollArea {
    /**
     * Pixels reserved on the clip's right edge for the scrollbar and gap; content narrows by this so it never runs
     * under the bar.
     */
    public static final int GUTTER = 5;

    /** Padding around a revealed rect. */
    private static final int REVEAL_MARGIN = 2;
    /** Width of the scrollbar grab zone, measured from the clip's right edge. */
    private static final int GRAB_WIDTH = 6;

    /**
     * Empty until view() is called, so contains() is false and nothing scrolls before the first
     * layout.
     */
    private ScreenRectangle view = ScreenRectangle.empty();
    private int contentHeight;
    /**
     * Kept as a double so wheel and drag fractions add up. Readers get it rounded by offset().
     */
    private double offset;
    private boolean dragging;

    /**
     * @param x0 clip left (content left edge)
     * @param y0 clip top
     * @param x1 clip right (the scrollbar sits inside this edge)
     * @param y1 clip bottom
     */
    public void view(int x0, int y0, int x1, int y1) {
        // Inverted edges give a zero-size view instead of a negative one.
        view = new ScreenRectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        // This re-clamps against the height measured at the last end(), so resizing never leaves
        // the offset past the end.
        offset = ScrollMath.clamp(offset, contentHeight, view.height());
    }

    public ScreenRectangle view() {
        return view;
    }

    public int left() {
        return view.left();
    }

    public int top() {
        return view.top();
    }

    /** Right edge of the content column (the scrollbar's gutter starts here). */
    public int innerRight() {
        // For example, a view right edge of 200 puts the content's right edge at 195.
        return view.right() - GUTTER;
    }

    public int innerWidth() {
        // Never below 1, even when the view is narrower than the gutter.
        return Math.max(1, view.width() - GUTTER);
    }

    /** Current scroll as whole pixels. */
    public int offset() {
        // Math.round sends halves up: 2.5 becomes 3.
        return (int) Math.round(offset);
    }

    public int maxOffset() {
        return ScrollMath.maxOffset(contentHeight, view.height());
    }

    public boolean scrollable() {
        return maxOffset() > 0;
    }

    public boolean contains(double x, double y) {
        return x >= view.left() && x < view.right() && y >= view.top() && y < view.bottom();
    }

    /**
     * The content-coordinate y under a screen y.
     *
     * @param screenY y in screen space
     * @return y in content coordinates (floored screen y plus the scroll offset)
     */
    public int contentY(double screenY) {
        // Flooring first keeps fractional screen positions in the same content row as hit-testing.
        return (int) Math.floor(screenY) + offset();
    }

    /**
     * Map an integer mouse position into the unscrolled content space used by hover helpers.
     *
     * @param mouseX mouse x in GUI space
     * @param mouseY mouse y in GUI space
     * @return content y inside the clip, or {@link Integer#MIN_VALUE} when the pointer is outside the area
     */
    public int hoverY(int mouseX, int mouseY) {
        // Integer.MIN_VALUE is an out-of-range y, so hover checks outside the area match nothing.
        return contains(mouseX, mouseY) ? mouseY + offset() : Integer.MIN_VALUE;
    }

    /** Open the scissor and translate up by the offset; pair with {@link #end}. */
    public void begin(GuiGraphicsExtractor g) {
        // The scissor opens before the matrix push and closes after the pop in end(). begin and
        // end must run in pairs on every frame.
        g.enableScissor(view.left(), view.top(), view.right(), view.bottom());
        g.pose().pushMatrix();
        g.pose().translate(0, -offset());
    }

    /**
     * Close the transform, measure the content, clamp the offset against the measured height and draw the bar.
     *
     * @param contentBottom where the content actually ended, in unscrolled coordinates
     */
    public void end(GuiGraphicsExtractor g, int contentBottom) {
        g.pose().popMatrix();
        // The content height comes from what was just drawn, so scrolling sees 0 and is disabled
        // until the first end().
        contentHeight = Math.max(0, contentBottom - view.top());
        offset = ScrollMath.clamp(offset, contentHeight, view.height());
        if (scrollable()) {
            // The 3 px bar sits inside the 5 px gutter, against the clip's right edge.
            ThemeDraw.scrollbar(g, view.right() - 3, view.top(),
                    view.height(), contentHeight, offset, dragging);
        }
        g.disableScissor();
    }

    /**
     * Scroll back to the top immediately.
     */
    public void reset() {
        offset = 0.0D;
    }

    /**
     * Scroll from a wheel event under the area.
     *
     * @param mouseX mouse x in GUI space
     * @param mouseY mouse y in GUI space
     * @param notches wheel notches, sign chooses direction
     * @return true when the area is scrollable and under the pointer, so the wheel was consumed
     */
    public boolean wheel(double mouseX, double mouseY, double notches) {
        // A wheel event is consumed only when scrollable and under the pointer, so otherwise it
        // reaches other handlers.
        if (!scrollable() || !contains(mouseX, mouseY)) {
            return false;
        }
        offset = ScrollMath.wheel(offset, notches, contentHeight, view.height());
        return true;
    }

    /**
     * Keyboard scroll: page forward or back, or jump to either end.
     *
     * @return true when the key changed the offset
     */
    public boolean key(int key) {
        if (!scrollable()) {
            return false;
        }
        // Captured so the return value reports a real change; at either end, paging reports false.
        double before = offset;
        if (key == 78) {
            offset = ScrollMath.page(offset, 1, contentHeight, view.height());
        } else if (key == 75) {
            offset = ScrollMath.page(offset, -1, contentHeight, view.height());
        } else if (key == 77) {
            offset = maxOffset();
        } else if (key == 74) {
            offset = 0.0D;
        } else {
            return false;
        }
        return offset != before;
    }

    /**
     * Scroll the minimal distance to bring a content-coordinate rect fully into view.
     *
     * @param contentTop row top in content coordinates
     * @param height     row height in pixels
     */
    public void reveal(int contentTop, int height) {
        // The content height is extended to cover the target rect, so revealing past the last
        // measured bottom is not cut short by the clamp.
        offset = ScrollMath.reveal(offset, contentTop - view.top(), height, Math.max(contentHeight,
                contentTop - view.top() + height), view.height(), REVEAL_MARGIN);
    }

    /**
     * Begin a bar drag when the press lands on the scrollbar grab zone.
     *
     * @param mouseX mouse x in GUI space
     * @param mouseY mouse y in GUI space
     * @return true when the press started the scrollbar drag and should be consumed
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        // The grab zone is the rightmost GRAB_WIDTH pixels; for a right edge of 200, x from 194 to
        // 199.
        if (!scrollable() || mouseX < view.right() - GRAB_WIDTH || !contains(mouseX, mouseY)) {
            return false;
        }
        dragging = true;
        // Pressing on the bar jumps straight to the clicked position before any drag movement.
        offset = ScrollMath.dragOffset(mouseY - view.top(), contentHeight, view.height());
        return true;
    }

    /**
     * Continue an active bar drag.
     *
     * @param mouseY mouse y in GUI space
     * @return true while a bar drag is active
     */
    public boolean mouseDragged(double mouseY) {
        if (!dragging) {
            return false;
        }
        offset = ScrollMath.dragOffset(mouseY - view.top(), contentHeight, view.height());
        return true;
    }

    /**
     * End any active scrollbar drag.
     */
    public void mouseReleased() {
        dragging = false;
    }
}
