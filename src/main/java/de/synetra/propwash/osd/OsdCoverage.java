/*
 * Turns a coverage test into fill and outline rectangles in the same coordinate units, for either
 * a boolean cell mask or a list of integer rectangles. Both entry points collect the edge
 * coordinates of their input and pass them to compute with an Area test. compute adds
 * outline-offset copies of those edges, classifies each grid cell by sampling its centre, and
 * merges equal cells into horizontal runs. Merger then joins runs with the same x span in adjacent
 * rows into taller quads.
 */
package de.synetra.propwash.osd;

import de.synetra.propwash.osd.OsdConfig.Outline;

import java.util.Arrays;

/** Fill and outline shapes for OSD masks and rectangles. */
public final class OsdCoverage {
    private OsdCoverage() {}

    /** Fill and outline quads, stored as left, top, right, bottom. */
    public record Shapes(float[] fill, int fillCount, float[] outline, int outlineCount) {
        public static final Shapes NONE = new Shapes(new float[0], 0, new float[0], 0);

        public float minX() { return bound(0, true); }
        public float minY() { return bound(1, true); }
        public float maxX() { return bound(2, false); }
        public float maxY() { return bound(3, false); }
        public boolean isEmpty() { return fillCount == 0 && outlineCount == 0; }

        /**
         * Scans both quad lists for one coordinate; with no quads the result stays at
         * Float.MAX_VALUE for minimums or -Float.MAX_VALUE for maximums.
         */
        private float bound(int index, boolean min) {
            float value = min ? Float.MAX_VALUE : -Float.MAX_VALUE;
            for (int i = 0; i < fillCount; i++) {
                float v = fill[i * 4 + index];
                value = min ? Math.min(value, v) : Math.max(value, v);
            }
            for (int i = 0; i < outlineCount; i++) {
                float v = outline[i * 4 + index];
                value = min ? Math.min(value, v) : Math.max(value, v);
            }
            return value;
        }
    }

    /** Build shapes for a raster occupied/blank mask. */
    public static Shapes mask(boolean[] mask, int width, int height, OsdConfig.Outline outline, float offset) {
        // A mask shorter than width * height cannot be indexed safely, so it yields no shapes.
        if (width <= 0 || height <= 0 || mask.length < width * height) return Shapes.NONE;
        float[] xs = new float[width + 1];
        float[] ys = new float[height + 1];
        for (int i = 0; i <= width; i++) xs[i] = i;
        for (int i = 0; i <= height; i++) ys[i] = i;
        Area area = (x, y) -> {
            // Sample points are cell centres such as 2.5, so flooring gives the cell index; points
            // outside the grid, including outline probes, count as blank.
            int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
            return ix >= 0 && iy >= 0 && ix < width && iy < height && mask[iy * width + ix];
        };
        return compute(xs, ys, area, outline, offset);
    }

    /** Build shapes for integer rectangles as {left, top, right, bottom}. */
    public static Shapes rects(int[] rects, int count, OsdConfig.Outline outline, float offset) {
        // The count is capped at the number of whole rectangles the array holds.
        int n = Math.min(count, rects.length / 4);
        if (n <= 0) return Shapes.NONE;
        float[] xs = new float[n * 2], ys = new float[n * 2];
        int valid = 0;
        for (int i = 0; i < n; i++) {
            int x0 = rects[i * 4], y0 = rects[i * 4 + 1], x1 = rects[i * 4 + 2], y1 = rects[i * 4 + 3];
            // Empty or inverted rectangles add no edges.
            if (x1 <= x0 || y1 <= y0) continue;
            xs[valid * 2] = x0; xs[valid * 2 + 1] = x1;
            ys[valid * 2] = y0; ys[valid * 2 + 1] = y1;
            valid++;
        }
        if (valid == 0) return Shapes.NONE;
        // The Area test reads this copy, so later writes to the caller's array do not affect it.
        int[] copy = Arrays.copyOf(rects, n * 4);
        Area area = (x, y) -> {
            for (int i = 0; i < n; i++) {
                int b = i * 4;
                // Strict comparisons suffice because samples lie between edges, never on one; an
                // inverted rectangle can never pass this test.
                if (x > copy[b] && x < copy[b + 2] && y > copy[b + 1] && y < copy[b + 3]) return true;
            }
            return false;
        };
        return compute(Arrays.copyOf(xs, valid * 2), Arrays.copyOf(ys, valid * 2), area, outline, offset);
    }

    public interface Area { boolean covered(float x, float y); }

