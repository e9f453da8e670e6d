package de.synetra.propwash.relay.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.relay.RelayCandidates;
import de.synetra.propwash.relay.RelayLinks;
import de.synetra.propwash.relay.RelayPaths;
import de.synetra.propwash.relay.RelayRules;
import de.synetra.propwash.relay.RepeaterIndex;
import de.synetra.propwash.video.LinkBudget;
import de.synetra.propwash.video.link.ObstructionScan;
import de.synetra.propwash.video.link.ObstructionTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The time-sliced scanner for the video relay optimizer. Line of sight scans between the pilot, the
 * drone and nearby repeaters are spread over ticks under a cell budget and cached per repeater pair.
 * The solve then picks the best relayed path from the cached losses.
 */
public final class RelayVideo {

    /** Line of sight cells scanned per tick. */
    public static final int CELL_BUDGET_PER_TICK = 24000;

    // sentinel node keys for the pilot and the drone
    static final long PILOT = Long.MIN_VALUE;
    /**
     * Sentinel keys for the moving endpoints, so a pilot or drone edge is cached under a repeater
     * key plus this sentinel and survives movement.
     */
    static final long DRONE = PILOT + 1;

    /**
     * Pilot, drone and the chosen repeaters.
     */
    private static final int CAPACITY = 18;
    /**
     * Ages, counted from the start of a scan, after which a pilot edge or a repeater pair edge is
     * queued again.
     */
    private static final int PILOT_RESCAN_TICKS = 10;
    private static final int STATIC_RESCAN_TICKS = 100;
    /** Drop an edge unused for this many ticks. */
    private static final int FORGET_TICKS = 200;

    /** Squared pilot movement that makes a pilot edge rescan. */
    private static final double PILOT_MOVED_SQR = 0.25;

    private final RelayCandidates selector = new RelayCandidates();
    private final RelayPaths paths = new RelayPaths(CAPACITY);
    private final int[] chosen = new int[16];
    private final long[] nodeKey = new long[CAPACITY];
    // node coordinates, 0 pilot, 1 drone, 2+ the chosen repeaters.
    private final double[] nodeXyz = new double[3 * CAPACITY];
    // edges indexed by node pair (i * CAPACITY + j), pilot=0 and drone=1 are the fixed nodes.
    private final Edge[] nodeEdges = new Edge[CAPACITY * CAPACITY];
    /**
     * Persistent cache keyed by repeater keys; node indexes can change every tick, so nodeEdges is
     * only a per-tick view into it.
     */
    private final Map<Pair, Edge> edges = new HashMap<>();
    // scan queues by priority, the last one is not scanned
    private final List<List<Edge>> queues =
            List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    // results of the last relay graph solve
    private final double[] hopMargin = new double[5];
    private final double[] hopLoss = new double[5];
    private final double[] hopDistance = new double[5];
    /**
     * Sized for a path of at most four relays, which has five hops.
     */
    private final long[] pathKeys = new long[4];

    // (x, y, z) triples, recycled every scan
    private double[] found = new double[96];
    // the matching repeater keys, parallel to found
    private long[] foundKeys = new long[32];
    private int foundCount;

    // pilot + drone, + chosen relays
    private int nodeCount = 2;
    private int maxRelays;
    private int tick;

    // scanner stats
    private long scanNanos;
    private long scanNanosMax;
    private long scanNanosTotal;
    private long scanTicks;
    private int cellsLastTick;
    private int edgeCount;

    // solve results, relay counts
    private boolean solved;
    private double marginDb = Double.NEGATIVE_INFINITY;
    private int relays;

    public void clear() {
        edges.clear();
        Arrays.fill(nodeEdges, null);
        nodeCount = 2;
        foundCount = 0;
        solved = false;
        relays = 0;
        marginDb = Double.NEGATIVE_INFINITY;
        edgeCount = 0;
        cellsLastTick = 0;
    }

    /** Reset the scan timing stats. */
    public void resetStats() {
        scanNanos = 0L;
        scanNanosMax = 0L;
        scanNanosTotal = 0L;
        scanTicks = 0L;
    }

