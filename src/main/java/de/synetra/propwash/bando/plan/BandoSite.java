package de.synetra.propwash.bando.plan;

import java.util.Arrays;
import java.util.Optional;

/**
 * Where a plan sits in the world: finds a placement for a plan near a centre
 * column, depending on the terrain its family needs (land, wetland or shore).
 */
public final class BandoSite {

    /** Water depth at a coastal centre from which a platform is built instead of a pier. */
    public static final int PLATFORM_DEPTH = 8;

    public static final float PLATFORM_CHANCE = 0.3F;

    /** Minimum water depth under the far end of a pier. */
    public static final int PIER_DEPTH = 3;

    /** Maximum water depth under a pier end or a platform. */
    public static final int MAX_WATER_DEPTH = 40;

    /** How far a pier may be shifted along its axis to find a shoreline. */
    public static final int PIER_SHIFT = 16;

    /** Extra rows above ground a shore plan starts clearing from. */
    public static final int SHORE_BANK = 2;

    /** Margin around the site that {@link Sampler#keepAway} is asked about. */
    public static final int KEEP_AWAY = 12;

    /** Sampling step along the perimeter and the footprint. */
    public static final int LATTICE = 4;

    /** Samples per axis when reading the footprint's heights. */
    public static final int LEVEL_GRID = 5;

    /** The percentile of the footprint heights the site is set at. */
    public static final int LEVEL_PERCENT = 40;

    /** Chunk width in blocks. */
    public static final int CHUNK = 16;

    public static final int MAX_REACH = 128;

    /** How far inside the edges the fit grid is read. */
    private static final int INSET = 2;

    /** Reads the terrain around a candidate site. */
    public interface Sampler {
        /** Topmost surface height of a column, water included. */
        int surface(int worldX, int worldZ);

        /** Height of the solid floor of a column. */
        int floor(int worldX, int worldZ);

        /** Whether the biome at a point suits the plan. */
        boolean biome(int worldX, int worldY, int worldZ);

        /** Whether something at this point keeps a site away. */
        default boolean keepAway(int worldX, int y, int worldZ) {
            // Samplers that do not override this never reject a site for what lies near it.
            return false;
        }
    }

    private BandoSite() {
    }

    /** The variant to build on a coast whose water is {@code centerDepth} deep at the centre. */
    public static BandoVariant coastVariant(int centerDepth) {
        // A depth of exactly 8 already gives a platform; 7 gives a pier.
        return centerDepth >= PLATFORM_DEPTH ? BandoVariant.PLATFORM : BandoVariant.PIER;
    }

    /**
     * The bottom of the build box in the plan's frame: the whole plan for a
     * shore plan, otherwise one above the ground row.
     */
    public static int boxBottom(BandoPlan plan) {
        // A shore plan reaches below its ground row into the water, so its box starts at row 0.
        return plan.variant().family().terrain() == BandoFamily.Terrain.SHORE
                ? 0 : plan.ground() + 1;
    }

    /** The row clearing starts from: one above ground, {@link #SHORE_BANK} more for a shore plan. */
    public static int clearFrom(BandoPlan plan) {
        // Example: ground row 4 clears from row 5 on land and from row 7 on a shore.
        return plan.ground() + 1 + (plan.variant().family().terrain()
                == BandoFamily.Terrain.SHORE ? SHORE_BANK : 0);
    }

    /**
     * The columns that hold anything non-empty at or above the ground row,
     * indexed {@code z * sizeX + x}.
     */
    public static boolean[] siteColumns(BandoPlan plan) {
        int g = plan.ground();
        boolean[] site = new boolean[plan.sizeX() * plan.sizeZ()];
        for (int z = 0; z < plan.sizeZ(); z++) {
            for (int x = 0; x < plan.sizeX(); x++) {
                // Starts at the ground row itself; the first non-empty cell is enough to mark the
                // column.
                for (int y = g; y < plan.sizeY(); y++) {
                    if (plan.mat(x, y, z) != Mat.EMPTY) {
                        site[z * plan.sizeX() + x] = true;
                        break;
                    }
                }
            }
        }
        return site;
    }

