/*
 * Computes the grid geometry for a tab of `count` widgets laid out in one or two columns under a
 * header, followed by a status block. Everything is derived once in the constructor from width,
 * height and count. The methods then turn an item index plus a scroll offset (in whole rows) into
 * positions and visibility. The scrollbar helpers map between scroll rows and a thumb on a track
 * of caller-supplied height.
 */
package de.synetra.propwash.rescue.client;

import de.synetra.propwash.ui.ScrollMath;

final class RescueTabLayout {

    static final int GAP = 6;
    static final int HEADER = 14;
    static final int ROW_HEIGHT = 16;
    static final int WIDGET_HEIGHT = 14;
    static final int STATUS_OFFSET = 4;
    static final int STATUS_HEIGHT = 24;
    static final int SCROLLBAR_WIDTH = 6;
    static final int SCROLLBAR_TRACK = 3;
    static final int MIN_COLUMN_WIDTH = 140;
    static final int MAX_COLUMN_WIDTH = 280;

    private static final int MIN_THUMB = 12;

    private final int width;
    private final int count;
    private final int columns;
    private final int rows;
    private final int columnWidth;
    private final int viewport;
    private final int visibleRows;
    private final int maxScroll;

    RescueTabLayout(int width, int height, int count) {
        this(width, height, count, MIN_COLUMN_WIDTH);
    }

    RescueTabLayout(int width, int height, int count, int neededColumnWidth) {
        this.width = Math.max(0, width);
        this.count = Math.max(0, count);
        // Two columns only when half the width after the gap fits the wider of MIN_COLUMN_WIDTH
        // and the requested width: width 300 gives (300-6)/2 = 147 >= 140, so 2.
        this.columns = (this.width - GAP) / 2 >= Math.max(MIN_COLUMN_WIDTH, neededColumnWidth) ? 2 : 1;
        // Ceiling division: 5 items in 2 columns gives 3 rows; 0 items gives 0.
        this.rows = (this.count + this.columns - 1) / this.columns;
        this.viewport = Math.max(0, height - HEADER);
        // Height 100 gives viewport 86 and (86-14)/16 + 1 = 5 visible rows; a viewport shorter
        // than HEADER shows none.
        this.visibleRows = this.viewport < HEADER ? 0 : (this.viewport - HEADER) / ROW_HEIGHT + 1;
        // Rows that do not fit above the status block: with 10 rows and viewport 86, floorDiv(62,
        // 16) = 3, so maxScroll = 7. The result is clamped to the range 0 to rows.
        this.maxScroll = Math.max(0, Math.min(this.rows, this.rows - Math.floorDiv(this.viewport - STATUS_HEIGHT, ROW_HEIGHT)));

        // Scrollbar space is reserved only when scrolling is actually possible.
        int usable = this.width - (this.maxScroll > 0 ? SCROLLBAR_WIDTH : 0);
        // Each column gets an equal share of the usable width after the gaps, capped at
        // MAX_COLUMN_WIDTH and never below 1.
        this.columnWidth = Math.max(1, Math.min(MAX_COLUMN_WIDTH, (usable - GAP * (this.columns - 1)) / this.columns));
    }

    int count() {
        return this.count;
    }

    int columns() {
        return this.columns;
    }

    int rows() {
        return this.rows;
    }

    int columnWidth() {
        return this.columnWidth;
    }

    int visibleRows() {
        return this.visibleRows;
    }

    int maxScroll() {
        return this.maxScroll;
    }

    boolean scrollable() {
        return this.maxScroll > 0;
    }

    int scrollRows(double notches) {
        return ScrollMath.rowSteps(notches, this.rows, this.visibleRows, ROW_HEIGHT);
    }

    int clampScroll(int scroll) {
        return Math.max(0, Math.min(this.maxScroll, scroll));
    }

    int left(int index) {
        return (index % this.columns) * (this.columnWidth + GAP);
    }

    int top(int index, int scroll) {
        return HEADER + ((index / this.columns) - scroll) * ROW_HEIGHT;
    }

    boolean visible(int index, int scroll) {
        int row = (index / this.columns) - scroll;
        return index >= 0 && index < this.count && row >= 0 && row < this.visibleRows;
    }

    int statusTop(int scroll) {
        return HEADER + ((this.rows - scroll) * ROW_HEIGHT) + STATUS_OFFSET;
    }

    boolean statusVisible(int scroll) {
        // The status block shows only when the remaining rows plus STATUS_HEIGHT fit inside the
        // viewport.
        return scroll <= this.rows && ((this.rows - scroll) * ROW_HEIGHT) + STATUS_HEIGHT <= this.viewport;
    }

    int scrollbarLeft() {
        return this.width - SCROLLBAR_TRACK;
    }

    boolean overScrollbar(double relativeX, double relativeY, int track) {
        return scrollable() && relativeX >= this.width - SCROLLBAR_WIDTH && relativeX < this.width && relativeY >= 0 && relativeY < track;
    }

    int thumbHeight(int track) {
        int content = this.rows * ROW_HEIGHT + STATUS_HEIGHT + HEADER;
        if (content <= 0 || track <= 0) {
            return Math.max(0, track);
        }
        // The long multiply keeps track times height from overflowing int. The thumb is
        // proportional to the visible share of the content, at least MIN_THUMB and at most the
        // track.
        return Math.min(track, Math.max(MIN_THUMB, (int) ((long) track * (this.viewport + HEADER) / content)));
    }

    int thumbTop(int track, int scroll) {
        if (this.maxScroll <= 0) {
            return 0;
        }
        int free = Math.max(0, track - thumbHeight(track));
        // The thumb travels the free track space in proportion to the clamped scroll: with free
        // 40, scroll 7 of 7 gives 40.
        return (int) Math.round((double) free * clampScroll(scroll) / this.maxScroll);
    }

    int scrollAt(double relativeY, int track) {
        if (this.maxScroll <= 0) {
            return 0;
        }
        int thumb = thumbHeight(track);
        // Centres the thumb on the pointer and normalises against the free track. The result is
        // clamped to 0–1, then scaled and rounded to a row.
        double t = (relativeY - thumb / 2.0) / Math.max(1.0, track - thumb);
        return clampScroll((int) Math.round(Math.max(0.0, Math.min(1.0, t)) * this.maxScroll));
    }
}
