package de.synetra.propwash.ui;

/**
 * Pure scroll arithmetic. Offsets are content pixels from the top; every view
 * derives its offset, bar and thumb from it.
 */
public final class ScrollMath {

    /** The thumb never shrinks below this many pixels. */
    public static final int MIN_THUMB = 12;

    /** One wheel notch of a pixel-scrolled view, in pixels. */
    public static final int LINE = 18;

    /** What survives of the visible content across a page step. */
    public static final int PAGE_OVERLAP = 20;

    private ScrollMath() {}

    /** The largest offset that still fills the view; 0 when everything fits. */
    public static int maxOffset(int content, int view) {
        // A zero or negative view has no scroll range.
        if (view <= 0) {
            return 0;
        }
        return Math.max(0, content - view);
    }

    /**
     * Clamps a desired offset into {@code [0, maxOffset]}. Non-finite input
     * yields 0.
     */
    public static double clamp(double offset, int content, int view) {
        if (!Double.isFinite(offset)) {
            return 0.0;
        }
        // Example: content 500, view 200 gives the range [0, 300].
        return Math.max(0.0, Math.min(maxOffset(content, view), offset));
    }

    public static boolean scrollable(int content, int view) {
        return maxOffset(content, view) > 0;
    }

    /** The thumb length: view fraction of the track, at least {@link #MIN_THUMB}. */
    public static int thumbHeight(int content, int view) {
        if (view <= 0) {
            return 0;
        }
        if (content <= view) {
            // When everything fits, the thumb fills the whole track.
            return view;
        }
        // The long product keeps view * view from overflowing int. Example: view 200, content 1000
        // gives 40; content 10000 gives 4, which is raised to 12; the result is capped at view.
        return Math.min(view, Math.max(MIN_THUMB, (int) ((long) view * view / content)));
    }

    /** Where the thumb's top edge stands on the track for the clamped offset. */
    public static int thumbTop(double offset, int content, int view) {
        int max = maxOffset(content, view);
        if (max <= 0) {
            return 0;
        }
        int travel = Math.max(0, view - thumbHeight(content, view));
        // Example: content 1000, view 200 gives max 800, thumb 40 and travel 160. Offset 400 puts
        // the thumb top at 80.
        return (int) Math.round(clamp(offset, content, view) / max * travel);
    }

    /**
     * The offset a drag to a track-y lands on. {@code mouseInTrack} is relative
     * to the track top; the thumb's middle follows the mouse.
     */
    public static double dragOffset(double mouseInTrack, int content, int view) {
        int thumb = thumbHeight(content, view);
        // At least 1, so the division below never divides by zero when the thumb fills the track.
        double travel = Math.max(1.0, view - thumb);
        // Half the thumb is subtracted so the thumb's middle lands under the mouse. t is clamped
        // to [0, 1].
        double t = Math.max(0.0, Math.min(1.0, (mouseInTrack - thumb / 2.0) / travel));
        return t * maxOffset(content, view);
    }

    /** A wheel turn; smooth input may pass fractional notches. */
    public static double wheel(double offset, double notches, int content, int view) {
        // Positive notches lower the offset. Example: 2 notches move 36 px.
        return clamp(offset - notches * LINE, content, view);
    }

    /** One page step: the visible content minus the overlap, direction signed clean. */
    public static double page(double offset, int direction, int content, int view) {
        // The step is at least one LINE even when the view is tiny. Example: view 200 gives 180.
        int step = Math.max(LINE, view - PAGE_OVERLAP);
        return clamp(offset + Integer.signum(direction) * (double) step, content, view);
    }

    /**
     * Scrolls the minimum that brings an item (top + height) into view, with
     * {@code margin} padding on both sides (at most half the room the view has
     * left around the item). An item above the view or not smaller than the
     * view is aligned at its padded top.
     */
    public static double reveal(double offset, int itemTop, int itemHeight,
            int content, int view, int margin) {
        double current = clamp(offset, content, view);
        // The pad is at most half the spare room. It goes to 0 when the item is taller than the
        // view, since the difference is negative.
        int pad = Math.max(0, Math.min(margin, (view - itemHeight) / 2));
        double top = itemTop - pad;
        double bottom = itemTop + itemHeight + pad;
        // An item at least as tall as the view can't fit with padding, so its padded top is
        // aligned.
        if (top < current || itemHeight >= view) {
            return clamp(top, content, view);
        }
        if (bottom > current + view) {
            return clamp(bottom - view, content, view);
        }
        return current;
    }

    // Row-quantized scrolling: a list showing whole rows scrolls by row, not by
    // pixel. The row height only converts wheel pixels and drag pixels into rows.

    /** The largest row offset that still fills the view. */
    public static int rowMax(int rows, int visible) {
        // A negative visible count counts as 0.
        return Math.max(0, rows - Math.max(0, visible));
    }

    public static int rowClamp(int first, int rows, int visible) {
        return Math.max(0, Math.min(rowMax(rows, visible), first));
    }

    /** One page step: the visible rows minus one, direction signed clean. */
    public static int rowPage(int first, int direction, int rows, int visible) {
        // Steps at least one row, even when visible is 1 or less.
        return rowClamp(first + Integer.signum(direction) * Math.max(1, visible - 1),
                rows, visible);
    }

    /**
     * The row step a wheel turn of {@code notches} converts to: one row for up
     * to one notch, otherwise the wheel pixels in rows, rounded, at least one
     * and at most one short of a page. When the turn covers the whole list,
     * all rows (at least one). Zero only for NaN or 0.
     */
    public static int rowSteps(double notches, int rows, int visible, int rowHeight) {
        double amount = Math.abs(notches);
        if (Double.isNaN(amount) || amount == 0.0) {
            return 0;
        }
        if (amount <= 1.0) {
            return 1; // a wheel turn always moves at least one row
        }
        // Example: 3 notches, row height 12 gives 54 / 12 = 4.5 rows. That rounds to 5, then is
        // capped at visible - 1.
        double wanted = amount * LINE / Math.max(1, rowHeight);
        // This branch can return more than a page.
        if (wanted >= rows) {
            // The whole list at once, so long turns reach the bottom.
            return Math.max(1, rows);
        }
        return (int) Math.max(1L, Math.min(Math.round(wanted), Math.max(1, visible - 1)));
    }

    /**
     * Where a drag to {@code mouseInTrack} parks a row-quantized list: pixel
     * semantics of {@link #dragOffset} snapped to the row grid and clamped.
     */
    public static int rowDrag(double mouseInTrack, int rows, int visible, int rowHeight) {
        int row = Math.max(1, rowHeight);
        // Rows are turned into pixels so dragOffset's thumb geometry also applies to lists. The
        // result is rounded back to the nearest row.
        int pixelMax = rows * row;
        int pixelView = visible * row;
        double offset = dragOffset(mouseInTrack, pixelMax, pixelView);
        return rowClamp((int) Math.round(offset / row), rows, visible);
    }
}
