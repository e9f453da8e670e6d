package de.synetra.propwash.drone.client;

import java.util.Arrays;

/**
 * Keeps the FPV eye out of block geometry while keeping it in sight of an
 * anchor point.
 *
 * The near-plane pyramid of the view is tested against axis-aligned boxes with
 * separating axes; {@link #clearNear} gives the largest near distance at a
 * position that keeps every box out of it. {@link #resolve} keeps the
 * requested eye when that works and otherwise searches nearby candidate
 * positions, ordered by distance to the request.
 */
public final class EyeClearance {

    public static final double VANILLA_NEAR = 0.05;
    public static final double MIN_NEAR = 0.01;
    /**
     * Every box grows by this much on each side, both for the frustum tests and for candidate
     * placement.
     */
    public static final double MARGIN = 0.002;
    /**
     * No candidate coordinate farther than this from the requested eye on any axis is ever
     * offered.
     */
    public static final double MAX_SHIFT = 0.6;

    /* Nearest candidate values kept on each of the three world axes. */
    static final int VALUES_PER_AXIS = 8;
    /* Positions sampled on the line from the requested eye to the anchor. */
    static final int PULL_STEPS = 8;
    /**
     * Pushes candidate faces slightly further out, so the clearance computed there comes out
     * strictly above the floor despite rounding.
     */
    private static final double STEP_OUT = 1e-6;
    /**
     * Eight values per axis give 8^3 = 512 grid points plus 8 pull points, so 520 candidates.
     * Every index must fit under LOW_BIT_MASK (at most 1023). VALUES_PER_AXIS of 11 would give
     * 1331 + 8 and corrupt the order entries.
     */
    private static final int MAX_CANDIDATES = VALUES_PER_AXIS * VALUES_PER_AXIS * VALUES_PER_AXIS + PULL_STEPS;
    /* Low bits of an order entry that hold the candidate index. */
    private static final int LOW_BIT_MASK = 0x3FF;
    /* Three world axes, the view axis, four side planes and eighteen edge crosses. */
    static final int MAX_AXES = 26;

    /**
     * Unit normals, three doubles each. low and high hold the unit-depth pyramid's range on each
     * axis relative to its apex, so low <= 0 <= high.
     */
    private final double[] axes = new double[MAX_AXES * 3];
    private final double[] low = new double[MAX_AXES];
    private final double[] high = new double[MAX_AXES];
    private int axisCount;

    private double[] boxes = new double[6 * 32];
    private int boxCount;

    private final double[] corners = new double[12];
    private final double[] edges = new double[18];

    /* Per axis: the eye coordinate plus room for up to 512 box bounds. */
    private final double[][] values = new double[3][1 + 8 * 64];
    private final int[] valueCount = new int[3];
    /**
     * These scratch arrays are reused by every call, so one instance serves one resolve at a time.
     */
    private final double[] candidates = new double[3 * MAX_CANDIDATES];
    /**
     * Each entry packs a squared distance and a candidate index, so sorting the longs puts the
     * nearest candidates first.
     */
    private final long[] order = new long[MAX_CANDIDATES];

    private double x;
    private double y;
    private double z;
    private double near = VANILLA_NEAR;
    private boolean moved;
    private boolean shortened;