    /**
     * Collect the candidate repeaters and advance the edge scans in priority order within the cell
     * budget, once per client tick. The solve then reads the cached values.
     */
    public void tick(@Nullable Level level, Vec3 eye, Vec3 antenna, ObstructionTracer.World world, int relayLimit) {
        long start = System.nanoTime();
        tick++;
        maxRelays = RelayRules.clampRelays(relayLimit);
        RepeaterIndex index = RepeaterIndex.existing(level);
        if (index == null || index.size() == 0 || maxRelays == 0) {
            // Clears only when something is cached, so an idle tick does not refill the 324-slot
            // edge view.
            if (nodeCount > 2 || !edges.isEmpty()) {
                clear();
            }
            return;
        }
        collect(index, eye, antenna);
        cellsLastTick = schedule(world, CELL_BUDGET_PER_TICK);
        // Runs after schedule, which stamps every edge in use with the current tick, so those
        // edges are never dropped here.
        forget();
        long spent = System.nanoTime() - start;
        scanNanos = spent;
        scanNanosMax = Math.max(scanNanosMax, spent);
        scanNanosTotal += spent;
        scanTicks++;
    }

    /**
     * Optimize the relayed video path from the cached per-edge losses. Edges without a finished
     * scan are skipped.
     */
    public boolean solve(Vec3 eye, Vec3 antenna, VideoSystem system, double rangeBlocks, boolean obstruction) {
        // reset.
        solved = false;
        relays = 0;
        marginDb = Double.NEGATIVE_INFINITY;
        if (nodeCount <= 2 || Double.isInfinite(rangeBlocks)) {
            return false;
        }
        // Pilot and drone take the current positions, while repeater nodes and cached losses come
        // from the last tick's scans.
        setNode(0, PILOT, eye.x, eye.y, eye.z);
        setNode(1, DRONE, antenna.x, antenna.y, antenna.z);
        paths.reset(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            for (int j = i + 1; j < nodeCount; j++) {
                // the direct pilot to drone link is not part of the relay graph
                if (i == 0 && j == 1) {
                    continue;
                }
                Edge edge = nodeEdges[i * CAPACITY + j];
                // A running rescan keeps the previous loss, so it still counts; only
                // never-measured edges are skipped.
                if (edge == null || Double.isNaN(edge.lossDb)) {
                    continue;
                }
                // Without obstruction the loss is taken as zero, leaving distance and range alone
                // to set the margin.
                double margin = RelayLinks.videoHopMarginDb(distance(i, j), rangeBlocks, obstruction ? edge.lossDb : 0.0);
                if (!Double.isNaN(margin)) {
                    paths.hop(i, j, margin);
                }
            }
        }
        if (!paths.solve(maxRelays, RelayLinks.videoCombine(system))) {
            return false;
        }
        solved = true;
        relays = paths.relays();
        marginDb = paths.value();
        for (int h = 0; h < paths.hopCount(); h++) {
            int a = paths.node(h);
            int b = paths.node(h + 1);
            hopMargin[h] = paths.hopValue(h);
            // cached sight-line loss of the hop
            Edge edge = nodeEdges[Math.min(a, b) * CAPACITY + Math.max(a, b)];
            hopLoss[h] = edge == null ? Double.NaN : edge.lossDb;
            hopDistance[h] = distance(a, b);
        }
        for (int r = 0; r < relays; r++) {
            // Path node 0 is the pilot, so the relays sit at path nodes 1 through relays.
            pathKeys[r] = nodeKey[paths.node(r + 1)];
        }
        return true;
    }

    public boolean solved() {
        return solved;
    }

    public int relays() {
        return solved ? relays : 0;
    }

    /** Margin of the solved path, NEGATIVE_INFINITY when nothing was solved. */
    public double marginDb() {
        return marginDb;
    }

    public double quality(VideoSystem system) {
        return solved ? RelayLinks.videoQuality(system, marginDb) : 0.0;
    }

    /** Quality of hop {@code hop}; hop 0 starts at the pilot. */
    public double hopQuality(VideoSystem system, int hop) {
        return LinkBudget.quality(system, hopMargin[hop]);
    }

    /**
     * Margin of hop {@code hop} in dB.
     **/
    public double hopMarginDb(int hop) {
        return hopMargin[hop];
    }

    /**
     * Cached obstruction loss of hop {@code hop} in dB.
     **/
    public double hopLossDb(int hop) {
        return hopLoss[hop];
    }

