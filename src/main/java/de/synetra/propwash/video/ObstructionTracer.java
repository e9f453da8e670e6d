package de.synetra.propwash.video;

/**
 * Amanatides-Woo voxel traversal over a straight segment between two world
 * points. No Minecraft classes — the caller supplies a per-block dB-per-meter
 * lookup.
 */
public final class ObstructionTracer {

    /** Upper bound on the number of voxel steps taken by a single trace. */
    public static final int MAX_STEPS = 4096;

    /** dB/m contributed by the block at (x, y, z). The cell coordinates are
     *  real block coordinates; implementations must bound them themselves. */
    @FunctionalInterface
    public interface BlockLoss {
        double lossDbPerBlock(int x, int y, int z);
    }

    private ObstructionTracer() {}

    /**
     * Sums lossDbPerBlock(cell) * physicalLength for every voxel the segment
     * crosses. Early-exits (returning capDb) once the sum reaches capDb. A
     * zero-length segment or a NaN/±Infinity length is treated as a clear
     * path (no loss).
     */
    public static double traceDb(double fromX, double fromY, double fromZ,
                                 double toX, double toY, double toZ,
                                 BlockLoss blocks, double capDb) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double totalLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (totalLength <= 1.0e-9 || !Double.isFinite(totalLength)) {
            return 0.0;
        }

        int cx = floor(fromX);
        int cy = floor(fromY);
        int cz = floor(fromZ);
        int stepX = dx > 0.0 ? 1 : dx < 0.0 ? -1 : 0;
        int stepY = dy > 0.0 ? 1 : dy < 0.0 ? -1 : 0;
        int stepZ = dz > 0.0 ? 1 : dz < 0.0 ? -1 : 0;
        // Parametric distance (t in [0, 1]) needed to cross one whole cell per axis.
        double tDeltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.POSITIVE_INFINITY;
        double tDeltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.POSITIVE_INFINITY;
        double tDeltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.POSITIVE_INFINITY;
        double tMaxX = boundary(fromX, cx, stepX, dx);
        double tMaxY = boundary(fromY, cy, stepY, dy);
        double tMaxZ = boundary(fromZ, cz, stepZ, dz);

        double traveled = 0.0;
        double totalDb = 0.0;
        for (int steps = 0; steps < MAX_STEPS; steps++) {
            // t is the fraction of the segment covered. Clamping to 1.0 stops the last cell at the
            // endpoint, and multiplying by totalLength converts it to meters.
            double exit = Math.min(Math.min(tMaxX, tMaxY), Math.min(tMaxZ, 1.0));
            double segmentMeters = (exit - traveled) * totalLength;
            if (segmentMeters > 0.0) {
                double dbPerMeter = blocks.lossDbPerBlock(cx, cy, cz);
                // Zero, negative and NaN losses are skipped, so the sum never decreases.
                if (dbPerMeter > 0.0) {
                    totalDb += dbPerMeter * segmentMeters;
                    if (totalDb >= capDb) {
                        return capDb;
                    }
                }
            }
            if (exit >= 1.0) {
                break;
            }
            traveled = exit;
            // Ties step X before Y before Z. When the line passes exactly through an edge or
            // corner, the next iterations get zero-length segments and skip the lookup.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                cx += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                cy += stepY;
                tMaxY += tDeltaY;
            } else {
                cz += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        // Only reached after MAX_STEPS cells; the partial sum is returned and the rest of the
        // segment is not counted.
        return Math.min(totalDb, capDb);
    }

    private static double boundary(double origin, int cell, int step, double delta) {
        if (step > 0) {
            // Example: origin 2.25 in cell 2 with delta 4 reaches x = 3 at t = 0.1875.
            return (cell + 1 - origin) / delta;
        }
        if (step < 0) {
            return (cell - origin) / delta;
        }
        return Double.POSITIVE_INFINITY;
    }

    private static int floor(double coordinate) {
        // Math.floor rather than a cast, so -0.5 maps to cell -1, not 0.
        return (int) Math.floor(coordinate);
    }
}