    /**
     * The chunk range of the given block bounds grown by {@code reach}:
     * [minX, minZ, maxX, maxZ].
     */
    public static int[] reachChunks(int minX, int minZ, int maxX, int maxZ, int reach) {
        // floorDiv rounds toward negative infinity, so block -1 lies in chunk -1, not 0. Example:
        // minX 10 with reach 12 gives block -2, chunk -1.
        return new int[]{Math.floorDiv(minX - reach, CHUNK), Math.floorDiv(minZ - reach, CHUNK),
                Math.floorDiv(maxX + reach, CHUNK), Math.floorDiv(maxZ + reach, CHUNK)};
    }

    /**
     * The bounds [minX, minZ, maxX, maxZ] of the structure cells on the ground
     * row and the row above it; without any, the plan inset by {@link #INSET}.
     */
    public static int[] footprint(BandoPlan plan) {
        int g = plan.ground();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int z = 0; z < plan.sizeZ(); z++) {
            for (int x = 0; x < plan.sizeX(); x++) {
                // Only structure cells count; other non-empty kinds on these rows do not widen the
                // bounds.
                if (plan.mat(x, g, z).kind() == Mat.Kind.STRUCTURE
                        || plan.mat(x, g + 1, z).kind() == Mat.Kind.STRUCTURE) {
                    minX = Math.min(minX, x);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        // No structure cell was found, so the bounds never moved from their start values.
        if (minX > maxX) {
            return new int[]{INSET, INSET, plan.sizeX() - 1 - INSET, plan.sizeZ() - 1 - INSET};
        }
        return new int[]{minX, minZ, maxX, maxZ};
    }

    /** The {@link #LEVEL_PERCENT}th percentile of the given heights. */
    public static int level(int[] heights) {
        // Sorted on a copy so the caller's array keeps its order.
        int[] sorted = heights.clone();
        java.util.Arrays.sort(sorted);
        // With 25 heights the index is 25 * 40 / 100 = 10, the eleventh lowest. An empty array
        // throws ArrayIndexOutOfBoundsException.
        return sorted[sorted.length * LEVEL_PERCENT / 100];
    }

    /** Surface heights on a {@link #LEVEL_GRID} by {@link #LEVEL_GRID} grid over the footprint. */
    private static int[] heights(BandoPlan plan, BandoTransform t, Sampler s) {
        int[] f = footprint(plan);
        int[] heights = new int[LEVEL_GRID * LEVEL_GRID];
        int n = 0;
        for (int i = 0; i < LEVEL_GRID; i++) {
            // Multiplying before dividing spreads the samples with both edges included. Example:
            // bounds 2 to 13 give 2, 4, 7, 10, 13.
            int x = f[0] + (f[2] - f[0]) * i / (LEVEL_GRID - 1);
            for (int j = 0; j < LEVEL_GRID; j++) {
                int z = f[1] + (f[3] - f[1]) * j / (LEVEL_GRID - 1);
                heights[n++] = s.surface(t.worldX(x, z), t.worldZ(x, z));
            }
        }
        return heights;
    }

    /**
     * Whether nothing within {@link #KEEP_AWAY} blocks of the placed box keeps
     * the site away, sampled every {@link #LATTICE} blocks.
     */
    public static boolean keepsAway(BandoTransform t, int y, Sampler s) {
        int x0 = t.originX() - KEEP_AWAY;
        int z0 = t.originZ() - KEEP_AWAY;
        int x1 = t.originX() + t.widthX() - 1 + KEEP_AWAY;
        int z1 = t.originZ() + t.widthZ() - 1 + KEEP_AWAY;
        // Stepping past the far edge and clamping with min makes the last sample land exactly on
        // the edge. Example: x0 0 and x1 10 sample 0, 4, 8, 10.
        for (int x = x0; x < x1 + LATTICE; x += LATTICE) {
            for (int z = z0; z < z1 + LATTICE; z += LATTICE) {
                if (s.keepAway(Math.min(x, x1), y, Math.min(z, z1))) return false;
            }
        }
        return true;
    }

    /**
     * Whether the surface stays at or below {@code top} along the footprint,
     * read on three columns (both edges, one wider, and the middle) every
     * {@link #LATTICE} rows.
     */
    public static boolean below(BandoPlan plan, BandoTransform t, int top, Sampler s) {
        int[] f = footprint(plan);
        // One column wider on each side, clamped to the plan.
        int x0 = Math.max(0, f[0] - 1);
        int x1 = Math.min(plan.sizeX() - 1, f[2] + 1);
        int[] xs = {x0, (x0 + x1) / 2, x1};
        // The clamp makes the last footprint row f[3] always read.
        for (int z = f[1]; z < f[3] + LATTICE; z += LATTICE) {
            int lz = Math.min(z, f[3]);
            for (int x : xs) {
                if (s.surface(t.worldX(x, lz), t.worldZ(x, lz)) > top) return false;
            }
        }
        return true;
    }

    /** The nine grid points of a lot, inset from its edge. */
    private static int[][] grid(BandoTransform t, int inset) {
        // The points are the corners, the edge middles and the centre of the inset lot.
        int x0 = t.originX() + inset;
        int x1 = t.originX() + t.widthX() - 1 - inset;
        int z0 = t.originZ() + inset;
        int z1 = t.originZ() + t.widthZ() - 1 - inset;
        int[] xs = {x0, (x0 + x1) / 2, x1};
        int[] zs = {z0, (z0 + z1) / 2, z1};
        int[][] points = new int[9][];
        int n = 0;
        for (int x : xs) {
            for (int z : zs) {
                points[n++] = new int[]{x, z};
            }
        }
        return points;
    }

    /** Whether the plan fits strictly between the height limits. */
    private static boolean fits(int originY, BandoPlan plan, int minY, int maxY) {
        // Both limits are exclusive. Example: minY -64, maxY 320 and a plan 20 high allow originY
        // from -63 to 299.
        return originY > minY && originY + plan.sizeY() < maxY;
    }

    /**
     * Where {@code plan}, turned by {@code turns}, can be placed around
     * {@code centerX/centerZ}; empty when no site suits it.
     */
    public static Optional<BandoTransform> place(BandoPlan plan, int turns, int centerX, int centerZ,
                                                 int seaLevel, int minY, int maxY, Sampler sampler) {
        var variant = plan.variant();
        Optional<BandoTransform> site = switch (variant.family().terrain()) {
            case LAND -> land(plan, turns, centerX, centerZ, seaLevel, minY, maxY, sampler);
            case WETLAND -> wetland(plan, turns, centerX, centerZ, seaLevel, minY, maxY, sampler);
            // Any shore variant other than PIER is placed as a platform.
            case SHORE -> variant == BandoVariant.PIER
                    ? pier(plan, turns, centerX, centerZ, seaLevel, minY, maxY, sampler)
                    : platform(plan, turns, centerX, centerZ, seaLevel, minY, maxY, sampler);
        };
        // Checked last, on the placed transform at ground height.
        return site.filter(t -> keepsAway(t, t.worldY(plan.ground()), sampler));
    }

    private static Optional<BandoTransform> land(BandoPlan plan, int turns, int cx, int cz, int sea,
                                                 int minY, int maxY, Sampler s) {
        // Built at height 0 only to map plan cells to world columns; the result is rebuilt with
        // the real height.
        var t = BandoTransform.centered(plan, turns, cx, 0, cz);
        int[] heights = new int[9];
        int n = 0;
        for (int[] p : grid(t, INSET)) {
            int surface = s.surface(p[0], p[1]);
            // A surface above the floor means water over the column, which a land site refuses.
            if (surface != s.floor(p[0], p[1]) || !s.biome(p[0], surface, p[1])) return Optional.empty();
            heights[n++] = surface;
        }
        Arrays.sort(heights);
        // The nine-point check rejects most sloped sites before the 25 footprint samples are read.
        if (heights[8] - heights[0] > plan.variant().family().maxSlope()) return Optional.empty();
        int[] footprint = heights(plan, t, s);
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int h : footprint) {
            low = Math.min(low, h);
            high = Math.max(high, h);
        }
        if (high - low > plan.variant().family().maxSlope()) return Optional.empty();
        // A few low samples do not pull the site down: 10 of the 25 heights may lie below it.
        int site = level(footprint);
        if (site < sea) return Optional.empty();
        // Puts the plan's ground row exactly at the site height.
        int originY = site - plan.ground();
        if (!fits(originY, plan, minY, maxY)) return Optional.empty();
        return Optional.of(new BandoTransform(t.originX(), originY, t.originZ(), t.turns(),
                plan.sizeX(), plan.sizeZ()));
    }

    /**
     * Wetland: the floor on the grid must lie near sea level and be level
     * enough; the plan is set three below sea level.
     */
    private static Optional<BandoTransform> wetland(BandoPlan plan, int turns, int cx, int cz, int sea,
                                                    int minY, int maxY, Sampler s) {
        var t = BandoTransform.centered(plan, turns, cx, 0, cz);
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int[] p : grid(t, INSET)) {
            int floor = s.floor(p[0], p[1]);
            // For a floor under water the biome is read at the top water row instead.
            if (!s.biome(p[0], Math.max(floor, sea - 1), p[1])) return Optional.empty();
            low = Math.min(low, floor);
            high = Math.max(high, floor);
        }
        // Example: sea level 63 accepts floors from 57 to 65.
        if (high > sea + 2 || low < sea - 6 || high - low > plan.variant().family().maxSlope()) {
            return Optional.empty();
        }
        // With sea level 63 the ground row sits at 60.
        int originY = sea - 3 - plan.ground();
        if (!fits(originY, plan, minY, maxY)) return Optional.empty();
        return Optional.of(new BandoTransform(t.originX(), originY, t.originZ(), t.turns(),
                plan.sizeX(), plan.sizeZ()));
    }

