package de.synetra.propwash.bando.plan;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

/**
 * Building helpers over a plan: shapes, surfaces, and the whole-plan passes
 * (settle, anchor, solidify, clean up decor). Everything here writes to the plan.
 */
public final class Kit {

    /** The outer face materials of a building. */
    public static final Set<Mat> CLADDING = EnumSet.of(Mat.WALL, Mat.WALL_ALT, Mat.ROOF,
            Mat.ROOF_STEP, Mat.FLOOR, Mat.CATWALK, Mat.WINDOW, Mat.TRIM);

    /** Blocks that vines and ladders can hang off. */
    public static final Set<Mat> CLIMBABLE = EnumSet.of(Mat.COLUMN, Mat.WALL, Mat.WALL_ALT,
            Mat.TANK, Mat.STACK, Mat.FOUNDATION);

    /**
     * The six face neighbours. Settle floods through these from every cell except a roof step.
     */
    private static final int[][] NEIGHBORS = {
        { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
    };

    /** The six face neighbours plus the eight edge diagonals that step in y: a roof step reaches both. */
    private static final int[][] EDGES = {
        { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 },
        { 1, 1, 0 }, { -1, 1, 0 }, { 1, -1, 0 }, { -1, -1, 0 }, { 0, 1, 1 }, { 0, 1, -1 },
        { 0, -1, 1 }, { 0, -1, -1 }
    };

    private final BandoPlan plan;
    private final Random random;

    public Kit(BandoPlan plan, Random random) {
        this.plan = plan;
        this.random = random;
    }

    public BandoPlan plan() {
        return plan;
    }

    public Random random() {
        return random;
    }

    /** The plan's ground level. */
    public int g() {
        return plan.ground();
    }

    // --- chance and rolls ---

    public boolean chance(double probability) {
        return random.nextDouble() < probability;
    }

    /** Inclusive roll; a degenerate span returns {@code lo}. */
    public int range(int lo, int hi) {
        // Both ends are inclusive: range(3, 5) gives 3, 4 or 5. When hi is at or below lo, no
        // random number is drawn.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
    }

    /** An odd roll near [lo, hi]; an even roll moves up by one, or down when that would pass {@code hi}. */
    public int odd(int lo, int hi) {
        int v = range(lo, hi);
        // For range(2, 6), a roll of 6 becomes 5 because 7 would pass hi, and a roll of 2 becomes
        // 3. When lo equals hi and is even, the result lands one below lo.
        return (v & 1) == 0 ? v + 1 <= hi ? v + 1 : v - 1 : v;
    }

    // --- shapes ---

    /** An inclusive box; corners in any order. */
    public void box(int x0, int y0, int z0, int x1, int y1, int z1, Mat mat, int meta) {
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    plan.set(x, y, z, mat, meta);
                }
            }
        }
    }

    public void box(int x0, int y0, int z0, int x1, int y1, int z1, Mat mat) {
        box(x0, y0, z0, x1, y1, z1, mat, 0);
    }

    /** {@link #box} that only writes cells the plan still treats as free. */
    public void boxIfFree(int x0, int y0, int z0, int x1, int y1, int z1, Mat mat, int meta) {
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    plan.setIfFree(x, y, z, mat, meta);
                }
            }
        }
    }

    public void clear(int x0, int y0, int z0, int x1, int y1, int z1) {
        box(x0, y0, z0, x1, y1, z1, Mat.AIR, 0);
    }

    public void column(int x, int z, int y0, int y1, Mat mat) {
        box(x, y0, z, x, y1, z, mat, 0);
    }

    /** A span along x, written with meta 1. */
    public void beamX(int x0, int x1, int y, int z, Mat mat) {
        box(x0, y, z, x1, y, z, mat, 1);
    }

    public void beamZ(int x, int y, int z0, int z1, Mat mat) {
        box(x, y, z0, x, y, z1, mat, 2);
    }

    /** A straight run; diagonal steps get extra cells so the run stays connected. */
    public void line(int x0, int y0, int z0, int x1, int y1, int z1, Mat mat, int meta) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int dz = z1 - z0;
        // The run has as many steps as its longest axis delta. Equal endpoints give zero steps, so
        // only the start cell is written and no division by zero occurs.
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        int px = x0;
        int py = y0;
        int pz = z0;
        plan.set(x0, y0, z0, mat, meta);
        for (int i = 1; i <= steps; i++) {
            // Each axis advances by its share of the steps, rounded to the nearest cell. From
            // (0,0,0) to (4,2,0), step 1 lands on x=1 and y=round(0.5)=1.
            int x = x0 + Math.round((float) dx * i / steps);
            int y = y0 + Math.round((float) dy * i / steps);
            int z = z0 + Math.round((float) dz * i / steps);
            // A run that steps two axes at once must still read as connected blocks.
            if (x != px && (y != py || z != pz)) {
                // An x move combined with a y or z move first fills the cell at the new x but the
                // old y and z. From (0,0,0) to (1,1,0), this writes (1,0,0) before (1,1,0).
                plan.set(x, py, pz, mat, meta);
            }
            // A y and z move together also gets the cell at the old y but the new z, so the step
            // stays face-connected.
            if (z != pz && y != py) {
                plan.set(x, py, z, mat, meta);
            }
            plan.set(x, y, z, mat, meta);
            px = x;
            py = y;
            pz = z;
        }
    }

    // --- rounds ---

    /** A vertical drum of the given material; {@code hollow} keeps only the shell. */
    public void cylinder(double cx, double cz, double radius, int y0, int y1, Mat mat,
            boolean hollow) {
        int minX = (int) Math.floor(cx - radius);
        int maxX = (int) Math.ceil(cx + radius);
        int minZ = (int) Math.floor(cz - radius);
        int maxZ = (int) Math.ceil(cz + radius);
        double outer = radius * radius;
        double inner = (radius - 1.0) * (radius - 1.0);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                double d = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                // The 0.25 slack rounds the edge outward. For radius 3, outer is 9.25, so (3,0) at
                // d=9 is kept and (3,1) at d=10 is dropped.
                if (d > outer + 0.25) {
                    continue;
                }
                // The shell is the band between (r-1)^2+0.25 and r^2+0.25. For radius 3 that is d
                // above 4.25: (2,0) at d=4 is interior, and (2,2) at d=8 is shell.
                boolean shell = d > inner + 0.25;
                for (int y = y0; y <= y1; y++) {
                    // A hollow drum writes air over its interior, so anything already inside is
                    // cleared.
                    if (hollow && !shell) {
                        plan.set(x, y, z, Mat.AIR, 0);
                    } else {
                        plan.set(x, y, z, mat, 0);
                    }
                }
            }
        }
    }

    /** A filled horizontal disc. */
    public void disc(double cx, double cz, double radius, int y, Mat mat, int meta) {
        int minX = (int) Math.floor(cx - radius);
        int maxX = (int) Math.ceil(cx + radius);
        int minZ = (int) Math.floor(cz - radius);
        int maxZ = (int) Math.ceil(cz + radius);
        double outer = radius * radius + 0.25;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if ((x - cx) * (x - cx) + (z - cz) * (z - cz) <= outer) {
                    plan.set(x, y, z, mat, meta);
                }
            }
        }
    }

    /** A ring one cell wide, placed only on free cells. */
    public void ringFree(double cx, double cz, double radius, int y, Mat mat, int meta) {
        int minX = (int) Math.floor(cx - radius);
        int maxX = (int) Math.ceil(cx + radius);
        int minZ = (int) Math.floor(cz - radius);
        int maxZ = (int) Math.ceil(cz + radius);
        double outer = radius * radius + 0.25;
        double inner = (radius - 1.0) * (radius - 1.0) + 0.25;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                double d = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                // The band is the same as the cylinder's shell, one cell thick. For radius 3,
                // (3,0) qualifies and (2,0) does not.
                if (d <= outer && d > inner) {
                    plan.setIfFree(x, y, z, mat, meta);
                }
            }
        }
    }

    // --- under the deck ---

    /** Sets the fill material under every column of a rectangle. */
    public void underFill(int x0, int z0, int x1, int z1, Mat mat) {
        for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                plan.setFill(x, z, mat);
            }
        }
    }

    public void ladder(int x, int z, int y0, int y1, int facing) {
        for (int y = y0; y <= y1; y++) {
            // Only the low two bits are kept as the facing, so meta stays in 0..3. Cleanup later
            // steps against the block behind the ladder using this value.
            plan.set(x, y, z, Mat.LADDER, facing & 3);
        }
    }

    public void chain(int x, int z, int y0, int y1) {
        box(x, y0, z, x, y1, z, Mat.CHAIN, 0);
    }

    public void railX(int x0, int x1, int y, int z, double gaps) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            // The gaps value is the chance that a cell is left without a rail: 0 gives a full
            // rail, 1 gives none.
            if (!chance(gaps)) {
                plan.setIfFree(x, y, z, Mat.RAIL, 0);
            }
        }
    }

    public void railZ(int x, int y, int z0, int z1, double gaps) {
        for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
            if (!chance(gaps)) {
                plan.setIfFree(x, y, z, Mat.RAIL, 0);
            }
        }
    }

    // --- age ---

    /** Rot cells: each material in the box falls to air with the given chance. */
    public void decay(int x0, int y0, int z0, int x1, int y1, int z1, Set<Mat> which,
            double chance) {
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    // The parameter shadows the method name. Java keeps the two apart, so this
                    // call rolls the given probability.
                    if (which.contains(plan.mat(x, y, z)) && chance(chance)) {
                        plan.set(x, y, z, Mat.AIR);
                    }
                }
            }
        }
    }

    /** Knock {@code count} rectangular holes out of matching materials inside the box. */
    public void patches(int x0, int y0, int z0, int x1, int y1, int z1, Set<Mat> which,
            int count, int minSize, int maxSize) {
        int sx = Math.abs(x1 - x0) + 1;
        int sy = Math.abs(y1 - y0) + 1;
        int sz = Math.abs(z1 - z0) + 1;
        for (int i = 0; i < count; i++) {
            // w sizes the hole along x and z, and h sizes it along y.
            int w = range(minSize, maxSize);
            int h = range(minSize, maxSize);
            int bx = Math.min(x0, x1) + (sx > w ? random.nextInt(sx - w + 1) : 0);
            int by = Math.min(y0, y1) + (sy > h ? random.nextInt(sy - h + 1) : 0);
            int bz = Math.min(z0, z1)
                    + (sz > (sy == 1 ? h : w) ? random.nextInt(sz - (sy == 1 ? h : w) + 1) : 0);
            // A box one cell thick on an axis keeps the hole one cell thick there.
            int ex = sx == 1 ? bx : bx + w - 1;
            int ey = sy == 1 ? by : by + h - 1;
            // In a one-cell-high box the hole lies flat, so h spans z instead of y. In a box one
            // cell deep in z the hole stays w by h in x and y.
            int ez = sz == 1 ? bz : (sy == 1 ? bz + h - 1 : bz + w - 1);
            for (int y = by; y <= ey; y++) {
                for (int z = bz; z <= ez; z++) {
                    for (int x = bx; x <= ex; x++) {
                        if (which.contains(plan.mat(x, y, z))) {
                            plan.set(x, y, z, Mat.AIR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops {@code count} cells of the given material at random spots in the
     * rectangle, each on the first surface below {@code y} that bears it.
     */
    public void scatter(int x0, int z0, int x1, int z1, int y, int count, Mat mat) {
        // count is a number of attempts. Spots without a bearing surface or with an occupied cell
        // above get nothing.
        for (int i = 0; i < count; i++) {
            int x = range(Math.min(x0, x1), Math.max(x0, x1));
            int z = range(Math.min(z0, z1), Math.max(z0, z1));
            int top = surface(x, y, z);
            if (top >= 0 && bears(x, top, z)) {
                // The cell goes one above the found surface. That surface is either a holding cell
                // or open ground at or below ground level.
                plan.setIfFree(x, top + 1, z, mat, 0);
            }
        }
    }

    /**
     * Walk down from {@code fromY} and return the first holds-up cell or empty
     * cell at or below ground level, or -1.
     */
    public int surface(int x, int fromY, int z) {
        // The walk starts at or below the plan's top, so a start above the plan behaves like a
        // start at its top row.
        for (int y = Math.min(fromY, plan.sizeY() - 1); y >= 0; y--) {
            Mat mat = plan.mat(x, y, z);
            if (mat.holdsUp()) {
                return y;
            }
            // An empty cell counts as a surface only at or below ground level. Above ground the
            // walk keeps going down.
            if (y <= g() && mat == Mat.EMPTY) {
                return y; // open ground
            }
        }
        return -1;
    }

    /**
     * Hang vines from open cells next to a {@link #CLIMBABLE} block, each of
     * random length up to {@code maxLength}, growing downward while the wall lasts.
     */
    public void vines(int x0, int y0, int z0, int x1, int y1, int z1, double chance,
            int maxLength) {
        BandoPlan p = plan;
        // Rows run top-down, so a vine grown from above fills the cells below it first. Those
        // cells are then no longer air or empty and start no vine of their own.
        for (int y = Math.max(y0, y1); y >= Math.min(y0, y1); y--) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    Mat here = p.mat(x, y, z);
                    if (here != Mat.AIR && here != Mat.EMPTY) {
                        continue;
                    }
                    for (int facing = 0; facing < 4; facing++) {
                        if (!CLIMBABLE.contains(
                                p.mat(x + Meta.dx(facing), y, z + Meta.dz(facing)))) {
                            continue;
                        }
                        if (chance(chance)) {
                            int length = range(1, maxLength);
                            for (int k = 0; k < length; k++) {
                                int vy = y - k;
                                Mat at = p.mat(x, vy, z);
                                // Growth stops at ground level, at a cell that is neither open nor
                                // vine, or where the wall beside the vine ends.
                                if (vy <= g() || (at != Mat.AIR && at != Mat.EMPTY
                                        && at != Mat.VINE)
                                        || !CLIMBABLE.contains(p.mat(x + Meta.dx(facing), vy,
                                        z + Meta.dz(facing)))) {
                                    break;
                                }
                                // A corner cell may already hang off another wall.
                                int faces = at == Mat.VINE ? p.meta(x, vy, z) : 0;
                                p.set(x, vy, z, Mat.VINE, faces | Meta.face(facing));
                            }
                            // Each start cell hangs at most one vine, from the first climbable
                            // side whose roll succeeds.
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Green up the top faces of the listed surfaces inside the box. */
    public void moss(int x0, int y0, int z0, int x1, int y1, int z1, Set<Mat> on,
            double chance) {
        BandoPlan p = plan;
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    Mat above = p.mat(x, y + 1, z);
                    // Moss needs a carrying block listed in on, with an open cell above that lies
                    // inside the plan.
                    if (on.contains(p.mat(x, y, z)) && p.mat(x, y, z).carries()
                            && (above == Mat.AIR || above == Mat.EMPTY)
                            && p.inside(x, y + 1, z)
                            && chance(chance)) {
                        p.set(x, y + 1, z, Mat.MOSS);
                    }
                }
            }
        }
    }

    /** Foliage clumps over the listed flat-topped surfaces inside the box. */
    public void foliage(int x0, int y0, int z0, int x1, int y1, int z1, Set<Mat> on,
            double chance, int radius) {
        BandoPlan p = plan;
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    if (!on.contains(p.mat(x, y, z)) || !p.mat(x, y, z).flatTop()
                            || !chance(chance)) {
                        continue;
                    }
                    // r=0 places a single cell on top. A larger r adds a second layer, giving a
                    // low dome.
                    int r = range(0, radius);
                    for (int dy = 1; dy <= 1 + (r > 0 ? 1 : 0); dy++) {
                        for (int dx = -r; dx <= r; dx++) {
                            for (int dz = -r; dz <= r; dz++) {
                                Mat below = p.mat(x + dx, y + dy - 1, z + dz);
                                // The first layer may rest on any flat-topped block, not only
                                // those in on. The second layer rests only on foliage.
                                boolean rests = dy == 1
                                        ? below.flatTop()
                                        : below == Mat.FOLIAGE;
                                if (!rests
                                        || dx * dx + dz * dz + (dy - 1) * (dy - 1)
                                        > r * r + 1) {
                                    continue;
                                }
                                p.setIfFree(x + dx, y + dy, z + dz, Mat.FOLIAGE, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    // --- furnishing ---

    /**
     * Place a chest if the spot allows it: the cell below must bear it, the cell
     * itself must be air, empty or moss, and neither the cell above nor the cell
     * in front may block flight. Returns whether it was placed.
     */
    public boolean chest(int x, int y, int z, int facing) {
        BandoPlan p = plan;
        p.mat(x, y - 1, z);

        boolean supported = bears(x, y - 1, z);
        Mat here = p.mat(x, y, z);
        Mat above = p.mat(x, y + 1, z);
        Mat front = p.mat(x + Meta.dx(facing), y, z + Meta.dz(facing));

        if (!supported || (here != Mat.AIR && here != Mat.EMPTY && here != Mat.MOSS)
                || above.blocksFlight() || front.blocksFlight()) {
            return false;
        }
        p.placeChest(x, y, z, facing);
        return true;
    }

    // --- whole-plan passes ---

    /**
     * Drop every holds-up cell that the ground or another held cell does not
     * carry, found with a flood fill from the grounded cells. Roof steps also
     * reach their diagonal neighbours. Columns that lost structure may get a
     * piece of rubble on their new top surface.
     *
     * @param groundHolds whether cells at or just above ground level count as grounded
     */
    public void settle(boolean groundHolds) {
        // The flood fill starts from a plan whose decor already matches its blocks.
        cleanDecor();

        BandoPlan p = plan;
        int sx = p.sizeX();
        int sy = p.sizeY();
        int sz = p.sizeZ();
        // The array holds one flag per cell, indexed with x fastest, then z, then y. In a 10x8x6
        // plan (sx, sy, sz), cell (2,3,4) sits at (3*6+4)*10+2=222.
        boolean[] grounded = new boolean[sx * sy * sz];
        ArrayDeque<int[]> queue = new ArrayDeque<>();

        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                for (int y = 0; y < sy; y++) {
                    Mat mat = p.mat(x, y, z);
                    if (!mat.holdsUp()) {
                        continue;
                    }
                    // A cell is a seed when it lies at or below ground and ground holds, when it
                    // sits on the bottom row over filled ground, or when it is the first cell
                    // above ground over an empty ground cell.
                    boolean seed = (groundHolds && y <= p.ground())
                            || (y == 0 && p.fill(x, z) != Mat.EMPTY)
                            || (groundHolds && y == p.ground() + 1
                            && p.mat(x, y - 1, z) == Mat.EMPTY);
                    if (seed) {
                        grounded[(y * sz + z) * sx + x] = true;
                        queue.add(new int[] { x, y, z });
                    }
                }
            }
        }

        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            Mat from = p.mat(c[0], c[1], c[2]);

            // Roof steps also reach the edge diagonals; attached pieces never carry
            // structure; a diagonal link only carries roof or roof steps.
            boolean step = from == Mat.ROOF_STEP;
            boolean attached = from.kind() == Mat.Kind.ATTACHED;
            for (int[] d : step ? EDGES : NEIGHBORS) {
                int x = c[0] + d[0];
                int y = c[1] + d[1];
                int z = c[2] + d[2];
                if (!p.inside(x, y, z)) {
                    continue;
                }

                // Each cell is flagged once, before it is queued, so no cell enters the queue
                // twice and the fill ends.
                int i = (y * sz + z) * sx + x;
                Mat mat = p.mat(x, y, z);
                if (grounded[i] || !mat.holdsUp()) {
                    continue;
                }
                if (attached && mat.kind() == Mat.Kind.STRUCTURE) {
                    continue;
                }
                // A link that changes y together with x or z only comes from a roof step. It
                // reaches only roof or roof steps.
                if (d[1] != 0 && (d[0] != 0 || d[2] != 0)
                        && mat != Mat.ROOF_STEP && mat != Mat.ROOF) {
                    continue;
                }
                grounded[i] = true;
                queue.add(new int[] { x, y, z });
            }
        }

        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int fallen = 0;

                for (int y = sy - 1; y >= 0; y--) {
                    Mat mat = p.mat(x, y, z);
                    if (!mat.holdsUp() || grounded[(y * sz + z) * sx + x]) {
                        continue;
                    }

                    // Every holding cell the fill did not reach becomes air. Only structure counts
                    // towards the rubble.
                    p.set(x, y, z, Mat.AIR);
                    if (mat.kind() == Mat.Kind.STRUCTURE) {
                        fallen++;
                    }
                }

                // Half the columns that lost structure get rubble. With more than two cells lost,
                // 40% of that rubble is the higher debris.
                if (fallen > 0 && chance(0.5)) {
                    int top = surface(x, sy - 1, z);
                    // A surface on the top row leaves no room for rubble above it.
                    if (top < 0 || top >= sy - 1) {
                        continue;
                    }
                    // Without ground support, open ground does not bear rubble, and only a
                    // carrying block does.
                    if (!(groundHolds ? bears(x, top, z) : p.mat(x, top, z).carries())) {
                        continue;
                    }
                    Mat spill = fallen > 2 && chance(0.4) ? Mat.DEBRIS : Mat.DEBRIS_LOW;
                    p.setIfFree(x, top + 1, z, spill, 0);
                }
            }
        }

        // Dropped blocks can leave vines, moss and ladders without support, so decor is checked
        // again.
        cleanDecor();
    }

    /**
     * For every column without fill, find the lowest holds-up cell (other than
     * yard) up to one above ground level; if it is structure standing at or below
     * ground, or over empty or yard ground, set the fill under it: columns and
     * rails keep their own material, everything else gets foundation.
     */
    public void anchor() {
        BandoPlan p = plan;
        int ground = g();

        for (int z = 0; z < p.sizeZ(); z++) {
            for (int x = 0; x < p.sizeX(); x++) {
                // Columns that already have fill keep it.
                if (p.fill(x, z) != Mat.EMPTY) {
                    continue;
                }

                // The scan runs upward to one above ground and stops at the first holding cell
                // other than yard. Only that cell can anchor the column.
                for (int y = 0; y <= ground + 1 && y < p.sizeY(); y++) {
                    Mat mat = p.mat(x, y, z);
                    if (!mat.holdsUp() || mat == Mat.YARD) {
                        continue;
                    }

                    // This is the cell at ground level. A cell one above ground is anchored only
                    // when this cell is empty or yard.
                    Mat under = p.mat(x, ground, z);
                    if (mat.kind() == Mat.Kind.STRUCTURE && (y <= ground
                            || under == Mat.EMPTY || under == Mat.YARD)) {
                        p.setFill(x, z, mat == Mat.COLUMN || mat == Mat.RAIL
                                ? mat : Mat.FOUNDATION);
                    }
                    // Non-structure cells end the scan too, so nothing above them is anchored.
                    break;
                }
            }
        }
    }

    /**
     * Mark slabs as double where they are covered: a catwalk when structure is
     * below it, any other slab when something holding up, or decor other than
     * vines, sits on top of it.
     */
    public void solidify() {
        BandoPlan p = plan;

        for (int y = 0; y < p.sizeY(); y++) {
            for (int z = 0; z < p.sizeZ(); z++) {
                for (int x = 0; x < p.sizeX(); x++) {
                    Mat mat = p.mat(x, y, z);
                    if (!mat.slab()) {
                        continue;
                    }

                    Mat above = p.mat(x, y + 1, z);
                    Mat below = p.mat(x, y - 1, z);
                    // A catwalk is judged by what is under it, and every other slab by what sits
                    // on it.
                    boolean solid = mat == Mat.CATWALK
                            ? below.kind() == Mat.Kind.STRUCTURE
                            : above.holdsUp() || (above.kind() == Mat.Kind.DECOR
                            && above != Mat.VINE);
                    if (solid) {
                        // 0x20 flags the slab as double.
                        p.set(x, y, z, mat, p.meta(x, y, z) | 0x20);
                    }
                }
            }
        }
    }

    /**
     * Leave no decor hanging: vines drop the faces whose climbable block is gone
     * and vanish without any, moss goes where the cell below no longer bears it,
     * and ladders go without a climbable block behind them.
     */
    public void cleanDecor() {
        BandoPlan p = plan;

        // The scan runs top-down over the whole plan, so each cell is judged against the blocks as
        // they stand after the pass.
        for (int y = p.sizeY() - 1; y >= 0; y--) {
            for (int z = 0; z < p.sizeZ(); z++) {
                for (int x = 0; x < p.sizeX(); x++) {
                    Mat mat = p.mat(x, y, z);

                    if (mat == Mat.VINE) {
                        int faces = p.meta(x, y, z);
                        int kept = 0;
                        for (int facing = 0; facing < 4; facing++) {
                            // Only faces whose neighbour is still climbable are kept. A vine with
                            // none left becomes air.
                            if ((faces & Meta.face(facing)) != 0 && CLIMBABLE.contains(
                                    p.mat(x + Meta.dx(facing), y, z + Meta.dz(facing)))) {
                                kept |= Meta.face(facing);
                            }
                        }
                        if (kept == 0) {
                            p.set(x, y, z, Mat.AIR);
                        } else {
                            p.set(x, y, z, Mat.VINE, kept);
                        }
                    } else if (mat == Mat.MOSS) {
                        // Moss follows the same rule as bears, so it stays on open ground at or
                        // below ground level.
                        if (!bears(x, y - 1, z)) {
                            p.set(x, y, z, Mat.AIR);
                        }
                    } else if (mat == Mat.LADDER) {
                        // The supporting block sits opposite the ladder's facing.
                        int facing = p.meta(x, y, z);
                        if (!CLIMBABLE.contains(p.mat(x - Meta.dx(facing), y,
                                z - Meta.dz(facing)))) {
                            p.set(x, y, z, Mat.AIR);
                        }
                    }
                }
            }
        }
    }

    /**
     * True where the cell carries, or is empty at or below ground level.
     */
    public boolean bears(int x, int y, int z) {
        Mat mat = plan.mat(x, y, z);
        // Empty cells bear only at or below ground level. Above it they are open air.
        return mat.carries() || (mat == Mat.EMPTY && y <= g());
    }
}
