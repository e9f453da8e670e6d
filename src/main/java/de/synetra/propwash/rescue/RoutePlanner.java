package de.synetra.propwash.rescue;

import java.util.Arrays;

/**
 * Dependency-free 3D route search. A* owns its fixed-size scratch arrays
 * and a long-encoded binary heap, so searches run allocation-free.
 *
 * <p>The occupancy grid is <code>41 × 19 × 41</code> cells centred on
 * the start: ±20 horizontal, 12 blocks up and 6 blocks down. The scratch
 * arrays are allocated once per planner instance and reset with
 * {@link Arrays#fill} before every search.
 *
 * <p><b>Complexity contract.</b> A call expands at most
 * {@link #MAX_EXPANSIONS} nodes. Every expansion relaxes at most
 * {@link #DX 10} neighbours and every successful relaxation performs one
 * heap insert, so the heap holds at most <code>2500 * 10</code> entries
 * (plus slack). A search that never reaches the cap stops when the queue
 * is empty.
 *
 * <p><b>Frontier contract.</b> If the search ends before the goal
 * predicate is true, the planner falls back to the expanded cell with the
 * smallest goal estimate. Its route is used only when
 * <code>start - frontier >= minGain</code>; the caller owns that
 * threshold.
 *
 * <p>Costs are 1 for the six unit directions and
 * <code>sqrt(2)</code> for each of the four horizontal diagonals.
 * Diagonal moves require both axis-neighbour cells to be free, so no
 * route cuts a corner through a one-block wall. Cell occupancy and the
 * waypoint shortcuts are checked with the {@link WorldProbe} drone
 * envelope.</p>
 */
public final class RoutePlanner {

    public static final int RADIUS = 20;
    public static final int UP = 12;
    public static final int DOWN = 6;
    public static final int MAX_EXPANSIONS = 2500;
    public static final int MAX_WAYPOINTS = 32;
    public static final double CELL_LIFT = 0.3;
    /** Upper bound for the vertical inflation of the drone envelope. */
    public static final double MAX_VERTICAL_INFLATION = 0.25;

    private static final int SIZE_XZ = RADIUS * 2 + 1;
    private static final int SIZE_Y = UP + DOWN + 1;
    /**
     * 41 × 41 × 19 = 31939 cells; index() orders them x fastest, then z, then layer.
     */
    private static final int CELLS = SIZE_XZ * SIZE_XZ * SIZE_Y;
    private static final byte UNKNOWN = 0;
    private static final byte FREE = 1;
    private static final byte BLOCKED = 2;
    /**
     * The four direction arrays are indexed together: 0–3 axis moves, 4–7 horizontal diagonals,
     * 8–9 up and down.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1, 0, 0};
    private static final int[] DY = {0, 0, 0, 0, 0, 0, 0, 0, 1, -1};
    private static final double[] STEP_COST = {
        1, 1, 1, 1, Math.sqrt(2), Math.sqrt(2), Math.sqrt(2), Math.sqrt(2), 1, 1
    };
    /** How many trail nodes ahead a waypoint shortcut may reach. */
    private static final int SHORTCUT_LOOKAHEAD = 12;

    private final byte[] occupancy = new byte[CELLS];
    private final float[] cost = new float[CELLS];
    private final int[] parent = new int[CELLS];
    private final boolean[] closed = new boolean[CELLS];
    /** (float priority bits << 32) | node id. */
    private final long[] heap = new long[MAX_EXPANSIONS * DX.length + 2];
    /**
     * A parent chain visits each cell at most once, so CELLS entries always suffice.
     */
    private final int[] trail = new int[CELLS];
    private final double[] wx = new double[MAX_WAYPOINTS];
    private final double[] wy = new double[MAX_WAYPOINTS];
    private final double[] wz = new double[MAX_WAYPOINTS];

    private int heapSize;
    private int waypoints;
    private int expansions;
    private boolean complete;
    private RescueWorld world;
    private double halfWidth;
    private double height;
    private double inflateH;
    private double inflateV;
    private int ox;
    private int oy;
    private int oz;

