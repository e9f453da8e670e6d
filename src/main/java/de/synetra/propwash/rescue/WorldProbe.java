package de.synetra.propwash.rescue;

/**
 * Box-vs-world queries against a {@link RescueWorld}: overlap tests, stepped
 * sweeps of the drone's inflated box, and surface/ground lookups.
 */
public final class WorldProbe {
    private WorldProbe() {}

    /** Step length of {@link #sweep}. */
    public static final double SWEEP_STEP = 0.35;

    private static final double EPS = 1.0e-7;
    private static final double MIN_INFLATION = 0.02;

    /** Any solid cell overlapping the box {@code [min, max)}. */
    public static boolean boxBlocked(RescueWorld world, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ) {
        // EPS makes max exclusive and tolerates min resting on a boundary. The box [2.0, 3.0)
        // covers only cell 2.
        final int x0 = floor(minX + EPS), x1 = floor(maxX - EPS);
        final int y0 = floor(minY + EPS), y1 = floor(maxY - EPS);
        final int z0 = floor(minZ + EPS), z1 = floor(maxZ - EPS);
        for (int cy = y0; cy <= y1; cy++) {
            for (int cx = x0; cx <= x1; cx++) {
                for (int cz = z0; cz <= z1; cz++) {
                    if (world.solid(cx, cy, cz)) return true;
                }
            }
        }
        return false;
    }

    /**
     * The drone's axis-aligned box at a world position: centered on x/z with the
     * bottom face at {@code bottom}, inflated laterally and vertically.
     */
    public static boolean droneBlocked(RescueWorld world, double x, double bottom, double z,
                                       double halfWidth, double height, double inflateH, double inflateV) {
        final double h = halfWidth + inflateH;
        return boxBlocked(world,
                x - h, bottom - inflateV, z - h,
                x + h, bottom + height + inflateV, z + h);
    }

    /**
     * Halve the inflation (vertical inflation being half the lateral one) until the
     * inflated box is clear or it reaches the minimum inflation.
     */
    public static double fitInflation(RescueWorld world, double x, double bottom, double z,
                                      double halfWidth, double height, double desired) {
        double inflation = desired;
        // Vertical inflation is half the lateral one. Example: desired 0.3 halves to 0.15, 0.075,
        // 0.0375, then 0.01875 ends the loop. The method returns 0.02 even if that box is still
        // blocked.
        while (inflation > MIN_INFLATION
                && droneBlocked(world, x, bottom, z, halfWidth, height, inflation, 0.5 * inflation)) {
            inflation *= 0.5;
        }
        return Math.max(MIN_INFLATION, inflation);
    }

    /**
     * Distance along {@code (dirX, dirY, dirZ)} (normalized internally) the box can
     * travel in {@link #SWEEP_STEP} steps before it is blocked: the last clear step,
     * 0 if the first step is already blocked, or {@code maxDistance} if none is.
     */
    public static double sweep(RescueWorld world, double x, double bottom, double z,
                               double halfWidth, double height, double inflateH, double inflateV,
                               double dirX, double dirY, double dirZ, double maxDistance) {
        final double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // With a zero direction or a distance of 0 or less, nothing is tested, and the result is
        // maxDistance clamped to at least 0.
        if (len < 1.0e-9 || maxDistance <= 0.0) return Math.max(0.0, maxDistance);
        final double ux = dirX / len, uy = dirY / len, uz = dirZ / len;
        double lastClear = 0.0;
        // The start position itself is never tested. Example: maxDistance 1.0 tests 0.35, 0.7 and
        // 1.0, with the last step clamped.
        for (double s = 0.0; s < maxDistance; ) {
            s = Math.min(maxDistance, s + SWEEP_STEP);
            if (droneBlocked(world, x + ux * s, bottom + uy * s, z + uz * s,
                    halfWidth, height, inflateH, inflateV)) {
                return lastClear;
            }
            lastClear = s;
        }
        return maxDistance;
    }

    /** {@link #sweep} with the inflation fitted to the given clearance first. */
    public static double sweepFitted(RescueWorld world, double x, double bottom, double z,
                                     double halfWidth, double height, double clearance,
                                     double dirX, double dirY, double dirZ, double maxDistance) {
        final double infl = fitInflation(world, x, bottom, z, halfWidth, height, clearance);
        return sweep(world, x, bottom, z, halfWidth, height, infl, infl * 0.5,
                dirX, dirY, dirZ, maxDistance);
    }

    /**
     * Nothing overhead within {@code half} of the center: every column's surface lies
     * at or below {@code bottom}. An unknown column counts as not clear.
     */
    public static boolean skyClear(RescueWorld world, double x, double bottom, double z, double half) {
        final int x0 = floor(x - half + EPS), x1 = floor(x + half - EPS);
        final int z0 = floor(z - half + EPS), z1 = floor(z + half - EPS);
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                final int top = world.surfaceY(cx, cz);
                // Integer.MIN_VALUE marks an unloaded column. The 1e-3 margin lets a surface level
                // with the bottom count as clear.
                if (top == Integer.MIN_VALUE || top > bottom + 1.0e-3) return false;
            }
        }
        return true;
    }

    /**
     * Highest known surface in the square within {@code half} of the center, or -inf
     * when every column is unknown.
     */
    public static double maxSurface(RescueWorld world, double x, double z, double half) {
        final int x0 = floor(x - half + EPS), x1 = floor(x + half - EPS);
        final int z0 = floor(z - half + EPS), z1 = floor(z + half - EPS);
        double best = Double.NEGATIVE_INFINITY;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                final int top = world.surfaceY(cx, cz);
                if (top != Integer.MIN_VALUE) best = Math.max(best, top);
            }
        }
        return best;
    }

    /**
     * Highest ground top at or below {@code bottom} across the footprint, searching at
     * most {@code maxDepth} cells down (not below {@code minY}). Columns whose surface
     * is at or below the feet use the surface; others are scanned cell by cell.
     * Returns -inf when no ground is found.
     */
    public static double groundBelow(RescueWorld world, double x, double bottom, double z,
                                     double half, int maxDepth) {
        final int x0 = floor(x - half + EPS), x1 = floor(x + half - EPS);
        final int z0 = floor(z - half + EPS), z1 = floor(z + half - EPS);
        // Example: bottom = 64.0 gives floor(64.0001) - 1 = 63, whose top at 64 touches the feet.
        final int yHi = floor(bottom + 1.0e-4) - 1;           // cell whose top is at/just under the feet
        // The scan stops maxDepth cells below yHi and never goes under the world floor.
        final int yLo = Math.max(world.minY(), yHi - maxDepth);
        double best = Double.NEGATIVE_INFINITY;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                final int top = world.surfaceY(cx, cz);
                if (top != Integer.MIN_VALUE && top <= bottom + 1.0e-4) {
                    best = Math.max(best, top);               // already at/below our feet
                    continue;
                }
                for (int cy = yHi; cy >= yLo; cy--) {
                    if (best >= cy + 1) break;                // nothing lower can beat the current best
                    if (world.solid(cx, cy, cz)) {
                        best = Math.max(best, cy + 1);
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * The int cast truncates toward zero, so negatives need the -1 step: -0.5 casts to 0 and
     * returns -1. NaN gives 0, and out-of-range values saturate at the int limits.
     */
    public static int floor(double v) {
        final int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
