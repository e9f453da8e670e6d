package de.synetra.propwash.video.record.h264;

import java.util.Arrays;

/**
 * Planar Y/U/V frame buffers. Each plane sits inside a larger, padded byte array
 * so the hot prediction/residual loops can address {@code origin + y*stride + x}
 * (with small negative x/y offsets for edge prediction) without branching or
 * allocating.
 */
final class Picture {

    /**
     * Luma border on each side. Chroma uses half of it, so both planes pad the same picture area.
     */
    static final int PAD = 192;
    static final int PAD_C = 96;

    final int width, height;
    final int stride, strideC;
    final int origin, originC;

    final byte[] y, u, v;

    /**
     * Half-pel interpolated luma planes (horizontal, vertical and center). They are computed
     * starting {@link #HALF_TOP} rows above and {@link #HALF_LEFT} columns left of the picture.
     */
    static final int HALF_TOP = -3, HALF_LEFT = -3;
    final byte[] halfH, halfV, halfC;

    Picture(int width, int height) {
        this.width = width;
        this.height = height;
        stride = width + 2 * PAD;
        strideC = width / 2 + 2 * PAD_C;
        // Index of pixel (0,0). For example, width 640 gives stride 1024 and origin 192*1024+192 =
        // 196800.
        origin = PAD * stride + PAD;
        originC = PAD_C * strideC + PAD_C;
        y = new byte[stride * (height + 2 * PAD)];
        u = new byte[strideC * (height / 2 + 2 * PAD_C)];
        v = new byte[strideC * (height / 2 + 2 * PAD_C)];
        // The half-pel planes share the luma geometry, so one index c addresses the same position
        // in y and in all three.
        halfH = new byte[stride * (height + 2 * PAD)];
        halfV = new byte[stride * (height + 2 * PAD)];
        halfC = new byte[stride * (height + 2 * PAD)];
    }

    /** Copies the Y/U/V planes of the given picture into this one. */
    void copyFrom(Picture other) {
        // Copies the whole padded arrays, borders included, so both pictures must have the same
        // size. Half-pel planes are not copied.
        System.arraycopy(other.y, 0, y, 0, y.length);
        System.arraycopy(other.u, 0, u, 0, u.length);
        System.arraycopy(other.v, 0, v, 0, v.length);
    }

    /** Replicates the left/right edge columns into the border for rows {@code [startY, endY)}. */
    void padRows(int startY, int endY) {
        padPlane(y, stride, origin, width, height, PAD, startY, endY);
        // Chroma rows are halved with integer division, so an odd startY or endY rounds down.
        padPlane(u, strideC, originC, width / 2, height / 2, PAD_C, startY / 2, endY / 2);
        padPlane(v, strideC, originC, width / 2, height / 2, PAD_C, startY / 2, endY / 2);
    }

    /** Fills the top/bottom frame-border rows after every row band has been padded horizontally. */
    void padTopBottom() {
        padVertical(y, stride, origin, height, PAD);
        padVertical(u, strideC, originC, height / 2, PAD_C);
        padVertical(v, strideC, originC, height / 2, PAD_C);
    }

    private static void padPlane(byte[] plane, int stride, int origin, int width, int height, int pad,
                          int startY, int endY) {
        // Rows outside [0, height) are skipped, so a band may overhang the picture.
        int last = Math.min(endY, height);
        for (int row = Math.max(0, startY); row < last; row++) {
            int rowStart = origin + row * stride;
            byte leftEdge = plane[rowStart];
            byte rightEdge = plane[rowStart + width - 1];
            for (int i = 1; i <= pad; i++) {
                plane[rowStart - i] = leftEdge;
                plane[rowStart + width - 1 + i] = rightEdge;
            }
        }
    }

    private static void padVertical(byte[] plane, int stride, int origin, int height, int pad) {
        // Each copy spans one whole padded row (pad + width + pad = stride). The left and right
        // borders of rows 0 and height-1 must already be filled by padRows, or the corners keep
        // stale bytes.
        int topRow = origin - pad;
        int bottomRow = origin + (height - 1) * stride - pad;
        for (int i = 1; i <= pad; i++) {
            System.arraycopy(plane, topRow, plane, topRow - i * stride, stride);
            System.arraycopy(plane, bottomRow, plane, bottomRow + i * stride, stride);
        }
    }