    /* Builds the separating axes of the pyramid spanned by the eye and the four
     * frustum corner directions at unit distance, and the range each axis
     * covers over those corners. */
    public void view(double eyeX, double eyeY, double eyeZ,
            double up, double above, double upZ,
            double left, double leftY, double leftZ,
            double tanHalfWidth, double tanHalfHeight) {
        // The first three arguments are used as a direction, not a position. Each corner is that
        // vector plus the side offsets, and addAxis measures from the origin, so the apex is the
        // eye and the cap lies at unit depth.
        double[] corners = this.corners;
        for (int corner = 0; corner < 4; corner++) {
            // Corners run (+,+), (-,+), (-,-), (+,-) in sideways and vertical sign. Each corner
            // therefore shares a rectangle edge with the next, which the side-plane crosses depend
            // on.
            double sideways = (corner == 0 || corner == 3) ? 1.0 : -1.0;
            double vertical = corner < 2 ? 1.0 : -1.0;
            corners[3 * corner] = eyeX + sideways * tanHalfWidth * left + vertical * tanHalfHeight * up;
            corners[3 * corner + 1] = eyeY + sideways * tanHalfWidth * leftY + vertical * tanHalfHeight * above;
            corners[3 * corner + 2] = eyeZ + sideways * tanHalfWidth * leftZ + vertical * tanHalfHeight * upZ;
        }

        axisCount = 0;
        // World axes must come first, because reach and gatherCandidates read low/high at indices
        // 0, 1 and 2 as the X, Y and Z ranges.
        addAxis(1.0, 0.0, 0.0, corners);
        addAxis(0.0, 1.0, 0.0, corners);
        addAxis(0.0, 0.0, 1.0, corners);
        addAxis(eyeX, eyeY, eyeZ, corners);

        // The cross of adjacent corner directions is the normal of a side plane through the apex.
        for (int corner = 0; corner < 4; corner++) {
            int next = (corner + 1) % 4;
            addCross(corners[3 * corner], corners[3 * corner + 1], corners[3 * corner + 2],
                    corners[3 * next], corners[3 * next + 1], corners[3 * next + 2], corners);
        }

        /* Crosses of the world axes with the camera basis and the corner
         * directions cover the edge-edge axes between boxes and the pyramid. */
        double[] edges = this.edges;
        edges[0] = left;
        edges[1] = leftY;
        edges[2] = leftZ;
        edges[3] = up;
        edges[4] = above;
        edges[5] = upZ;
        System.arraycopy(corners, 0, edges, 6, 12);
        // Three world axes times six edge directions give 18 crosses. With the 8 axes before them,
        // that fills MAX_AXES exactly. Parallel pairs give zero vectors, which addAxis drops.
        for (int world = 0; world < 3; world++) {
            double worldX = world == 0 ? 1 : 0;
            double worldY = world == 1 ? 1 : 0;
            double worldZ = world == 2 ? 1 : 0;
            for (int sideEdge = 0; sideEdge < 6; sideEdge++) {
                addCross(worldX, worldY, worldZ, edges[3 * sideEdge], edges[3 * sideEdge + 1], edges[3 * sideEdge + 2], corners);
            }
        }
    }

    private void addCross(double ax, double ay, double az, double bx, double by, double bz, double[] corners) {
        addAxis(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx, corners);
    }

