package de.synetra.propwash.osd;

import java.util.Arrays;

/**
 * Greedy overlap resolution for the recap's stat lines on the 16-row canvas: reserved blocks
 * claim rows as immovable extents, then each desired stat takes its nearest free row, searching
 * outward from the desired row (0, +1, −1, +2, −2 …). Edge contact is legal — only true overlap
 * repels a line. A stat that finds no room gets {@link #NONE}.
 */
public final class OsdStatsLayout {

  /** Reported by {@link #place} when no row is free. */
  public static final int NONE = -1;

  /** Tolerance below which touching extents don't count as overlapping. */
  private static final float EPSILON = 1.0e-4f;

  /** Reserved extents; the arrays grow as more are recorded. */
  private float[] tops = new float[8];

  private float[] bottoms = new float[8];
  private int count;

  /** Clamps a block's top row so that {@code lines} rows (at least one) fit on the canvas. */
  public static int blockTop(int row, int lines) {
    // Example: row 14 with 3 lines gives top 13. Zero or negative lines count as one.
    return Math.max(0, Math.min(row, 16 - Math.max(1, lines)));
  }

  /** Top edge of a line of the given height centered on {@code row}. */
  public static float top(int row, float heightRows) {
    // Example: row 5 with height 2 spans 4.5 to 6.5. Height 1 spans exactly 5 to 6.
    return row + 0.5f - heightRows * 0.5f;
  }

  public static float bottom(int row, float heightRows) {
    return row + 0.5f + heightRows * 0.5f;
  }

  /**
   * Collision-free stat rows. All lines are first placed at their natural heights; if any line
   * finds no row, everything is placed again with heights capped at one row, and each line taller
   * than one row is marked in {@code shrunk}. Array lengths must match.
   */
  public int[] arrange(
      int blockTop, int lines, int[] desired, float[] naturalRows, boolean[] shrunk) {
    int[] rows = new int[desired.length];
    if (placeAll(blockTop, lines, desired, naturalRows, false, rows)) {
      Arrays.fill(shrunk, false);
      return rows;
    }
    // Re-place from scratch: the first attempt's reservations are stale once lines shrink.
    placeAll(blockTop, lines, desired, naturalRows, true, rows);
    for (int i = 0; i < desired.length; i++) {
      // Marks every line taller than one row, including lines that had fit in the first pass.
      shrunk[i] = naturalRows[i] > 1f;
    }
    return rows;
  }

  /** One full greedy placement pass; returns whether every requested stat found a row.
   *  {@code rows} is filled with the placement results either way. */
  private boolean placeAll(
      int blockTop, int lines, int[] desired, float[] naturalRows, boolean fitRow, int[] rows) {
    reset();
    if (lines > 0) {
      // The reserved block covers rows blockTop up to blockTop + lines.
      block(blockTop, blockTop + lines);
    }
    boolean all = true;
    for (int i = 0; i < desired.length; i++) {
      float height = fitRow ? Math.min(1f, naturalRows[i]) : naturalRows[i];
      // A stat with no desired row stays NONE and doesn't count as a failure.
      rows[i] = desired[i] == NONE ? NONE : place(desired[i], height);
      all &= desired[i] == NONE || rows[i] != NONE;
    }
    return all;
  }

  /** Clears every recorded block. */
  public void reset() {
    count = 0;
  }

  /** Records an immovable vertical extent, in rows from the top. */
  public void block(float top, float bottom) {
    if (count == tops.length) {
      tops = Arrays.copyOf(tops, count * 2);
      bottoms = Arrays.copyOf(bottoms, count * 2);
    }
    tops[count] = top;
    bottoms[count] = bottom;
    count++;
  }

  /**
   * Places one stat: its desired row if free, else the nearest free row searching outward, or
   * {@link #NONE} when none fits.
   */
  public int place(int desired, float heightRows) {
    int start = OsdGrid.clampRow(desired);
    // Sixteen steps each way reach every row of the canvas from any start on it.
    for (int distance = 0; distance < 16; distance++) {
      int below = start + distance;
      if (fits(below, heightRows)) {
        return take(below, heightRows);
      }
      int above = start - distance;
      // Distance 0 is the same row, already tried as "below".
      if (distance > 0 && fits(above, heightRows)) {
        return take(above, heightRows);
      }
    }
    return NONE;
  }

  /**
   * Whether a line of the given height may sit at {@code row}: the row is on the canvas, the line
   * fits fully on it, and it doesn't truly overlap any recorded extent. Edge contact is not
   * overlap.
   */
  public boolean fits(int row, float heightRows) {
    if (row < 0 || row >= 16) {
      return false;
    }
    float top = top(row, heightRows);
    float bottom = bottom(row, heightRows);
    // Example: row 0 at height 2 has top −0.5 and is rejected. Row 15 at height 2 fails on bottom
    // 16.5.
    if (top < -EPSILON || bottom > 16 + EPSILON) {
      return false;
    }
    for (int i = 0; i < count; i++) {
      // Example: with an extent 5 to 6 recorded, a line spanning 6 to 7 fits, since 6 < 6 − ε is
      // false.
      if (top < bottoms[i] - EPSILON && tops[i] < bottom - EPSILON) {
        return false;
      }
    }
    return true;
  }

  private int take(int row, float heightRows) {
    block(top(row, heightRows), bottom(row, heightRows));
    return row;
  }
}