    /**
     * Plans one bounded route for one drone.
     *
     * @param startX start X of the drone.
     * @param startBottom bottom Y of the drone.
     * @param startZ start Z of the drone.
     * @param goalLowBottom lowest bottom Y the route may use.
     * @param goalHighBottom highest bottom Y the route may use.
     * @param minGain required estimate reduction for a frontier result.
     * @param goal estimate plus completion predicate.
     */
    public boolean plan(RescueWorld world, double startX, double startBottom, double startZ,
                        double halfWidth, double height, double inflation,
                        double goalLowBottom, double goalHighBottom,
                        double minGain, Goal goal) {
        this.world = world;
        this.halfWidth = halfWidth;
        this.height = height;
        // Vertical inflation is half the horizontal one, capped.
        this.inflateH = Math.max(0.0, inflation);
        // Inflation 0.3 gives 0.15 vertically, 0.8 is capped at 0.25; negative inflation becomes
        // 0.
        this.inflateV = Math.min(MAX_VERTICAL_INFLATION, 0.5 * this.inflateH);
        int ox = WorldProbe.floor(startX);
        int oz = WorldProbe.floor(startZ);
        // Snaps the drone bottom to the nearest layer: 64.9 gives oy 65 and a start bottom of
        // 65.3, 64.7 gives 64.3.
        int oy = WorldProbe.floor(startBottom - CELL_LIFT + 0.5);
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;

        this.waypoints = 0;
        this.expansions = 0;
        this.complete = false;
        // Each search starts from a clean grid.
        Arrays.fill(this.occupancy, UNKNOWN);
        Arrays.fill(this.closed, false);
        Arrays.fill(this.cost, Float.POSITIVE_INFINITY);
        this.heapSize = 0;

        // Allowed layer range in grid indices, clamped to the grid.
        int lowBlock = Math.max(0, Math.min(SIZE_Y - 1,
            (int) Math.ceil(goalLowBottom - CELL_LIFT) - oy + DOWN));
        int highBlock = Math.max(0, Math.min(SIZE_Y - 1,
            WorldProbe.floor(goalHighBottom - CELL_LIFT) - oy + DOWN));
        // The start layer is pulled into the allowed band, so the start cell may sit above or
        // below the drone and is marked free without a probe.
        int startBlock = Math.max(lowBlock, Math.min(highBlock, DOWN));
        // An empty band, including one that became empty through clamping, yields no route.
        if (lowBlock > highBlock) return false;

        int startNode = index(RADIUS, RADIUS, startBlock);
        this.occupancy[startNode] = FREE;
        this.cost[startNode] = 0F;
        this.parent[startNode] = -1;
        double startScore = goal.estimate(cellX(startNode), cellBottom(startNode), cellZ(startNode));
        push(startScore, startNode);

        int closest = startNode;
        double bestScore = startScore;
        int result = -1;
        while (this.heapSize > 0 && this.expansions < MAX_EXPANSIONS) {
            int current = pop();
            // Stale duplicates from earlier, costlier pushes are skipped and do not count as
            // expansions.
            if (this.closed[current]) continue;
            this.closed[current] = true;
            this.expansions++;

            double currentX = cellX(current);
            double currentBottom = cellBottom(current);
            double currentZ = cellZ(current);
            // The start cell never counts as reached, so a found route always has at least one
            // move.
            if (current != startNode && goal.reached(world, currentX, currentBottom, currentZ)) {
                result = current;
                this.complete = true;
                break;
            }
            double currentScore = goal.estimate(currentX, currentBottom, currentZ);
            if (currentScore < bestScore) {
                bestScore = currentScore;
                closest = current;
            }

            int x = current % SIZE_XZ;
            int z = current / SIZE_XZ % SIZE_XZ;
            int y = current / (SIZE_XZ * SIZE_XZ);
            for (int i = 0; i < DX.length; i++) {
                int nx = x + DX[i];
                int nz = z + DZ[i];
                int ny = y + DY[i];
                if (nx < 0 || nz < 0 || nx >= SIZE_XZ || nz >= SIZE_XZ
                        || ny < lowBlock || ny > highBlock) continue;
                int next = index(nx, nz, ny);
                if (this.closed[next] || !this.free(next)) continue;
                // Vertical moves have DX and DZ zero and skip this corner test.
                if (DX[i] != 0 && DZ[i] != 0 &&
                        (!free(index(nx, z, y)) || !free(index(x, nz, y)))) continue;

                float nextCost = (float) (this.cost[current] + STEP_COST[i]);
                if (nextCost >= this.cost[next]) continue;
                this.cost[next] = nextCost;
                this.parent[next] = current;
                push(nextCost + goal.estimate(cellX(next), cellBottom(next), cellZ(next)), next);
            }
        }
        if (result < 0) {
            // With start estimate 30, best 24 and minGain 8, the gain of 6 is too small and no
            // route is returned.
            if (closest == startNode || startScore - bestScore < minGain) return false;
            result = closest;
        }
        buildRoute(startX, startBottom, startZ, startNode, result);
        return this.waypoints > 0;
    }

    public int size() { return this.waypoints; }
    public double x(int i) { return this.wx[i]; }
    /** Bottom Y of the waypoint cell. */
    public double bottom(int i) { return this.wy[i]; }
    public double z(int i) { return this.wz[i]; }
    public int expansions() { return this.expansions; }
    public boolean complete() { return this.complete; }

