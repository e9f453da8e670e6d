/*
 * Maps a screen rectangle onto a fixed COLS by ROWS grid of equal cells. Cell indices turn into
 * positions for drawing, and positions turn back into clamped cell indices for hit tests. Text
 * scale is derived from the cell height, so text fills a fixed share of a row.
 */
package de.synetra.propwash.osd;

/**
 * 30x16 OSD character grid without Minecraft APIs.
 */
public record OsdGrid(float left, float top, float width, float height) {

    public static final int COLS = 30;

    public static final int ROWS = 16;

    public static final float FONT_LINE_HEIGHT = 9.0f;

    public static final float TEXT_ROW_FILL = 0.62f;

    /**
     * Rejects zero or negative sizes, which would make cell sizes zero or negative.
     */
    public OsdGrid(float left, float top, float width, float height) {
        if (width <= 0.0f || height <= 0.0f) {
            throw new IllegalArgumentException(
                "OSD-Raster braucht eine positive Größe: " + width + " x " + height);
        }

        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Covers the whole GUI from the origin; each size is raised to at least 1 so the constructor
     * never rejects it.
     */
    public static OsdGrid screen(int guiWidth, int guiHeight) {
        return new OsdGrid(0.0f, 0.0f, Math.max(1, guiWidth),
            Math.max(1, guiHeight));
    }

    public float cellWidth() {
        return width / COLS;
    }

    public float cellHeight() {
        return height / ROWS;
    }

    public float cellLeft(int col) {
        return left + col * cellWidth();
    }

    public float cellTop(int row) {
        return top + row * cellHeight();
    }

    /**
     * Right-aligned elements anchor at the cell's right edge, which is the left edge of the next
     * column.
     */
    public float anchorX(int col, OsdElement.Align align) {
        return align == OsdElement.Align.RIGHT
            ? cellLeft(col + 1) : cellLeft(col);
    }

    public float rowCenterY(int row) {
        return cellTop(row) + cellHeight() * 0.5f;
    }

    public float centerX() {
        return left + width * 0.5f;
    }

    public float centerY() {
        return top + height * 0.5f;
    }

    /**
     * Floors to the cell holding x, whereas nearestCol rounds to the nearest column boundary: with
     * 10-wide cells, x = 25 gives 2 here and 3 there. Both clamp, so points outside the grid map
     * to edge cells.
     */
    public int colAt(double x) {
        return clampCol((int) Math.floor((x - left) / cellWidth()));
    }

    public int rowAt(double y) {
        return clampRow((int) Math.floor((y - top) / cellHeight()));
    }

    public int nearestCol(double x) {
        return clampCol((int) Math.round((x - left) / cellWidth()));
    }

    public boolean contains(double x, double y) {
        return x >= left && y >= top
            && x < left + width && y < top + height;
    }

    /**
     * Sizes text so a FONT_LINE_HEIGHT line fills TEXT_ROW_FILL of a cell: a 160-high grid has
     * 10-high cells, giving about 0.69 at user scale 1. Non-finite or non-positive results fall
     * back to 1.
     */
    public float textScale(float userScale) {
        float scale = cellHeight() * TEXT_ROW_FILL
            / FONT_LINE_HEIGHT * userScale;
        return Float.isFinite(scale) && scale > 0.0f ? scale : 1.0f;
    }

    /**
     * Rounds to a whole number of physical pixels, at least one, then converts back: 0.69 at GUI
     * scale 3 gives 2 / 3.
     */
    public static float snapToPixels(float scale, double guiScale) {
        if (guiScale <= 0.0 || !Float.isFinite(scale)) {
            return scale;
        }
        double physical = Math.max(1.0, Math.round(scale * guiScale));
        return (float) (physical / guiScale);
    }

    public static int clampCol(int col) {
        return Math.clamp(col, 0, COLS - 1);
    }

    public static int clampRow(int row) {
        return Math.clamp(row, 0, ROWS - 1);
    }
}