    private void addAxis(double x, double y, double z, double[] corners) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // Near-zero crosses carry no direction. The cap keeps writes inside the fixed arrays.
        if (length < 1e-9 || axisCount == MAX_AXES) {
            return;
        }
        x /= length;
        y /= length;
        z /= length;
        // Starting at 0 includes the apex at the origin. At near distance d the pyramid then
        // covers eye projection + [d*low, d*high].
        double min = 0.0;
        double max = 0.0;
        for (int corner = 0; corner < 4; corner++) {
            double projection = corners[3 * corner] * x + corners[3 * corner + 1] * y + corners[3 * corner + 2] * z;
            min = Math.min(min, projection);
            max = Math.max(max, projection);
        }
        int index = axisCount++;
        axes[3 * index] = x;
        axes[3 * index + 1] = y;
        axes[3 * index + 2] = z;
        low[index] = min;
        high[index] = max;
    }

    public void clearBoxes() {
        boxCount = 0;
    }

    /** Adds one axis-aligned occluder; boxes without volume are ignored. */
    public void addBox(double x0, double y0, double z0, double x1, double y1, double z1) {
        // The negated comparisons also reject NaN bounds.
        if (!(x1 > x0) || !(y1 > y0) || !(z1 > z0)) {
            return;
        }
        if (6 * (boxCount + 1) > boxes.length) {
            boxes = java.util.Arrays.copyOf(boxes, boxes.length * 2);
        }
        int box = 6 * boxCount++;
        boxes[box] = x0;
        boxes[box + 1] = y0;
        boxes[box + 2] = z0;
        boxes[box + 3] = x1;
        boxes[box + 4] = y1;
        boxes[box + 5] = z1;
    }

    /**
     * Largest near-plane distance that keeps every supplied occluder outside the
     * frustum. The result is conservative and has no empirical lower floor;
     * exact contact gives {@code 0}.
     */
    public double clearNear(double x, double y, double z) {
        double result = Double.POSITIVE_INFINITY;
        // With no boxes the result stays positive infinity. The loop stops at 0 because the
        // minimum cannot fall further.
        for (int box = 0; box < boxCount && result > 0.0; box++) {
            result = Math.min(result, clearNear(x, y, z, box));
        }
        return result;
    }

    private double clearNear(double eyeX, double eyeY, double eyeZ, int index) {
        int box = 6 * index;
        double centerX = 0.5 * (boxes[box] + boxes[box + 3]);
        double centerY = 0.5 * (boxes[box + 1] + boxes[box + 4]);
        double centerZ = 0.5 * (boxes[box + 2] + boxes[box + 5]);
        double extentX = 0.5 * (boxes[box + 3] - boxes[box]) + MARGIN;
        double extentY = 0.5 * (boxes[box + 4] - boxes[box + 1]) + MARGIN;
        double extentZ = 0.5 * (boxes[box + 5] - boxes[box + 2]) + MARGIN;

        double result = 0.0;
        for (int axis = 0; axis < axisCount; axis++) {
            double nx = axes[3 * axis];
            double ny = axes[3 * axis + 1];
            double nz = axes[3 * axis + 2];
            double center = centerX * nx + centerY * ny + centerZ * nz;
            double extent = extentX * Math.abs(nx) + extentY * Math.abs(ny) + extentZ * Math.abs(nz);
            double projection = eyeX * nx + eyeY * ny + eyeZ * nz;
            double stepOut;
            if (projection <= center - extent) {
                // Below the box, the pyramid at depth d reaches projection + d*high, so it stays
                // clear while d < gap / high; a gap of 0.1 with high 0.5 gives 0.2. A pyramid with
                // high <= 0 never reaches the box, so any depth is clear.
                stepOut = high[axis] > 0.0 ? (center - extent - projection) / high[axis] : Double.POSITIVE_INFINITY;
            } else if (projection >= center + extent) {
                stepOut = low[axis] < 0.0 ? (projection - center - extent) / -low[axis] : Double.POSITIVE_INFINITY;
            } else {
                // The eye lies inside this slab, so this axis separates at no depth.
                stepOut = 0.0;
            }
            // The box's clearance is the largest depth any single axis separates. A missing
            // separating axis can only make it smaller, never larger.
            if (stepOut > result) {
                result = stepOut;
                if (result == Double.POSITIVE_INFINITY) {
                    break;
                }
            }
        }
        return result;
    }

    public boolean inside(double x, double y, double z) {
        // Zero means the eye touches or lies in an inflated box on every tested axis.
        return clearNear(x, y, z) <= 0.0;
    }

    /**
     * Whether the segment from the first point to the second passes through a
     * collected box, using slab tests on the world axes.
     */
    public boolean sightBlocked(double eyeX, double eyeY, double eyeZ, double victimX, double victimY, double victimZ) {
        double dx = victimX - eyeX;
        double dy = victimY - eyeY;
        double dz = victimZ - eyeZ;
        for (int index = 0; index < boxCount; index++) {
            int box = 6 * index;
            if (eyeX >= boxes[box] && eyeX <= boxes[box + 3]
                    && eyeY >= boxes[box + 1] && eyeY <= boxes[box + 4]
                    && eyeZ >= boxes[box + 2] && eyeZ <= boxes[box + 5]) {
                /* A box containing the start point is skipped; the caller's
                 * frustum clearance already accounts for it. */
                continue;
            }
            double entry = 0.0;
            double exit = 1.0;
            boolean possible = true;
            for (int axis = 0; axis < 3 && possible; axis++) {
                double eye = axis == 0 ? eyeX : axis == 1 ? eyeY : eyeZ;
                double delta = axis == 0 ? dx : axis == 1 ? dy : dz;
                double min = boxes[box + axis];
                double max = boxes[box + 3 + axis];
                // A segment parallel to the slab only hits when strictly inside it, so running
                // along a face does not block.
                if (Math.abs(delta) < 1e-12) {
                    possible = eye > min && eye < max;
                    continue;
                }
                double first = (min - eye) / delta;
                double second = (max - eye) / delta;
                entry = Math.max(entry, Math.min(first, second));
                exit = Math.min(exit, Math.max(first, second));
                // The comparison is strict: a segment that merely touches an edge or corner is not
                // blocked.
                possible = entry < exit;
            }
            if (possible) {
                return true;
            }
        }
        return false;
    }

    /* Solids are collected once the view is known. The callback receives a
     * padded, world-space axis-aligned query box. */
    @FunctionalInterface
    public interface Solids {

        void collect(double x0, double y0, double z0, double x1, double y1, double z1, EyeClearance clearance);
    }

    /**
     * Places the eye near the requested position so that the frustum is clear
     * of boxes down to the near plane and the eye stays in sight of the anchor.
     * {@code preferred} is the desired near plane and {@code floor} the least
     * acceptable one; the result is read from {@link #near()} and the position
     * getters. Candidate coordinates stay within {@link #MAX_SHIFT} of the
     * request on each axis.
     *
     * @return whether the eye was moved or its near plane shortened.
     */
    public boolean resolve(
            double requestedX, double requestedY, double requestedZ,
            double projectileX, double projectileY, double projectileZ,
            double preferred, double floor, Solids solids) {
        // Negative inputs become 0 and floor never exceeds preferred. floor == preferred therefore
        // forbids shortening.
        preferred = Math.max(preferred, 0.0);
        floor = Math.min(Math.max(floor, 0.0), preferred);

        // This is the near pyramid's half-width on the widest world axis. A spread of 1.2 at
        // preferred 0.05 gives 0.06 + 0.002 + 0.000001.
        double extent = reach(preferred);
        double lowX = Math.min(requestedX - extent, projectileX - MARGIN);
        double lowY = Math.min(requestedY - extent, projectileY - MARGIN);
        double lowZ = Math.min(requestedZ - extent, projectileZ - MARGIN);
        double highX = Math.max(requestedX + extent, projectileX + MARGIN);
        double highY = Math.max(requestedY + extent, projectileY + MARGIN);
        double highZ = Math.max(requestedZ + extent, projectileZ + MARGIN);

        // The first query covers just the requested frustum and the anchor. Because it spans both
        // points, it also holds the segment that sightBlocked tests.
        clearBoxes();
        solids.collect(lowX, lowY, lowZ, highX, highY, highZ, this);

        /* The requested eye is kept when the anchor is free, the eye has
         * enough clearance and the anchor can see it. */
        double contact = clearNear(projectileX, projectileY, projectileZ);
        // contact > 0 means the anchor lies outside every inflated box.
        if (contact > 0.0 && keepEye(requestedX, requestedY, requestedZ,
                projectileX, projectileY, projectileZ, preferred, floor)) {
            return shortened;
        }

        // Candidates move up to MAX_SHIFT per axis and their pyramid reaches extent beyond that.
        // The second query is widened by both and replaces the first query's boxes.
        double candidateReach = MAX_SHIFT + extent;
        lowX = Math.min(requestedX, projectileX) - candidateReach;
        lowY = Math.min(requestedY, projectileY) - candidateReach;
        lowZ = Math.min(requestedZ, projectileZ) - candidateReach;
        highX = Math.max(requestedX, projectileX) + candidateReach;
        highY = Math.max(requestedY, projectileY) + candidateReach;
        highZ = Math.max(requestedZ, projectileZ) + candidateReach;
        clearBoxes();
        solids.collect(lowX, lowY, lowZ, highX, highY, highZ, this);

        double sightX = projectileX;
        double sightY = projectileY;
        double sightZ = projectileZ;
        if (!(contact > 0.0)) {
            /* The anchor itself is blocked; look from the nearest free point instead. */
            int projectileCandidates = gatherCandidates(projectileX, projectileY, projectileZ,
                    projectileX, projectileY, projectileZ, 0.0);
            for (int ranked = 0; ranked < projectileCandidates; ranked++) {
                int candidate = (int) (order[ranked] & LOW_BIT_MASK);
                if (clearNear(candidates[3 * candidate], candidates[3 * candidate + 1],
                        candidates[3 * candidate + 2]) > 0.0) {
                    sightX = candidates[3 * candidate];
                    sightY = candidates[3 * candidate + 1];
                    sightZ = candidates[3 * candidate + 2];
                    break;
                }
            }
            if (keepEye(requestedX, requestedY, requestedZ,
                    sightX, sightY, sightZ, preferred, floor)) {
                return shortened;
            }
        }

        int count = gatherCandidates(requestedX, requestedY, requestedZ,
                sightX, sightY, sightZ, floor);
        for (int ranked = 0; ranked < count; ranked++) {
            int candidate = (int) (order[ranked] & LOW_BIT_MASK);
            double cameraX = candidates[3 * candidate];
            double cameraY = candidates[3 * candidate + 1];
            double cameraZ = candidates[3 * candidate + 2];
            double clearance = clearNear(cameraX, cameraY, cameraZ);
            // The negated tests also reject a NaN clearance. Positive clearance is required even
            // when floor is 0.
            if (!(clearance >= floor) || !(clearance > 0.0)
                    || sightBlocked(sightX, sightY, sightZ, cameraX, cameraY, cameraZ)) {
                continue;
            }
            accept(cameraX, cameraY, cameraZ, Math.min(clearance, preferred), true, clearance < preferred);
            return true;
        }

        // When no candidate passes, the eye falls back to the sight point. Its near plane is held
        // at least at floor even if that point has less room.
        double pull = clearNear(sightX, sightY, sightZ);
        accept(sightX, sightY, sightZ,
                Math.max(floor, Math.min(pull, preferred)), true, true);
        return true;
    }

    private boolean keepEye(double eyeX, double eyeY, double eyeZ,
            double sightX, double sightY, double sightZ,
            double preferred, double floor) {
        double near = clearNear(eyeX, eyeY, eyeZ);
        if (near <= 0.0 || near < floor || sightBlocked(sightX, sightY, sightZ, eyeX, eyeY, eyeZ)) {
            return false;
        }
        // The eye is kept unmoved; it counts as shortened only when its clearance is below
        // preferred.
        accept(eyeX, eyeY, eyeZ, Math.min(near, preferred), false, near < preferred);
        return true;
    }

    private double reach(double near) {
        double result = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            result = Math.max(result, Math.max(-low[axis], high[axis]));
        }
        return near * result + MARGIN + STEP_OUT;
    }

    private int gatherCandidates(double requestedX, double requestedY, double requestedZ,
            double projectileX, double projectileY, double projectileZ, double floor) {
        double[] requested = {requestedX, requestedY, requestedZ};
        for (int axis = 0; axis < 3; axis++) {
            double[] raw = values[axis];
            int found = 0;
            raw[found++] = requested[axis];
            for (int box = 0; box < boxCount; box++) {
                // These are eye positions just past each face, such that the pyramid at depth
                // floor still clears it. Below the min face the pyramid reaches floor*high upward;
                // above the max face it reaches floor*(-low) downward.
                double min = boxes[6 * box + axis] - MARGIN - floor * high[axis] - STEP_OUT;
                double max = boxes[6 * box + 3 + axis] + MARGIN - floor * low[axis] + STEP_OUT;
                found = offer(raw, found, requested[axis], min);
                found = offer(raw, found, requested[axis], max);
            }
            // Only the nearest eight are kept. The requested coordinate has distance 0 and the
            // insertion sort is stable, so it stays first and the unmoved position is always a
            // candidate.
            valueCount[axis] = Math.min(found, VALUES_PER_AXIS);
            sortByDistance(raw, found, requested[axis]);
        }

        int count = 0;
        for (int xx = 0; xx < valueCount[0]; xx++) {
            for (int yy = 0; yy < valueCount[1]; yy++) {
                for (int zz = 0; zz < valueCount[2]; zz++) {
                    count = add(count, values[0][xx], values[1][yy], values[2][zz], requestedX, requestedY, requestedZ);
                }
            }
        }
        // These are evenly spaced points toward the sight point, and the last one is the sight
        // point itself.
        for (int step = 1; step <= PULL_STEPS; step++) {
            double progress = step / (double) PULL_STEPS;
            count = add(count,
                    requestedX + progress * (projectileX - requestedX),
                    requestedY + progress * (projectileY - requestedY),
                    requestedZ + progress * (projectileZ - requestedZ),
                    requestedX, requestedY, requestedZ);
        }
        java.util.Arrays.sort(order, 0, count);
        return count;
    }

    private int offer(double[] raw, int count, double requested, double value) {
        // The 513 slots hold the eye plus both bounds of up to 256 boxes; later values are
        // dropped.
        if (Math.abs(value - requested) > MAX_SHIFT || count == raw.length) {
            return count;
        }
        for (int existing = 0; existing < count; existing++) {
            if (Math.abs(raw[existing] - value) < 1e-9) {
                return count;
            }
        }
        raw[count] = value;
        return count + 1;
    }

    private static void sortByDistance(double[] raw, int count, double requested) {
        for (int index = 1; index < count; index++) {
            double value = raw[index];
            double distance = Math.abs(value - requested);
            int insert = index - 1;
            while (insert >= 0 && Math.abs(raw[insert] - requested) > distance) {
                raw[insert + 1] = raw[insert];
                insert--;
            }
            raw[insert + 1] = value;
        }
    }

    private int add(int count, double x, double y, double z, double requestedX, double requestedY, double requestedZ) {
        if (count >= MAX_CANDIDATES) {
            return count;
        }
        candidates[3 * count] = x;
        candidates[3 * count + 1] = y;
        candidates[3 * count + 2] = z;
        double dx = x - requestedX;
        double dy = y - requestedY;
        double dz = z - requestedZ;
        /* Squared distance is non-negative, so raw IEEE-754 bits are monotone.
         * Store the candidate in the bounded low bits of the same primitive. */
        double distance = dx * dx + dy * dy + dz * dz;
        // Masking drops the lowest 10 mantissa bits, so nearly equal distances tie and the index
        // breaks the tie.
        order[count] = (Double.doubleToLongBits(distance) & ~(long) LOW_BIT_MASK) | count;
        return count + 1;
    }

    private void accept(double x, double y, double z, double near, boolean moved, boolean shortened) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.near = near;
        this.moved = moved;
        this.shortened = shortened;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double near() {
        return near;
    }

    public boolean moved() {
        return moved;
    }

    public boolean shortened() {
        return shortened;
    }
}