    /**
     * Length of hop {@code hop} in blocks.
     */
    public double hopDistance(int hop) {
        return hopDistance[hop];
    }

    /**
     * Key of relay {@code relay} on the solved path. Only valid below {@link #relays()}.
     */
    public long relayPos(int relay) {
        return pathKeys[relay];
    }

    public int candidates() {
        return nodeCount - 2;
    }

    public int edgeCount() {
        return edgeCount;
    }

    public int cellsLastTick() {
        return cellsLastTick;
    }

    /** Wall clock spent scanning for the last tick. */
    public long scanNanos() {
        return scanNanos;
    }

    /**
     * Longest wall clock spent scanning in one tick since the last stats reset.
     */
    public long scanNanosMax() {
        return scanNanosMax;
    }

    public double scanNanosAverage() {
        return scanTicks == 0 ? 0.0 : (double) scanNanosTotal / scanTicks;
    }

    /** Every live edge has a finished scan. */
    public boolean settled() {
        for (int i = 0; i < nodeCount; i++) {
            for (int j = i + 1; j < nodeCount; j++) {
                Edge edge = nodeEdges[i * CAPACITY + j];
                if (edge != null && (Double.isNaN(edge.lossDb) || edge.running)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void collect(RepeaterIndex index, Vec3 eye, Vec3 antenna) {
        double half = RelayRules.span(maxRelays) * 0.5;
        double mx = (eye.x + antenna.x) * 0.5;
        double mz = (eye.z + antenna.z) * 0.5;
        foundCount = 0;
        index.collect(mx - half, mz - half, mx + half, mz + half, (pos, x, y, z) -> {
            // found and foundKeys double together, keeping three coordinates per key: 32 keys, 96
            // coordinates.
            if (foundCount == foundKeys.length) {
                foundKeys = Arrays.copyOf(foundKeys, 2 * foundKeys.length);
                found = Arrays.copyOf(found, 2 * found.length);
            }
            foundKeys[foundCount] = pos;
            found[3 * foundCount] = x;
            found[3 * foundCount + 1] = y;
            found[3 * foundCount + 2] = z;
            foundCount++;
        });
        int n = selector.select(eye.x, eye.y, eye.z, antenna.x, antenna.y, antenna.z,
                found, foundCount, maxRelays, 16, chosen);
        setNode(0, PILOT, eye.x, eye.y, eye.z);
        setNode(1, DRONE, antenna.x, antenna.y, antenna.z);
        for (int i = 0; i < n; i++) {
            int c = chosen[i];
            setNode(2 + i, foundKeys[c], found[3 * c], found[3 * c + 1], found[3 * c + 2]);
        }
        nodeCount = 2 + n;
    }

    /**
     * Refresh the pairwise edges of the current nodes and spend {@code budget} cells. Pairs are re-used.
     */
    private int schedule(ObstructionTracer.World world, int budget) {
        for (List<Edge> queue : queues) {
            queue.clear();
        }
        // Rebuilt every tick because a repeater can take a different node index; the edges map
        // keeps the scans.
        java.util.Arrays.fill(nodeEdges, null);
        int count = 0;
        for (int i = 0; i < nodeCount; i++) {
            for (int j = Math.max(i + 1, 2); j < nodeCount; j++) {
                // only pairs in reach get an edge
                if (!RelayRules.inReach(distance(i, j))) {
                    continue;
                }
                long a = nodeKey[i];
                long b = nodeKey[j];
                // Ordered by key so both directions of a pair share one cached edge whichever node
                // index each repeater has.
                Pair key = new Pair(Math.min(a, b), Math.max(a, b));
                Edge edge = edges.computeIfAbsent(key, k -> new Edge());
                edge.usedTick = tick;
                nodeEdges[i * CAPACITY + j] = edge;
                count++;
                // queued by the priority its first node gives it
                queues.get(priority(edge, i)).add(edge);
                // Endpoints are refreshed every tick, but advance reads them only when starting a
                // scan, so a running scan keeps its old endpoints.
                edge.from = i;
                edge.to = j;
            }
        }
        edgeCount = count;
        // spend the budget in priority order, the last queue waits
        int spent = 0;
        // With five queues, priorities 0 to 3 are scanned and priority 4 waits for a later tick.
        for (int p = 0; p < queues.size() - 1 && spent < budget; p++) {
            for (Edge edge : queues.get(p)) {
                if (spent >= budget) {
                    break;
                }
                spent += advance(edge, world, budget - spent);
            }
        }
        return spent;
    }

    /**
     * The first endpoint decides the priority of an edge, lower is scanned first and the last
     * priority is not scanned this tick.
     */
    private int priority(Edge edge, int i) {
        // Order: finish scans in flight, then measure new edges, then drone edges, then stale
        // pilot and repeater pair edges.
        if (edge.running) {
            return 0; // in flight
        }
        if (Double.isNaN(edge.lossDb)) {
            return 1; // never measured
        }
        int age = tick - edge.startedTick;
        // A measured drone edge always rates as due, since the drone moves; it is rescanned
        // whenever the budget reaches priority 2.
        if (i == 1) {
            return 2; // drone side
        }
        if (i == 0) {
            // pilot side, rescan once the pilot moved or the scan got old
            double dx = nodeXyz[0] - edge.sx;
            double dy = nodeXyz[1] - edge.sy;
            double dz = nodeXyz[2] - edge.sz;
            boolean moved = dx * dx + dy * dy + dz * dz > PILOT_MOVED_SQR;
            return !moved && age < PILOT_RESCAN_TICKS ? 4 : 3;
        }
        // repeater to repeater, rescanned once stale
        return age >= STATIC_RESCAN_TICKS ? 3 : 4;
    }

    /** Pump one edge, returns the cells spent of {@code budget}. */
    private int advance(Edge edge, ObstructionTracer.World world, int budget) {
        if (!edge.running) {
            int a = edge.from;
            int b = edge.to;
            // The start point is the from node, which is the pilot for pilot edges, so priority
            // can test pilot movement against it.
            edge.sx = nodeXyz[3 * a];
            edge.sy = nodeXyz[3 * a + 1];
            edge.sz = nodeXyz[3 * a + 2];
            edge.scan.start(edge.sx, edge.sy, edge.sz,
                    nodeXyz[3 * b], nodeXyz[3 * b + 1], nodeXyz[3 * b + 2]);
            edge.running = true;
            edge.startedTick = tick;
        }
        int before = edge.scan.roundCells();
        boolean done = edge.scan.advance(world, budget);
        // every advance costs at least one cell
        int spent = Math.max(1, edge.scan.roundCells() - before);
        if (done) {
            // The loss is replaced only when a scan finishes, so a rescan never exposes a partial
            // value.
            edge.lossDb = edge.scan.lossDb();
            edge.running = false;
        }
        return spent;
    }

    /**
     * Drop edges unused for more than {@link #FORGET_TICKS} ticks, so the map stays bounded by the
     * nearby candidates.
     */
    private void forget() {
        java.util.Iterator<Edge> it = edges.values().iterator();
        while (it.hasNext()) {
            // An edge is kept until more than 200 ticks pass since its last use; edges in use this
            // tick have age zero.
            if (tick - it.next().usedTick <= FORGET_TICKS) {
                continue;
            }
            it.remove();
        }
    }

    private void setNode(int node, long key, double x, double y, double z) {
        nodeKey[node] = key;
        nodeXyz[3 * node] = x;
        nodeXyz[3 * node + 1] = y;
        nodeXyz[3 * node + 2] = z;
    }

    private double distance(int a, int b) {
        return RelayCandidates.distance(nodeXyz[3 * a], nodeXyz[3 * a + 1], nodeXyz[3 * a + 2],
                nodeXyz[3 * b], nodeXyz[3 * b + 1], nodeXyz[3 * b + 2]);
    }

    /**
     * Unordered node pair, canonicalized by node key.
     **/
    private record Pair(long a, long b) {}

    /** Per-pair scan cache, kept across ticks until forgotten. */
    private static final class Edge {
        private final ObstructionScan scan = new ObstructionScan();
        // NaN only while the edge was never measured.
        private double lossDb = Double.NaN;
        private boolean running;
        private int startedTick = -1 << 30;
        private int usedTick;
        private int from;
        private int to;
        // start point of the last scan
        private double sx;
        private double sy;
        private double sz;
    }
}