    /**
     * Tries all four turns and shifts of up to {@link #PIER_SHIFT} in both
     * directions along the turned axis, returning the first site that fits.
     */
    private static Optional<BandoTransform> pier(BandoPlan plan, int turns, int cx, int cz, int sea,
                                                 int minY, int maxY, Sampler s) {
        for (int k = 0; k < 4; k++) {
            // Turns are the outer loop, so every shift of the requested turn (k = 0) is tried
            // before the next turn.
            int along = Meta.rotateFacing(2, turns + k);
            // Shifts 0, 2, ..., 16 with both signs give 17 offsets per turn, 68 candidates in all.
            for (int shift = 0; shift <= PIER_SHIFT; shift += 2) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    if (shift == 0 && sign > 0) continue;  // the shore, once
                    int ox = cx + Meta.dx(along) * shift * sign;
                    int oz = cz + Meta.dz(along) * shift * sign;
                    var site = pierAt(plan, BandoTransform.centered(plan, turns + k, ox, 0, oz),
                            sea, minY, maxY, s);
                    if (site.isPresent()) return site;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A pier at one transform: dry land at the near end, open water further
     * out and in the middle, and water {@link #PIER_DEPTH} to
     * {@link #MAX_WATER_DEPTH} deep at the far end. The plan is set with its
     * ground row at water level.
     */
    private static Optional<BandoTransform> pierAt(BandoPlan plan, BandoTransform t, int sea,
                                                   int minY, int maxY, Sampler s) {
        // The top water row: open water has its surface here.
        int water = sea - 1;
        int mid = plan.sizeX() / 2;
        // The near end is read at local row INSET on the plan's middle column.
        int landX = t.worldX(mid, INSET);
        int landZ = t.worldZ(mid, INSET);
        int land = s.surface(landX, landZ);
        if (land != s.floor(landX, landZ)      // no water over the land end
                || land < water || land > sea + 1   // land end at about sea level
                || !s.biome(landX, land, landZ)) return Optional.empty();
        // Local row 9 must already be open water with a floor below the surface.
        int shoreX = t.worldX(mid, 9);
        int shoreZ = t.worldZ(mid, 9);
        if (s.surface(shoreX, shoreZ) != water || s.floor(shoreX, shoreZ) >= water) {
            return Optional.empty();           // no water yet past the shore
        }
        int endX = t.worldX(mid, plan.sizeZ() - 1 - INSET);
        int endZ = t.worldZ(mid, plan.sizeZ() - 1 - INSET);
        int endFloor = s.floor(endX, endZ);
        // Depth is water minus floor. Example: water 62 over floor 55 is 7 deep, inside 3 to 40.
        if (s.surface(endX, endZ) != water || water - endFloor < PIER_DEPTH || water - endFloor > MAX_WATER_DEPTH
                || !s.biome(endX, water, endZ)) {
            return Optional.empty();
        }
        // The middle of the pier must also stand over water.
        int halfX = t.worldX(mid, plan.sizeZ() / 2);
        int halfZ = t.worldZ(mid, plan.sizeZ() / 2);
        if (s.surface(halfX, halfZ) != water || s.floor(halfX, halfZ) >= water) {
            return Optional.empty();
        }
        if (!centered(t, water, s)) return Optional.empty();
        // Puts the ground row at the top water row.
        int originY = water - plan.ground();
        // The surface under the footprint may stand at most SHORE_BANK above the water.
        if (!fits(originY, plan, minY, maxY) || !below(plan, t, water + SHORE_BANK, s)) return Optional.empty();
        return Optional.of(new BandoTransform(t.originX(), originY, t.originZ(), t.turns(),
                plan.sizeX(), plan.sizeZ()));
    }

    /** Whether the biome fits at the eight corners of a small cube around the box's centre at {@code y}. */
    public static boolean centered(BandoTransform t, int y, Sampler s) {
        int cx = t.originX() + t.widthX() / 2;
        int cz = t.originZ() + t.widthZ() / 2;
        // Steps of 2 * INSET visit only -INSET and +INSET, so the centre itself is not read.
        for (int dx = -INSET; dx <= INSET; dx += INSET * 2) {
            for (int dy = -INSET; dy <= INSET; dy += INSET * 2) {
                for (int dz = -INSET; dz <= INSET; dz += INSET * 2) {
                    if (!s.biome(cx + dx, y + dy, cz + dz)) return false;
                }
            }
        }
        return true;
    }

    private static Optional<BandoTransform> platform(BandoPlan plan, int turns, int cx, int cz, int sea,
                                                     int minY, int maxY, Sampler s) {
        int water = sea - 1;
        var t = BandoTransform.centered(plan, turns, cx, 0, cz);
        // Inset by 4; each of the nine points needs open water 6 to 40 deep.
        for (int[] p : grid(t, PLATFORM_DEPTH / 2)) {
            int surface = s.surface(p[0], p[1]);
            int floor = s.floor(p[0], p[1]);
            if (surface != water || water - floor < 6 || water - floor > MAX_WATER_DEPTH
                    || !s.biome(p[0], water, p[1])) return Optional.empty();
        }
        if (!centered(t, water, s)) return Optional.empty();
        int originY = water - plan.ground();
        if (!fits(originY, plan, minY, maxY) || !below(plan, t, water + SHORE_BANK, s)) return Optional.empty();
        return Optional.of(new BandoTransform(t.originX(), originY, t.originZ(), t.turns(),
                plan.sizeX(), plan.sizeZ()));
    }
}