    static Shapes compute(float[] baseX, float[] baseY, Area area, OsdConfig.Outline outline, float offset) {
        // A null mode or a non-positive offset disables outlines, so only the original edges are
        // used.
        Outline mode = (outline == null || offset <= 0f) ? Outline.NONE : outline;
        float[] xs = axis(baseX, mode, offset), ys = axis(baseY, mode, offset);
        // With a single distinct coordinate on an axis there are no cells.
        int columns = xs.length - 1, rows = ys.length - 1;
        if (columns <= 0 || rows <= 0) return Shapes.NONE;
        byte[] cells = new byte[columns * rows];
        for (int j = 0; j < rows; j++) {
            // One sample at each cell's centre decides the whole cell, which holds because every
            // edge the area or its offset probes can have is already a grid line.
            float cy = (ys[j] + ys[j + 1]) * 0.5f;
            for (int i = 0; i < columns; i++) {
                float cx = (xs[i] + xs[i + 1]) * 0.5f;
                // Fill takes priority: a covered cell is never drawn as outline. Example, THIN
                // with offset 0.5 and a one-cell mask: x lines become -0.5, 0, 0.5, 1, 1.5; the
                // cell centred at -0.25 is not covered, but its probe at 0.25 is, so it becomes
                // OUTLINE.
                byte state = area.covered(cx, cy) ? FILL
                        : (outlined(area, mode, cx, cy, offset) ? OUTLINE : EMPTY);
                cells[j * columns + i] = state;
            }
        }
        Merger fill = new Merger(), shade = new Merger();
        for (int j = 0; j < rows; j++) {
            fill.beginRow(ys[j], ys[j + 1]); shade.beginRow(ys[j], ys[j + 1]);
            for (int i = 0; i < columns;) {
                byte state = cells[j * columns + i]; int end = i + 1;
                while (end < columns && cells[j * columns + end] == state) end++;
                if (state == FILL) fill.run(xs[i], xs[end]);
                else if (state == OUTLINE) shade.run(xs[i], xs[end]);
                i = end;
            }
            fill.endRow(); shade.endRow();
        }
        fill.finish(); shade.finish();
        return new Shapes(fill.quads(), fill.count(), shade.quads(), shade.count());
    }

    private static final byte EMPTY = 0, FILL = 1, OUTLINE = 2;

    private static boolean outlined(Area area, Outline mode, float cx, float cy, float offset) {
        return switch (mode) {
            case NONE -> false;
            // The probe looks up and left, so the shadow appears offset down and to the right of
            // the covered area.
            case SHADOW -> area.covered(cx - offset, cy - offset);
            case THIN -> area.covered(cx - offset, cy) || area.covered(cx + offset, cy)
                    || area.covered(cx, cy - offset) || area.covered(cx, cy + offset);
            case THICK -> {
                // Checks all eight neighbours at the offset distance, diagonals included.
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++)
                    if ((dx != 0 || dy != 0) && area.covered(cx + dx * offset, cy + dy * offset)) yield true;
                yield false;
            }
        };
    }

    private static float[] axis(float[] base, Outline mode, float offset) {
        // Each edge gets offset copies where an outline boundary can fall: one shifted forward for
        // SHADOW, one each way for THIN and THICK.
        int copies = switch (mode) { case NONE -> 1; case SHADOW -> 2; case THIN, THICK -> 3; };
        float[] all = new float[base.length * copies];
        int n = 0;
        for (float v : base) {
            all[n++] = v;
            if (mode == Outline.SHADOW) all[n++] = v + offset;
            else if (copies == 3) { all[n++] = v - offset; all[n++] = v + offset; }
        }
        Arrays.sort(all, 0, n);
        float[] unique = new float[n]; int count = 0;
        // Sorted values closer than 0.0001 to the last kept one are dropped, so zero-width columns
        // do not appear.
        for (int i = 0; i < n; i++) if (count == 0 || all[i] - unique[count - 1] > 0.0001f) unique[count++] = all[i];
        return Arrays.copyOf(unique, count);
    }

    private static final float EPS = 0.0001f;

    /**
     * Quads from the previous row stay open; a run in the current row with the same x span extends
     * an open quad downward instead of starting a new one.
     */
    private static final class Merger {
        private float[] quads = new float[64]; private int count;
        private float[] open = new float[16]; private int[] openIndex = new int[4]; private int openCount;
        private float[] next = new float[16]; private int[] nextIndex = new int[4]; private int nextCount;
        private float rowTop, rowBottom;

        void beginRow(float top, float bottom) { rowTop = top; rowBottom = bottom; nextCount = 0; }
        void run(float x0, float x1) {
            for (int k = 0; k < openCount; k++) {
                int index = openIndex[k];
                // The quad's bottom must still equal this row's top, so a gap row breaks the
                // merge.
                if (index >= 0 && Math.abs(open[k * 2] - x0) < EPS && Math.abs(open[k * 2 + 1] - x1) < EPS
                        && Math.abs(quads[index * 4 + 3] - rowTop) < EPS) {
                    // Marking the open entry as -1 stops a second run in the same row from
                    // extending it again.
                    quads[index * 4 + 3] = rowBottom; openIndex[k] = -1; keep(x0, x1, index); return;
                }
            }
            int index = add(x0, rowTop, x1, rowBottom); keep(x0, x1, index);
        }
        /**
         * Swaps buffers so this row's runs become the next row's candidates; beginRow then resets
         * the new next list.
         */
        void endRow() { float[] t = open; open = next; next = t; int[] ti = openIndex; openIndex = nextIndex; nextIndex = ti; openCount = nextCount; }
        void finish() { openCount = 0; }
        float[] quads() { return Arrays.copyOf(quads, count * 4); }
        int count() { return count; }
        private void keep(float x0, float x1, int index) {
            // Buffers double when full, so no fixed run limit applies.
            if (nextCount * 2 + 2 > next.length) next = Arrays.copyOf(next, next.length * 2);
            if (nextCount + 1 > nextIndex.length) nextIndex = Arrays.copyOf(nextIndex, nextIndex.length * 2);
            next[nextCount * 2] = x0; next[nextCount * 2 + 1] = x1; nextIndex[nextCount] = index; nextCount++;
        }
        private int add(float x0, float y0, float x1, float y1) {
            if (count * 4 + 4 > quads.length) quads = Arrays.copyOf(quads, quads.length * 2);
            int b = count * 4; quads[b] = x0; quads[b + 1] = y0; quads[b + 2] = x1; quads[b + 3] = y1;
            return count++;
        }
    }
}
