/*
 * Builds the nine 4x4 intra prediction blocks from a neighbour set that the caller fills in. The
 * caller gets an instance from create(), writes top, left, corner and the three availability
 * flags, filters modes with available(), then calls predict() for 16 samples. sample() chooses a
 * formula per position, and t()/l() map index -1 to the corner so the diagonal formulas can reach
 * one step past the block edge.
 */
package de.synetra.propwash.video.record.h264;

/**
 * The 9 4x4 intra predictors. Neighbours: top row at y=-1 for x=0..7
 * including the top-right, left column at x=-1, corner at the top-left.
 */
final class Intra4x4 {

    static final int VERTICAL = 0, HORIZONTAL = 1, DC = 2,
            DIAGONAL_DOWN_LEFT = 3, DIAGONAL_DOWN_RIGHT = 4,
            VERTICAL_RIGHT = 5, HORIZONTAL_DOWN = 6,
            VERTICAL_LEFT = 7, HORIZONTAL_UP = 8, MODES = 9;

    /**
     * top[0..7], left[0..3], corner (top-left).
     */
    final int[] top = new int[8];
    final int[] left = new int[4];
    int corner;
    /**
     * predict() never reads these flags except through dc(), so a mode must pass available()
     * before it is predicted.
     */
    boolean hasTop, hasLeft, hasCorner;

    private Intra4x4() {
    }

    static Intra4x4 create() {
        return new Intra4x4();
    }

    boolean available(int mode) {
        return switch (mode) {
            case VERTICAL, DIAGONAL_DOWN_LEFT, VERTICAL_LEFT -> hasTop;
            case HORIZONTAL, HORIZONTAL_UP -> hasLeft;
            case DC -> true;
            // The remaining three diagonal modes read the corner and both edges, so they need all
            // three flags; DC is always allowed because dc() falls back to 128.
            default -> hasTop && hasLeft && hasCorner;
        };
    }

    /**
     * Index -1 yields the corner; diagonal-down-right, vertical-right and horizontal-down offsets
     * such as x-y-2 with x-y=1 land there.
     */
    private int t(int x) {
        return x < 0 ? corner : top[x];
    }

    private int l(int y) {
        return y < 0 ? corner : left[y];
    }

    /**
     * Writes 16 samples in row-major order.
     */
    void predict(int mode, int[] out) {
        if (mode == DC) {
            java.util.Arrays.fill(out, 0, 16, dc());
            return;
        }
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                out[y * 4 + x] = sample(mode, x, y);
            }
        }
    }

    private int sample(int mode, int x, int y) {
        return switch (mode) {
            case VERTICAL -> top[x];
            case HORIZONTAL -> left[y];
            // DC is normally filled in predict().
            case DC -> dc();
            case DIAGONAL_DOWN_LEFT -> {
                // At (3,3) the general formula would read t(8), beyond top[7], so the last two top
                // samples are weighted 1:3 instead.
                if (x == 3 && y == 3) {
                    yield (t(6) + 3 * t(7) + 2) >> 2;
                }
                yield (t(x + y) + 2 * t(x + y + 1) + t(x + y + 2) + 2) >> 2;
            }
            case DIAGONAL_DOWN_RIGHT -> {
                if (x > y) {
                    yield (t(x - y - 2) + 2 * t(x - y - 1) + t(x - y) + 2) >> 2;
                }
                if (x < y) {
                    yield (l(y - x - 2) + 2 * l(y - x - 1) + l(y - x) + 2) >> 2;
                }
                yield (t(0) + 2 * corner + l(0) + 2) >> 2;
            }
            case VERTICAL_RIGHT -> {
                int z = 2 * x - y;
                int k = x - (y >> 1);
                if (z >= 0 && (z & 1) == 0) {
                    yield (t(k - 1) + t(k) + 1) >> 1;
                }
                if (z > 0) {
                    yield (t(k - 2) + 2 * t(k - 1) + t(k) + 2) >> 2;
                }
                if (z == -1) {
                    yield (l(0) + 2 * corner + t(0) + 2) >> 2;
                }
                // Left-edge case for z < -1, e.g. x=0, y=2 gives z=-2 and reads l(1), l(0) and
                // l(-1), the corner.
                yield (l(y - 1) + 2 * l(y - 2) + l(y - 3) + 2) >> 2;
            }
            case HORIZONTAL_DOWN -> {
                int z = 2 * y - x;
                int k = y - (x >> 1);
                if (z >= 0 && (z & 1) == 0) {
                    yield (l(k - 1) + l(k) + 1) >> 1;
                }
                if (z > 0) {
                    yield (l(k - 2) + 2 * l(k - 1) + l(k) + 2) >> 2;
                }
                if (z == -1) {
                    yield (l(0) + 2 * corner + t(0) + 2) >> 2;
                }
                yield (t(x - 1) + 2 * t(x - 2) + t(x - 3) + 2) >> 2;
            }
            case VERTICAL_LEFT -> {
                int k = x + (y >> 1);
                if ((y & 1) == 0) {
                    yield (t(k) + t(k + 1) + 1) >> 1;
                }
                yield (t(k) + 2 * t(k + 1) + t(k + 2) + 2) >> 2;
            }
            // HORIZONTAL_UP
            default -> {
                int z = x + 2 * y;
                int k = y + (x >> 1);
                // Positions with z > 5, e.g. x=2, y=3 gives z=8, have run past the left column and
                // repeat left[3].
                if (z > 5) {
                    yield left[3];
                }
                if (z == 5) {
                    yield (left[2] + 3 * left[3] + 2) >> 2;
                }
                if ((z & 1) == 0) {
                    yield (l(k) + l(k + 1) + 1) >> 1;
                }
                yield (l(k) + 2 * l(k + 1) + l(k + 2) + 2) >> 2;
            }
        };
    }

    private int dc() {
        int sumTop = top[0] + top[1] + top[2] + top[3];
        int sumLeft = left[0] + left[1] + left[2] + left[3];
        if (hasTop && hasLeft) {
            // With eight samples, +4 rounds and >>3 divides by 8; all neighbours 100 give
            // (800+4)>>3 = 100.
            return (sumTop + sumLeft + 4) >> 3;
        }
        if (hasLeft) {
            return (sumLeft + 2) >> 2;
        }
        if (hasTop) {
            return (sumTop + 2) >> 2;
        }
        return 128;
    }
}
