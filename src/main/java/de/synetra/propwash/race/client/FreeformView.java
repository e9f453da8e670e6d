/*
 * Turns a `FreeformRegion` grid into flat float arrays for drawing: outline segments with 7 values
 * each and fill runs with 3 values each. It also derives column metrics around the target cell.
 * `of` walks the region's edges, merges unit edges into longer segments and scans each row for
 * runs. The constructor then walks out from the target cell to find the plate row, the floor row
 * and the clearance. Both arrays hold at least one stride, so `segmentCount` and `runCount` give
 * how many entries are in use.
 */
package de.synetra.propwash.race.client;

import de.synetra.propwash.race.FreeformRegion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 自由形式区域的渲染视图，几何一律落在方块格的网格线上。
 *
 * <p>{@link #segments()} 是描边（{@code a0,b0,a1,b1,insideA,insideB,leak}），
 * {@link #runs()} 是每行的填充区间（{@code a0,a1,b}）。
 */
public final class FreeformView {

    /** 描边段的 float 步长：{@code a0,b0,a1,b1,insideA,insideB,leak}。 */
    public static final int SEGMENT_FLOATS = 7;

    /** 填充行的 float 步长：{@code a0,a1,b}。 */
    public static final int RUN_FLOATS = 3;

    /**
     * The fields are fixed at construction, but the returned arrays are the same instances held
     * here, not copies.
     */
    private final FreeformRegion region;
    private final float[] segments;
    private final int segmentCount;
    private final float[] runs;
    private final int runCount;
    private final int leaks;
    private final int blocked;
    private final int plateB;
    private final int floorB;
    private final float clearance;

    private FreeformView(FreeformRegion region, float[] segments, int segmentCount, float[] runs,
            int runCount, int leaks, int blocked) {
        this.region = region;
        this.segments = segments;
        this.segmentCount = segmentCount;
        this.runs = runs;
        this.runCount = runCount;
        this.leaks = leaks;
        this.blocked = blocked;
        // 沿目标格所在列上下延伸，得到顶板和底板的层号。
        int ta = region.targetA(), tb = region.targetB();
        // Walks up the target's column while cells stay inside. For example, with the target at b
        // = 2 and rows 3 and 4 inside but not 5, `up` ends at 4 and `plateB` is 5, the first row
        // above the column.
        int up = tb;
        while (region.contains(ta, up + 1)) {
            up++;
        }
        plateB = up + 1;
        // `floorB` is the lowest inside row, not the row below it. With rows 1 to 4 inside,
        // `floorB` is 1 and `columnHeight` is 5 - 1 = 4.
        int down = tb;
        while (region.contains(ta, down - 1)) {
            down--;
        }
        floorB = down;
        // 间隙：目标格向左右、上下到区域边界的最短距离，再加半格。
        int back = 0, front = 0;
        while (region.contains(ta - back - 1, tb)) {
            back++;
        }
        while (region.contains(ta + front + 1, tb)) {
            front++;
        }
        int below = 0;
        while (region.contains(ta, tb - below - 1)) {
            below++;
        }
        int above = 0;
        while (region.contains(ta, tb + above + 1)) {
            above++;
        }
        // The smallest of the four counts plus half a cell. For example, back 2, front 1, below 0
        // and above 3 give 0.5.
        clearance = Math.min(Math.min(back, front), Math.min(below, above)) + 0.5F;
    }

    /** 判断区域外的某个相邻格是否漏气。 */
    @FunctionalInterface
    public interface Leak {

        /**
         * Called with the coordinates of the outside cell that borders a boundary edge.
         */
        boolean open(int a, int b);
    }

    /** 不判漏的视图。 */
    public static FreeformView of(FreeformRegion region) {
        // With no leaks and a blocked count of 0, `intact` is true.
        return of(region, (a, b) -> false, 0);
    }

    /**
     * 从区域构建视图。
     *
     * @param leak    区域外的相邻格是否漏气
     * @param blocked 阻挡数
     */
    public static FreeformView of(FreeformRegion region, Leak leak, int blocked) {
        // 描边：每条边界面一个单位段，同方向、同内侧、同漏气状态的相邻段拼成一条。
        List<Unit> units = new ArrayList<>();
        // A one-element array, because the lambda cannot assign to a local counter.
        int[] leaks = {0};
        region.edges((a0, b0, a1, b1, oa, ob) -> {
            // The inside side is stored as ±1 on the axis across the edge and 0 along it. It is +1
            // when the outside cell's coordinate is lower than the edge line.
            boolean horizontal = b0 == b1;
            int insideA = horizontal ? 0 : (oa < a0 ? 1 : -1);
            int insideB = horizontal ? (ob < b0 ? 1 : -1) : 0;
            // Counts every unit edge that leaks, before any merging, so `leaks` is a number of
            // faces, not of segments.
            boolean leaking = leak.open(oa, ob);
            if (leaking) {
                leaks[0]++;
            }
            // The fields are orientation (0 along a, 1 along b), the fixed coordinate of the
            // edge's line, the inside direction, and the start position along the line.
            units.add(new Unit(horizontal ? 0 : 1,
                    horizontal ? b0 : a0, insideA, insideB,
                    horizontal ? a0 : b0, leaking));
        });
        // The sort puts units with the same line, direction and leak state next to each other, in
        // increasing order of `from`, so the merge below only needs to look ahead.
        units.sort(Comparator
                .<Unit>comparingInt(Unit::orientation).thenComparingInt(Unit::line)
                .thenComparingInt(Unit::inA).thenComparingInt(Unit::inB)
                .thenComparing(Unit::leak).thenComparingInt(Unit::from));
        // At least one stride is allocated, so an empty region still gets a non-empty array.
        float[] segments = new float[Math.max(1, units.size()) * SEGMENT_FLOATS];
        int segmentCount = 0;
        for (int i = 0; i < units.size();) {
            Unit first = units.get(i);
            // Extends the segment while the next unit matches and starts exactly at `end`. Units
            // starting at 3, 4 and 5 become one segment from 3 to 6. A gap or any change in
            // direction, side or leak state starts a new segment.
            int end = first.from() + 1;
            int j = i + 1;
            while (j < units.size()) {
                Unit next = units.get(j);
                if (next.orientation() != first.orientation() || next.line() != first.line()
                        || next.inA() != first.inA() || next.inB() != first.inB()
                        || next.leak() != first.leak() || next.from() != end) {
                    break;
                }
                end++;
                j++;
            }
            int o = segmentCount * SEGMENT_FLOATS;
            boolean horizontal = first.orientation() == 0;
            // The `from`/`end` range becomes a or b depending on the orientation, while the line
            // coordinate fills the other axis.
            segments[o] = horizontal ? first.from() : first.line();
            segments[o + 1] = horizontal ? first.line() : first.from();
            segments[o + 2] = horizontal ? end : first.line();
            segments[o + 3] = horizontal ? first.line() : end;
            segments[o + 4] = first.inA();
            segments[o + 5] = first.inB();
            segments[o + 6] = first.leak() ? 1 : 0;
            segmentCount++;
            i = j;
        }
        // 填充：每行取区域内的连续区间。
        List<float[]> runList = new ArrayList<>();
        // Each run covers `[start, a)`, with the end excluded. The inner loop goes one column past
        // the last, so a run reaching the right edge closes at `width` as long as that column
        // reads as outside.
        for (int b = 0; b < region.height(); b++) {
            int start = -1;
            for (int a = 0; a <= region.width(); a++) {
                boolean inside = region.contains(a, b);
                if (inside && start < 0) {
                    start = a;
                } else if (!inside && start >= 0) {
                    runList.add(new float[] {start, a, b});
                    start = -1;
                }
            }
        }
        // Copies the runs into one array in row order, then by start column within each row.
        float[] runs = new float[Math.max(1, runList.size()) * RUN_FLOATS];
        for (int i = 0; i < runList.size(); i++) {
            System.arraycopy(runList.get(i), 0, runs, i * RUN_FLOATS, RUN_FLOATS);
        }
        return new FreeformView(region, segments, segmentCount, runs, runList.size(),
                leaks[0], blocked);
    }

    /** 一条单位边（拼段前）。 */
    private record Unit(int orientation, int line, int inA, int inB, int from, boolean leak) {
    }

    public FreeformRegion region() {
        return region;
    }

    public float[] segments() {
        return segments;
    }

    public int segmentCount() {
        return segmentCount;
    }

    public float[] runs() {
        return runs;
    }

    public int runCount() {
        return runCount;
    }

    /** 漏气的边界面数。 */
    public int leaks() {
        return leaks;
    }

    /** 构建时传入的阻挡数。 */
    public int blocked() {
        return blocked;
    }

    /**
     * Intact means no edge leaks and nothing blocked was passed in.
     */
    public boolean intact() {
        return leaks == 0 && blocked == 0;
    }

    public int plateB() {
        return plateB;
    }

    public int floorB() {
        return floorB;
    }

    public int columnHeight() {
        return plateB - floorB;
    }

    public float clearance() {
        return clearance;
    }
}
