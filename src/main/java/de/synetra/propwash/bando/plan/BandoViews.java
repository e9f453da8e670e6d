package de.synetra.propwash.bando.plan;

/**
 * Finds a view to fly through a plan: a straight, free run framed by
 * structure on its sides, above or below.
 */
public final class BandoViews {

    /** Runs below this are not a corridor. */
    public static final int MIN_RUN = 8;

    /**
     * Runs are cut at this length, so longer corridors score no more.
     */
    private static final int MAX_RUN = 28;
    /** How far to the side, above or below structure is looked for. */
    private static final int LOOK = 5;

    /** A view: where it starts, which way it faces, how long the free run is and its score. */
    public record View(int x, int y, int z, int facing, int run, int score) {
    }

    private BandoViews() {
    }

    /**
     * The best scoring view in the plan; without any corridor, a fallback
     * view at the middle of the plan's near edge.
     */
    public static View flyThrough(BandoPlan plan) {
        View best = null;
        int g = plan.ground();
        // At most sizeY - 2 because each tile is checked two high.
        int top = Math.min(plan.sizeY() - 2, g + 10);
        // wetland plans start one row higher
        int from = plan.variant().family().terrain() == BandoFamily.Terrain.WETLAND ? g + 3 : g + 2;
        for (int y = from; y <= top; y++) {
            for (int z = 0; z < plan.sizeZ(); z++) {
                for (int x = 0; x < plan.sizeX(); x++) {
                    // A cheap filter with a fixed facing, applied before the four facings are
                    // scored.
                    if (!free(plan, x, y, z, 0, 0)) continue;
                    for (int facing = 0; facing < 4; facing++) {
                        var view = score(plan, x, y, z, facing);
                        // Strict greater keeps the first of equal scores, in the scan order y, z,
                        // x, facing.
                        if (view != null && (best == null || view.score() > best.score())) {
                            best = view;
                        }
                    }
                }
            }
        }
        if (best == null) {
            // Fallback at the middle of row z 0, three above ground, facing 2, with run and score
            // 0.
            return new View(plan.sizeX() / 2, g + 3, 0, 2, 0, 0);
        }
        return best;
    }

    /**
     * Whether the tile and the {@code width} columns to each side of it across
     * {@code facing} are free to fly through, two high.
     */
    private static boolean free(BandoPlan plan, int x, int y, int z, int facing, int width) {
        for (int dy = 0; dy <= 1; dy++) {
            for (int d = -width; d <= width; d++) {
                // The spread is across the run: a move along Z widens on X and the other way
                // round. Width 1 gives a cross-section 3 wide and 2 high.
                int cx = x + (Meta.dz(facing) != 0 ? d : 0);
                int cz = z + (Meta.dx(facing) != 0 ? d : 0);
                if (plan.blocksFlight(cx, y + dy, cz) || plan.mat(cx, y + dy, cz) == Mat.WATER) return false;
            }
        }
        return true;
    }

    /** Whether structure lies within {@link #LOOK} steps of a tile in the direction (sx, sy, sz). */
    private static boolean structure(BandoPlan plan, int x, int y, int z, int sx, int sy, int sz) {
        // Side and upward looks start at 2, downward at 1. From score, the sides cover 2 to 5 out,
        // up covers y + 3 to y + 6, down y - 1 to y - 5.
        for (int i = sy < 0 ? 1 : 2; i <= LOOK; i++) {
            if (plan.mat(x + sx * i, y + sy * i, z + sz * i).kind() == Mat.Kind.STRUCTURE) return true;
        }
        return false;
    }

    private static View score(BandoPlan plan, int x, int y, int z, int facing) {
        int dx = Meta.dx(facing);
        int dz = Meta.dz(facing);
        int lx = dz;  // sideways to the run
        int lz = -dx;
        int run = 0;
        int score = 0;
        int framed = 0;
        for (int i = 0; i < MAX_RUN; i++) {
            int px = x + dx * i;
            int pz = z + dz * i;
            // The run stops at the first blocked tile; the start tile counts.
            if (!free(plan, px, y, pz, facing, 1)) break;
            run++;
            int sides = 0;
            sides += structure(plan, px, y, pz, lx, 0, lz) ? 1 : 0;
            sides += structure(plan, px, y, pz, -lx, 0, -lz) ? 1 : 0;
            sides += structure(plan, px, y + 1, pz, 0, 1, 0) ? 1 : 0;
            // below only counts when the run is above the row over the ground
            sides += y - 1 > plan.ground() && structure(plan, px, y, pz, 0, -1, 0) ? 1 : 0;
            if (sides >= 2) framed++;
            // Per tile: 0 or 1 sides score 0, 2 sides 2, 3 sides 5, 4 sides 7.
            score += Math.max(0, sides - 1) * 2 + (sides >= 3 ? 1 : 0);
        }
        // Needs at least 8 free tiles, at least 4 of them framed on two or more sides.
        if (run < MIN_RUN || framed < MIN_RUN / 2) return null;
        // bonus for starting in the open, with no structure overhead
        boolean outside = plan.mat(x, y, z) == Mat.EMPTY && !structure(plan, x, y, z, 0, 1, 0);
        return new View(x, y, z, facing, run, score + (outside ? 12 : 0));
    }
}
