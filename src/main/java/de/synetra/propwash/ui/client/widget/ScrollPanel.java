package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.ThemeDraw;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * The shared panel-scroll engine: it owns the offset, the wheel step, the scrollbar maths, and
 * keeping widgets drawn and clicked at the same scrolled place.
 *
 * <p>Widgets are positioned relative to their content origin and shifted by {@link #top()} so one
 * offset drives everything. Registered {@code stops} make the panel snap to whole rows instead of
 * scrolling smoothly.
 */
public final class ScrollPanel {

    /**
     * Distance in pixels one wheel notch moves a smooth panel; at offset 40, one notch up gives
     * 22.
     */
    private static final double PIXELS_PER_NOTCH = 18.0;

    /** Space kept for the "more below" hint in a snapping panel when more content follows. */
    private static final int MORE_HINT = 13;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final ScreenRectangle rect;

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Kept sorted ascending and holds only positive values; the origin 0 is implied by snap() and
     * scroll() rather than stored.
     */
    private final TreeSet<Integer> stops = new TreeSet<>();
    private int contentHeight;
    /**
     * Kept as a double so smooth scrolling keeps fractional pixels; it is rounded wherever it is
     * turned into a screen position.
     */
    private double offset;
    private boolean draggingThumb;

    /**
     * baseY is the widget's screen y at offset 0, so layout() can place it for any offset.
     */
    private record Entry(AbstractWidget widget, int baseY) {
    }

    public ScrollPanel(final int x, final int y, final int width, final int height, final double initialOffset) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rect = new ScreenRectangle(x, y, width, height);
        // Only the lower bound is applied here; setContentHeight() brings the offset within
        // maxOffset().
        this.offset = Math.max(0, initialOffset);
    }

    public ScreenRectangle rect() {
        return rect;
    }

    public int top() {
        // Screen y of the content origin; with y 100 and offset 30 this is 70.
        return y - (int) Math.round(offset);
    }

    /** The current scroll offset, rounded to whole pixels. */
    public int offset() {
        return (int) Math.round(offset);
    }

    /** Width available to contents, leaving a margin for the scrollbar. */
    public int innerWidth() {
        // The 6 px margin covers the scrollbar, which takes clicks in the last 5 px and is drawn 3
        // px from the right edge.
        return width - 6;
    }

    /** Adds a widget, recording its y as if unscrolled, and clips it to this panel. */
    public <T extends AbstractWidget> T add(final T widget) {
        // The widget arrives at its scrolled screen y, so adding the current offset gives its
        // unscrolled y: at offset 20, y 150 is stored as 170.
        entries.add(new Entry(widget, widget.getY() + (int) Math.round(offset)));
        if (widget instanceof PanelWidget panelWidget) {
            panelWidget.clip(this.rect);
        }
        return widget;
    }

    /**
     * Registers a content-relative y that the panel may snap to: a whole card, a whole row.
     * Non-positive values are ignored; the origin is always a valid position.
     */
    public void stop(final int contentY) {
        if (contentY > 0) {
            stops.add(contentY);
        }
    }

    /** True when scrolling snaps to registered stops rather than scrolling smoothly. */
    public boolean snapped() {
        return !stops.isEmpty();
    }

    public void setContentHeight(final int contentHeight) {
        // contentHeight must be set before snap(), because snap() reads maxOffset(); layout() then
        // repositions widgets for the new offset.
        this.contentHeight = Math.max(0, contentHeight);
        this.offset = snap(this.offset);
        layout();
    }

    public int maxOffset() {
        // With content 300, height 200 and stops {60, 120}, free is 100 and the result is 120;
        // with no stop at or past free, it is 100.
        final int free = Math.max(0, this.contentHeight - this.height);
        if (free == 0 || this.stops.isEmpty()) {
            return free;
        }
        // Extend to the next stop so the last row can still be snapped to.
        final Integer deepest = this.stops.ceiling(free);
        return deepest == null ? free : deepest;
    }

    /**
     * Clamps, then picks the nearest stop within maxOffset(), counting the origin; on a tie the
     * lower stop wins. Stops {40, 90} and raw 66 give 90.
     */
    private double snap(final double raw) {
        final double clamped = Math.max(0, Math.min(maxOffset(), raw));
        if (this.stops.isEmpty()) {
            return clamped;
        }
        int best = 0;
        for (final int stop : this.stops) {
            if (stop > maxOffset()) break;
            if (Math.abs(stop - clamped) < Math.abs(best - clamped)) {
                best = stop;
            }
        }
        return best;
    }

    // --- Scrolling --------------------------------------------------------------------------

    /**
     * Applies one wheel event. A smooth panel steps a fixed distance per notch; a snapping panel
     * jumps from stop to stop, falling back to the origin or the maximum offset past the ends.
     */
    public boolean scroll(final double notches) {
        // Returns false when nothing can scroll, so the wheel event is left unhandled.
        if (maxOffset() <= 0) {
            return false;
        }
        if (this.stops.isEmpty()) {
            // Positive notches lower the offset, moving the content towards its start.
            this.offset = Math.max(0, Math.min(maxOffset(), this.offset - notches * PIXELS_PER_NOTCH));
        } else {
            // Step from the offset actually on screen.
            final int current = offset();
            // Several notches may arrive in one event; fractional ones still advance one stop.
            final int steps = Math.max(1, (int) Math.round(Math.abs(notches)));
            int next = current;
            for (int step = 0; step < steps; step++) {
                // lower() and higher() are strict, so each step leaves the current stop; past the
                // first stop it falls to 0, past the last to maxOffset().
                final Integer stop = notches > 0 ? this.stops.lower(next) : this.stops.higher(next);
                next = stop == null ? (notches > 0 ? 0 : maxOffset()) : stop;
            }
            this.offset = Math.max(0, Math.min(maxOffset(), next));
        }
        layout();
        return true;
    }

    /**
     * Last screen y that widget content may draw into. An ordinary panel clips at its edge; one
     * that snaps to rows clips at the last whole row that fits, so no partial row shows.
     */
    public int clipBottom() {
        final int bottom = this.y + this.height;
        if (this.stops.isEmpty()) {
            return bottom;
        }
        final int o = offset();
        // The hint only takes room when more follows below.
        final int room = this.contentHeight - o > this.height ? this.height - MORE_HINT : this.height;
        int best = -1;
        for (final int stop : this.stops) {
            if (stop <= o) continue;
            if (stop - o > room) break;
            best = stop;
        }
        // When the rest of the content fits, show it whole.
        if (this.contentHeight > o && this.contentHeight - o <= this.height) {
            best = this.contentHeight;
        }
        // When no stop fits in the room, the full panel edge is used.
        return best < 0 ? bottom : this.y + best - o;
    }

    public void layout() {
        final int o = (int) Math.round(this.offset);
        final int bottom = clipBottom();
        for (final Entry entry : this.entries) {
            final AbstractWidget widget = entry.widget();
            widget.setY(entry.baseY() - o);
            // Visible means overlapping the band from the panel top to clipBottom().
            widget.visible = widget.getY() + widget.getHeight() > this.y && widget.getY() < bottom;
        }
    }

    /**
     * Scrolls so the widget is visible, aiming for about a third down the panel; returns whether
     * the widget belongs to this panel.
     */
    public boolean reveal(final AbstractWidget widget) {
        for (final Entry entry : this.entries) {
            if (entry.widget() != widget) {
                continue;
            }
            // baseY is an unscrolled screen y, so subtracting y gives the content-relative
            // position.
            final int contentY = entry.baseY() - this.y;
            final int o = offset();
            final int bottom = clipBottom() - this.y;
            if (contentY >= o && contentY + widget.getHeight() <= o + bottom) {
                return true;
            }
            // Aims the widget a third of the way down; with height 180 it sits 60 px below the
            // top.
            double target = Math.max(0, Math.min(maxOffset(), contentY - this.height / 3.0));
            if (!this.stops.isEmpty()) {
                // Snap to a stop at or above the target; if that leaves the widget above the view,
                // use the stop that owns the widget.
                final Integer stop = this.stops.floor((int) Math.round(target));
                target = stop == null ? 0 : stop;
                if (contentY < target) {
                    final Integer owner = this.stops.floor(contentY);
                    target = owner == null ? 0 : owner;
                }
            }
            this.offset = Math.max(0, Math.min(maxOffset(), target));
            layout();
            return true;
        }
        return false;
    }

    /**
     * Whether a row of the given height at a content-relative y is at least partly on screen.
     */
    public boolean isVisible(final int contentY, final int height) {
        final int top = top() + contentY;
        return top + height > this.y && top < clipBottom();
    }

    // --- Scrollbar --------------------------------------------------------------------------

    public boolean mouseClicked(final double mouseX, final double mouseY) {
        if (maxOffset() > 0 && overScrollbar(mouseX, mouseY)) {
            this.draggingThumb = true;
            dragTo(mouseY);
            return true;
        }
        return false;
    }

    public boolean mouseDragged(final double mouseY) {
        if (!this.draggingThumb) {
            return false;
        }
        dragTo(mouseY);
        return true;
    }

    public void mouseReleased() {
        this.draggingThumb = false;
    }

    private boolean overScrollbar(final double mouseX, final double mouseY) {
        return mouseX >= this.x + this.width - 5 && mouseX < this.x + this.width
                && mouseY >= this.y && mouseY < this.y + this.height;
    }

    private void dragTo(final double mouseY) {
        final int thumb = thumbHeight();
        // Centres the thumb on the pointer and maps the free track to 0..1; the max(1, …) avoids
        // dividing by zero when the thumb fills the panel.
        final double t = (mouseY - this.y - thumb / 2.0) / Math.max(1, this.height - thumb);
        // Snapping means dragging a snapping panel only ever lands on stops.
        this.offset = snap(Math.max(0.0, Math.min(1.0, t)) * maxOffset());
        layout();
    }

    private int thumbHeight() {
        if (this.contentHeight <= 0) {
            return this.height;
        }
        // The product is taken in long so it cannot overflow int; height 200 and content 800 give
        // a 50 px thumb, never less than 12.
        return Math.max(12, (int) ((long) this.height * this.height / this.contentHeight));
    }

    public void extractScrollbar(final GuiGraphicsExtractor g) {
        if (maxOffset() <= 0) {
            return;
        }
        ThemeDraw.scrollbar(g, this.x + this.width - 3, this.y, this.height,
                this.contentHeight, this.offset, this.draggingThumb);
    }
}