    private void buildRoute(double startX, double startBottom, double startZ, int start, int finish) {
        int count = 0;
        // Walks parents back to the start, whose parent is -1.
        for (int node = finish; node >= 0 && count < this.trail.length; node = this.parent[node]) {
            this.trail[count++] = node;
            if (node == start) break;
        }
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            int tmp = this.trail[i];
            this.trail[i] = this.trail[j];
            this.trail[j] = tmp;
        }

        // Shortcuts are tested from the drone's real position, not the start cell centre.
        double ax = startX;
        double ay = startBottom;
        double az = startZ;
        // Stops at MAX_WAYPOINTS, so a long route can end short of the last trail node.
        for (int anchor = 0; anchor < count - 1 && this.waypoints < MAX_WAYPOINTS;) {
            int searchLast = Math.min(count - 1, anchor + SHORTCUT_LOOKAHEAD);
            // Take the furthest node within reach that has a clear line
            // from the current anchor; otherwise fall back to the next node.
            int chosen = anchor + 1;
            // The adjacent node is taken without a sweep, so the route always advances.
            for (int i = searchLast; i > anchor + 1; i--) {
                if (this.clearLine(ax, ay, az, this.trail[i])) {
                    chosen = i;
                    break;
                }
            }
            int node = this.trail[chosen];
            ax = cellX(node);
            ay = cellBottom(node);
            az = cellZ(node);
            this.wx[this.waypoints] = ax;
            this.wy[this.waypoints] = ay;
            this.wz[this.waypoints] = az;
            this.waypoints++;
            anchor = chosen;
        }
    }

    private boolean clearLine(double ax, double ay, double az, int node) {
        double dx = cellX(node) - ax;
        double dy = cellBottom(node) - ay;
        double dz = cellZ(node) - az;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-6) return true;
        // Clear when the sweep reaches the full length d, within 1e-6.
        return WorldProbe.sweep(this.world, ax, ay, az, this.halfWidth, this.height,
            this.inflateH, this.inflateV, dx, dy, dz, d) >= d - 1e-6;
    }

    private boolean free(int cell) {
        byte status = this.occupancy[cell];
        if (status == UNKNOWN) {
            // Probed lazily, cached for the rest of the search.
            boolean blocked = WorldProbe.droneBlocked(this.world,
                cellX(cell), cellBottom(cell), cellZ(cell),
                this.halfWidth, this.height, this.inflateH, this.inflateV);
            status = blocked ? BLOCKED : FREE;
            this.occupancy[cell] = status;
        }
        return status == FREE;
    }

    /**
     * Cell centres sit half a block in: ox 100 with x index 20 gives 100.5.
     */
    private double cellX(int cell) { return this.ox + cell % SIZE_XZ - RADIUS + 0.5; }
    private double cellZ(int cell) { return this.oz + cell / SIZE_XZ % SIZE_XZ - RADIUS + 0.5; }
    /**
     * Layer DOWN maps to oy + CELL_LIFT.
     */
    private double cellBottom(int cell) { return this.oy + cell / (SIZE_XZ * SIZE_XZ) - DOWN + CELL_LIFT; }

    private static int index(int x, int z, int y) {
        return (y * SIZE_XZ + z) * SIZE_XZ + x;
    }

    private void push(double score, int node) {
        if (this.heapSize >= this.heap.length) return;
        // Non-negative IEEE float bits order like the floats themselves;
        // the node id rides in the low half.
        long entry = ((long) Float.floatToIntBits((float) Math.max(0F, score)) << 32)
            | (node & 0xFFFF_FFFFL);
        int i = this.heapSize++;
        this.heap[i] = entry;
        while (i > 0) {
            int p = (i - 1) >>> 1;
            // Unsigned comparison orders by score first, then by node id on ties.
            if (Long.compareUnsigned(this.heap[p], entry) <= 0) break;
            this.heap[i] = this.heap[p];
            i = p;
        }
        this.heap[i] = entry;
    }

    private int pop() {
        long top = this.heap[0];
        // Callers must only pop a non-empty heap.
        long entry = this.heap[--this.heapSize];
        int i = 0;
        int half = this.heapSize >>> 1;
        while (i < half) {
            int left = 2 * i + 1;
            int child = left;
            int right = left + 1;
            if (right < this.heapSize && Long.compareUnsigned(this.heap[right], this.heap[left]) < 0) {
                child = right;
            }
            if (Long.compareUnsigned(entry, this.heap[child]) <= 0) break;
            this.heap[i] = this.heap[child];
            i = child;
        }
        // When the last entry was popped there is nothing to reinsert.
        if (this.heapSize > 0) this.heap[i] = entry;
        return (int) top;
    }

    /** Search target: distance estimate plus completion test. */
    public interface Goal {
        double estimate(double x, double solidBottom, double z);
        boolean reached(RescueWorld world, double x, double solidBottom, double z);
    }
}
