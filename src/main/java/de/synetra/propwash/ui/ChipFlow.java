package de.synetra.propwash.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out chips of given widths into wrapped rows, with an optional "more"
 * marker when not every chip fits into the allowed number of lines.
 */
public final class ChipFlow {
    private ChipFlow() {
    }

    /**
     * One placed chip: the candidate {@code index}, the row it sits on, its
     * left edge and the width it was given (possibly narrower than requested).
     */
    public record Slot(int index, int line, int x, int width) {
    }

    /**
     * One laid-out page. {@code hidden} counts candidates not placed; when it is
     * nonzero and a "more" marker was reserved, {@code moreLine} and
     * {@code moreX} give its position and {@code next} the first candidate of
     * the following page (0 when the page reached the end).
     */
    public record Page(List<Slot> slots, int lines, int moreLine, int moreX, int hidden, int next) {
        public Page {
            slots = List.copyOf(slots);
        }

        public boolean paged() {
            return hidden > 0;
        }

        /** True when this candidate is placed on the current page. */
        public boolean shows(int index) {
            for (Slot slot : slots) {
                if (slot.index == index) {
                    return true;
                }
            }
            return false;
        }

        public int first() {
            return slots.isEmpty() ? 0 : slots.getFirst().index;
        }
    }

    /**
     * Lays out all chips if they fit; otherwise lays out from {@code start}
     * (clamped to a valid index) while reserving room for a "more" marker of
     * at least one pixel on the last line.
     */
    public static Page page(int[] widths, int start, int firstLeft, int restLeft, int right, int gap,
                            int maxLines, int moreWidth) {
        // First pass from chip 0 without a marker. When everything fits, start and moreWidth are
        // ignored.
        Page whole = place(widths, 0, firstLeft, restLeft, right, gap, maxLines, 0);
        if (whole.hidden == 0) {
            return whole;
        }
        // Only reached with at least one hidden chip, so widths is non-empty and the clamp gives a
        // real index.
        int from = Math.max(0, Math.min(start, widths.length - 1));
        // At least 1, so place reserves room and reports the marker and the next page even for a
        // zero marker width.
        return place(widths, from, firstLeft, restLeft, right, gap, maxLines, Math.max(1, moreWidth));
    }

    /**
     * Pages forward from {@code start} until {@code wanted} is visible, giving
     * up after one step per candidate.
     */
    public static Page pageShowing(int[] widths, int wanted, int start, int firstLeft, int restLeft, int right, int gap,
                                   int maxLines, int moreWidth) {
        Page page = page(widths, start, firstLeft, restLeft, right, gap, maxLines, moreWidth);
        // The guard allows at most one step per chip. An out-of-range wanted returns the first
        // page as laid out. next is 0 at the end, so paging wraps around.
        for (int guard = 0; guard < widths.length && wanted >= 0 && wanted < widths.length && !page.shows(wanted); guard++) {
            page = page(widths, page.next(), firstLeft, restLeft, right, gap, maxLines, moreWidth);
        }
        return page;
    }

    private static Page place(int[] widths, int from, int firstLeft, int restLeft, int right, int gap,
                              int maxLines, int moreWidth) {
        List<Slot> slots = new ArrayList<>();
        int lines = Math.max(1, maxLines);
        int reserve = moreWidth > 0 ? moreWidth + gap : 0;
        int line = 0;
        int x = firstLeft;
        int index = from;
        while (index < widths.length) {
            // Only the last allowed line keeps room for the marker plus its gap.
            int limit = line == lines - 1 ? right - reserve : right;
            int width = widths[index];
            if (x + width > limit) {
                if (line < lines - 1) {
                    line++;
                    x = restLeft;
                    continue;
                }
                if (!slots.isEmpty()) {
                    break;
                }
                // A chip that fits on no line is still shown alone, narrowed
                // to the room that is left.
                width = Math.max(1, limit - x);
            }
            slots.add(new Slot(index, line, x, width));
            x += width + gap;
            index++;
        }
        // Counts every unplaced chip, including those before from: 10 chips paged from 4 with 3
        // placed give 7.
        int hidden = widths.length - slots.size();
        if (hidden == 0 || moreWidth <= 0) {
            return new Page(slots, slots.isEmpty() ? 1 : slots.getLast().line + 1, -1, -1, hidden, 0);
        }
        // The marker follows the last chip; if it does not fit there it moves
        // to the next line, or flush right on the last line.
        int moreLine = line;
        int moreX = x;
        if (moreX + moreWidth > right) {
            if (line < lines - 1) {
                moreLine = line + 1;
                moreX = restLeft;
            } else {
                moreX = right - moreWidth;
            }
        }
        // The marker's line counts toward lines. next is 0 when the last chip was placed, so the
        // following page starts over.
        return new Page(slots, moreLine + 1, moreLine, moreX, hidden, index >= widths.length ? 0 : index);
    }
}
