package de.synetra.propwash.race;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * A freeform gate's opening: a binary mask on an axis-aligned plane plus the seed it grew from.
 *
 * <p>Mask bit {@code (a, b)} is cell {@code (b * width + a)} within the {@code width x height} grid, with
 * {@code a} running along {@link #aAxis} and {@code b} along {@link #bAxis}.
 */
public final class FreeformRegion {

    /**
     * These values also index AXES, so they must stay 0, 1 and 2.
     */
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;

    /** The largest region a mask can describe, in cells, on a side. */
    public static final int MAX_DIMENSION = 128;

    /** The packed size of a full {@link #MAX_DIMENSION} square mask. */
    public static final int MAX_BYTES = 128 * 128 / 8;

    /**
     * Version tag of the encoded form; decode rejects any other prefix.
     */
    private static final String PREFIX = "f1";

    /** Axis letters used by the serialised form and {@link #toString()}. */
    private static final char[] AXES = {'x', 'y', 'z'};

    private final int axis;
    private final int width;
    private final int height;
    private final int seedA;
    private final int seedB;
    /**
     * Never mutated after construction. of() stores a clone and packed() hands out a copy, which
     * keeps the cached hash and cell count valid.
     */
    private final byte[] bits;
    /** Number of open cells, cached at construction. */
    private final int cells;
    /** Cached hash code. */
    private final int hash;
    /** The aim cell, cached at construction; see {@link #findTarget()}. */
    private final int targetA;

    private final int targetB;

    private FreeformRegion(int axis, int width, int height, int seedA, int seedB, byte[] bits) {
        this.axis = axis;
        this.width = width;
        this.height = height;
        this.seedA = seedA;
        this.seedB = seedB;
        this.bits = bits;
        int count = 0;
        for (byte cell : bits) {
            // Mask with 0xFF so a negative byte counts its 8 bits, not 32 sign-extended ones.
            count += Integer.bitCount(cell & 0xFF);
        }
        this.cells = count;
        int h = axis;
        h = h * 31 + width;
        h = h * 31 + height;
        h = h * 31 + seedA;
        h = h * 31 + seedB;
        this.hash = h * 31 + Arrays.hashCode(bits);
        // An empty mask would make findTarget divide by zero cells. The seed is used instead, and
        // of() rejects such regions anyway.
        int[] target = count == 0 ? new int[] {seedA, seedB} : findTarget();
        this.targetA = target[0];
        this.targetB = target[1];
    }

    /**
     * Build a region from raw parts, or {@code null} when they do not describe one.
     *
     * <p>Everything is validated, including that the region has at least one open cell and that the seed
     * is one of them.
     */
    public static @Nullable FreeformRegion of(int axis, int width, int height, int seedA, int seedB, byte[] bits) {
        if (axis < 0 || axis > AXIS_Z) {
            return null;
        }
        if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
            return null;
        }
        // Round up to whole bytes: a 3x3 mask has 9 cells, so 2 bytes with 7 spare bits.
        int packedLength = (width * height + 7) / 8;
        if (bits == null || bits.length != packedLength) {
            return null;
        }
        // The tail of the last byte is not a cell; clear it so equal regions compare and hash equal.
        byte[] copy = bits.clone();
        // Cells fill each byte from the low bit, so keep the low bits. With 7 spare, 0xFF >>> 7 =
        // 0x01 keeps only cell 8.
        int spare = packedLength * 8 - width * height;
        if (spare > 0) {
            copy[packedLength - 1] &= (byte) (0xFF >>> spare);
        }
        FreeformRegion region = new FreeformRegion(axis, width, height, seedA, seedB, copy);
        // contains() also bounds-checks the seed, so an out-of-grid seed is rejected here.
        if (region.cells == 0 || !region.contains(seedA, seedB)) {
            return null;
        }
        return region;
    }

    /** Build from a loose per-cell mask, packing it densely. */
    public static @Nullable FreeformRegion of(int axis, int width, int height, int seedA, int seedB, boolean[] cells) {
        if (cells == null || width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
            return null;
        }
        // Dimensions are capped at 128, so width * height is at most 16384 and cannot overflow.
        if (cells.length != width * height) {
            return null;
        }
        byte[] bits = new byte[(width * height + 7) / 8];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i]) {
                // Cell i goes to bit (i & 7) of byte (i >> 3): cell 10 is bit 2 of byte 1.
                bits[i >> 3] |= (byte) (1 << (i & 7));
            }
        }
        return of(axis, width, height, seedA, seedB, bits);
    }

    /** A one cell region. */
    public static FreeformRegion single(int axis) {
        // Bypasses of(): a 1x1 mask with its seed at (0, 0) and that bit set is always valid. An
        // out-of-range axis is clamped, not rejected.
        return new FreeformRegion(Math.clamp(axis, AXIS_X, AXIS_Z), 1, 1, 0, 0, new byte[] {1});
    }

    /** The world axis along which {@code a} runs, for a region lying on the given axis. */
    public static int aAxis(int basis) {
        // Z and Y planes run a along X; an X plane runs a along Z.
        return basis == 2 || basis == 1 ? AXIS_X : AXIS_Z;
    }

    /** The world axis along which {@code b} runs, for a region lying on the given axis. */
    public static int bAxis(int basis) {
        // A horizontal (Y) plane runs b along Z; the vertical planes run b along Y.
        return basis == 1 ? AXIS_Z : AXIS_Y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int seedA() {
        return seedA;
    }

    public int seedB() {
        return seedB;
    }

    /** The open area in cells. */
    public int cells() {
        return cells;
    }

    /** Whether this region lies in a horizontal plane. */
    public boolean horizontal() {
        return axis == AXIS_Y;
    }

    /** Which of the three planes, one of {@link #AXIS_X}, {@link #AXIS_Y}, {@link #AXIS_Z}. */
    public int axis() {
        return axis;
    }

    /** True when {@code (a, b)} is an open cell. */
    public boolean contains(int a, int b) {
        if (a < 0 || b < 0 || a >= width || b >= height) {
            return false;
        }
        // Row-major: a 4-wide grid puts (1, 2) at cell 9.
        int cell = b * width + a;
        return (bits[cell >> 3] & (1 << (cell & 7))) != 0;
    }

    /**
     * The mask itself, as a defensive copy.
     */
    public byte[] packed() {
        return bits.clone();
    }

    /** Half the bounding-box diagonal. */
    public double halfDiagonal() {
        // A 3x4 region gives sqrt(9 + 16) / 2 = 2.5.
        return Math.sqrt((double) width * width + (double) height * height) * 0.5;
    }

    /** The aim cell's {@code A} coordinate. */
    public int targetA() {
        return targetA;
    }

    public int targetB() {
        return targetB;
    }

    /**
     * The aim cell: the open cell farthest (in 4-neighbour steps) from the region's border, with ties
     * broken by the smallest squared distance to the region's centroid.
     */
    private int[] findTarget() {
        int w = width;
        int h = height;
        int[] distance = new int[w * h];
        // MAX_VALUE marks closed cells and cells not yet reached. Every open cell is reached,
        // because each finite component has a border cell.
        Arrays.fill(distance, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Border cells (open cells with a closed or missing 4-neighbour) start at distance 1.
        for (int b = 0; b < h; b++) {
            for (int a = 0; a < w; a++) {
                // Cells on the grid's edge count as border, since out-of-bounds neighbours read as
                // closed.
                if (contains(a, b)
                        && (!contains(a - 1, b) || !contains(a + 1, b) || !contains(a, b - 1) || !contains(a, b + 1))) {
                    distance[b * w + a] = 1;
                    queue.add(b * w + a);
                }
            }
        }
        // Breadth-first with unit steps, so a cell's first assigned distance is its smallest.
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            int a = cell % w;
            int b = cell / w;
            int next = distance[cell] + 1;
            int[][] steps = {{a - 1, b}, {a + 1, b}, {a, b - 1}, {a, b + 1}};
            for (int[] step : steps) {
                if (contains(step[0], step[1])) {
                    int neighbour = step[1] * w + step[0];
                    if (distance[neighbour] > next) {
                        distance[neighbour] = next;
                        queue.add(neighbour);
                    }
                }
            }
        }
        double sumA = 0.0;
        double sumB = 0.0;
        for (int b = 0; b < h; b++) {
            for (int a = 0; a < w; a++) {
                if (contains(a, b)) {
                    sumA += a + 0.5;
                    sumB += b + 0.5;
                }
            }
        }
        // cells is positive here; the constructor only calls this for non-empty masks.
        double centroidA = sumA / cells;
        double centroidB = sumB / cells;
        int bestA = seedA;
        int bestB = seedB;
        int bestDistance = -1;
        double bestCentroid = Double.MAX_VALUE;
        for (int b = 0; b < h; b++) {
            for (int a = 0; a < w; a++) {
                if (!contains(a, b)) {
                    continue;
                }
                int d = distance[b * w + a];
                double da = a + 0.5 - centroidA;
                double db = b + 0.5 - centroidB;
                double c = da * da + db * db;
                // The 1e-09 slack stops rounding noise from breaking ties. On an exact tie, the
                // first cell in row-major order wins.
                if (d > bestDistance || d == bestDistance && c < bestCentroid - 1e-09) {
                    bestDistance = d;
                    bestCentroid = c;
                    bestA = a;
                    bestB = b;
                }
            }
        }
        return new int[] {bestA, bestB};
    }

    /** Iterate edges as {@code {a0, b0, a1, b1, outsideA, outsideB}} cell coordinates. */
    @FunctionalInterface
    public interface EdgeSink {
        void accept(int a0, int b0, int a1, int b1, int outA, int outB);
    }

    /**
     * Report every border edge between an open cell and a closed (or out of bounds) one.
     *
     * @param sink receives each edge with the closed cell on its outside
     */
    public void edges(EdgeSink sink) {
        int w = width;
        int h = height;
        // Horizontal edges: boundary between row b-1 and row b.
        for (int b = 0; b <= h; b++) {
            for (int a = 0; a < w; a++) {
                boolean below = contains(a, b - 1);
                boolean above = contains(a, b);
                // The outside cell is the closed one and may lie outside the grid, such as row h
                // or row -1.
                if (below && !above) {
                    sink.accept(a, b, a + 1, b, a, b);
                } else if (above && !below) {
                    sink.accept(a, b, a + 1, b, a, b - 1);
                }
            }
        }
        // Vertical edges
        for (int a = 0; a <= w; a++) {
            for (int b = 0; b < h; b++) {
                boolean left = contains(a - 1, b);
                boolean right = contains(a, b);
                if (left && !right) {
                    sink.accept(a, b, a, b + 1, a, b);
                } else if (right && !left) {
                    sink.accept(a, b, a, b + 1, a - 1, b);
                }
            }
        }
    }

    /** The number of border edges. */
    public int edgeCount() {
        // A one-slot array, because the lambda can only capture an effectively final variable.
        int[] count = {0};
        edges((a0, b0, a1, b1, oa, ob) -> count[0]++);
        return count[0];
    }

    /**
     * Serialised form.
     *
     * <pre>f1:X:WxH:A,B:BASE64</pre>
     *
     * <p>The mask is row major and Base64 encoded without padding.
     */
    public String encode() {
        // A 2x2 fully open Y-plane region seeded at (0, 0) has mask byte 0x0F and encodes as
        // "f1:y:2x2:0,0:Dw".
        return PREFIX + ':' + AXES[axis] + ':' + width + 'x' + height + ':' + seedA + ',' + seedB + ':'
                + Base64.getEncoder().withoutPadding().encodeToString(bits);
    }

    /** Parse the {@link #encode()} form, or {@code null} when it is not one this build can read. */
    public static @Nullable FreeformRegion decode(@Nullable String wire) {
        // Overlong input is rejected before any splitting or decoding work.
        if (wire == null || wire.isEmpty() || wire.length() > 4160) {
            return null;
        }
        // A limit of -1 keeps trailing empty fields. "…:" then yields an empty mask, which of()
        // rejects on length.
        String[] parts = wire.split(":", -1);
        if (parts.length != 5 || !PREFIX.equals(parts[0]) || parts[1].length() != 1) {
            return null;
        }
        int axis =
                switch (parts[1].toLowerCase(Locale.ROOT).charAt(0)) {
                    case 'x' -> AXIS_X;
                    case 'y' -> AXIS_Y;
                    case 'z' -> AXIS_Z;
                    default -> -1;
                };
        String[] size = parts[2].split("x", -1);
        String[] seed = parts[3].split(",", -1);
        if (axis < 0 || size.length != 2 || seed.length != 2) {
            return null;
        }
        try {
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            int seedA = Integer.parseInt(seed[0]);
            int seedB = Integer.parseInt(seed[1]);
            byte[] bits = Base64.getDecoder().decode(parts[4]);
            return of(axis, width, height, seedA, seedB, bits);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FreeformRegion other)) {
            return false;
        }
        // The cached hash is compared first as a cheap early reject before comparing the arrays.
        return hash == other.hash
                && axis == other.axis
                && width == other.width
                && height == other.height
                && seedA == other.seedA
                && seedB == other.seedB
                && Arrays.equals(bits, other.bits);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "FreeformRegion[" + AXES[axis] + ' ' + width + 'x' + height + ", cells=" + cells + ']';
    }
}