    /** Exclusive end row of the half-pel planes (two rows below the picture). */
    int halfBottom() {
        return height + 2;
    }

    /** Computes the three half-pel planes for reconstructed rows [startY, endY). */
    void computeHalfPlanes(int startY, int endY, int[] temp) {
        // Rows -3..-1 and height..height+1 are computed only when the caller's range reaches them.
        // Their vertical taps read rows -5 and height+4, so the top and bottom borders must be
        // padded first.
        int from = Math.max(startY, HALF_TOP);
        int to = Math.min(endY, halfBottom());
        // temp holds columns [-5, width+5). The center filter at col -3 reads temp back to col -5,
        // and at col width+1 reads up to col width+4, so temp needs at least width+10 entries.
        int left = -5;
        int right = width + 5;
        byte[] p = y;
        int s = stride;
        for (int row = from; row < to; row++) {
            int r = origin + row * s;

            // h12: vertical 6-tap at integer columns; kept unclipped for the center filter's
            // 32-bit intermediate precision. Columns span the center horizontal filter's taps.
            for (int col = left; col < right; col++) {
                int c = r + col;
                // Taps rows row-2..row+3, so halfV at row lies between row and row+1. A flat 100
                // gives a = 3200 and (3200+16)>>5 = 100.
                int a = (p[c - 2 * s] & 0xff) - 5 * (p[c - s] & 0xff) + 20 * (p[c] & 0xff)
                        + 20 * (p[c + s] & 0xff) - 5 * (p[c + 2 * s] & 0xff) + (p[c + 3 * s] & 0xff);
                temp[col - left] = a;
                halfV[c] = clip((a + 16) >> 5);
            }
            // h2: horizontal 6-tap at half-columns plus the center (h22) filter.
            for (int col = HALF_LEFT; col < width + 2; col++) {
                int c = r + col;
                // Likewise, halfH at col lies between col and col+1.
                int a = (p[c - 2] & 0xff) - 5 * (p[c - 1] & 0xff) + 20 * (p[c] & 0xff)
                        + 20 * (p[c + 1] & 0xff) - 5 * (p[c + 2] & 0xff) + (p[c + 3] & 0xff);
                halfH[c] = clip((a + 16) >> 5);
                int o = col - left;
                // Same taps over the unclipped vertical sums. Two stages of gain 32 give >>10 with
                // +512 rounding: a flat 100 gives b = 102400 and (102400+512)>>10 = 100.
                int b = temp[o - 2] - 5 * temp[o - 1] + 20 * temp[o] + 20 * temp[o + 1]
                        - 5 * temp[o + 2] + temp[o + 3];
                halfC[c] = clip((b + 512) >> 10);
            }
            // Fills the rest of each padded row with the outermost computed value, matching edge
            // replication.
            replicateColumns(halfH, r, HALF_LEFT, width + 2);
            replicateColumns(halfV, r, left, right);
            replicateColumns(halfC, r, HALF_LEFT, width + 2);
        }
    }

    private void replicateColumns(byte[] plane, int r, int from, int to) {
        Arrays.fill(plane, r - PAD, r + from, plane[r + from]);
        Arrays.fill(plane, r + to, r + width + PAD, plane[r + to - 1]);
    }

    /** Replicates the first and last half-plane rows into the top and bottom frame borders. */
    void padHalfPlanes() {
        int s = stride;
        // Start of row HALF_TOP including its left border. Rows HALF_TOP and halfBottom()-1 must
        // already be computed and column-replicated.
        int top = origin + HALF_TOP * s - PAD;
        int bottom = origin + (halfBottom() - 1) * s - PAD;
        // 189 top copies reach row -PAD, and 190 bottom copies reach row height+PAD-1, the last
        // border row.
        int topCopies = PAD + HALF_TOP;
        int bottomCopies = PAD - (halfBottom() - height);
        for (byte[] plane : new byte[][] {halfH, halfV, halfC}) {
            for (int i = 1; i <= topCopies; i++) {
                System.arraycopy(plane, top, plane, top - i * s, s);
            }
            for (int i = 1; i <= bottomCopies; i++) {
                System.arraycopy(plane, bottom, plane, bottom + i * s, s);
            }
        }
    }

    static byte clip(int value) {
        // 255 is stored as byte -1, so readers mask with 0xff.
        return (byte) (value < 0 ? 0 : value > 255 ? 255 : value);
    }
}
