package de.synetra.propwash.video;

import java.util.Arrays;

/**
 * A multipath estimate from nearby reflecting blocks and from the spread of path losses.
 *
 * <p>The drone term is a geometric search along ten fixed directions within
 * {@link #RANGE_BLOCKS}, weighted by how reflective the first hit block is and how close it is.
 */
public final class Multipath {
    public static final double RANGE_BLOCKS = 6.0;
    // Reflectivity below this is ignored.
    public static final double MIN_REFLECTIVITY = 0.1;

    private static final double STEP_BLOCKS = 0.5;
    /**
     * Diagonal components of √0.5 make each diagonal unit length, so STEP_BLOCKS is a step in
     * blocks along every direction.
     */
    private static final double DIAGONAL = Math.sqrt(0.5);

    /**
     * Rows line up with WEIGHTS by index. Diagonals lie only in the x–z plane, and index 5 is the
     * discounted −y direction.
     */
    private static final double[][] DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0},
            {DIAGONAL, 0, DIAGONAL}, {DIAGONAL, 0, -DIAGONAL},
            {-DIAGONAL, 0, DIAGONAL}, {-DIAGONAL, 0, -DIAGONAL}
    };
    // Per-direction weight; downward is discounted, diagonals count less than axes.
    private static final double[] WEIGHTS = {1, 1, 1, 1, 1, 0.35, 0.7, 0.7, 0.7, 0.7};
    // Weights for the sorted contributions, strongest first.
    private static final double[] FALLOFF = {1.0, 0.7, 0.5, 0.35, 0.25, 0.18, 0.13, 0.1, 0.07, 0.05};
    private static final double NORMALIZE = 1.5;

    // Loss spread (dB) at which the partial term saturates, and the lowest loss (dB) at which it vanishes.
    private static final double PARTIAL_SPREAD_DB = 18.0;
    private static final double PARTIAL_SHADOW_DB = 25.0;

    @FunctionalInterface
    public interface Reflectivity {
        /** Reflectivity of the block at the given block coordinates; 0 for none. */
        double reflectivity(int x, int y, int z);
    }

    private Multipath() {
    }

    /**
     * Reflector score 0–1 around the given position: the weighted, sorted contributions of the
     * first reflecting block along each direction. 0 for a non-finite position.
     */
    public static double reflectors(double x, double y, double z, Reflectivity blocks) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return 0.0;
        }
        double[] contributions = new double[DIRECTIONS.length];
        for (int d = 0; d < DIRECTIONS.length; d++) {
            double[] direction = DIRECTIONS[d];
            contributions[d] = WEIGHTS[d] * along(x, y, z,
                    direction[0], direction[1], direction[2], blocks);
        }
        // The sort is ascending, so reading from the end gives the strongest contribution
        // FALLOFF[0]. FALLOFF must be as long as DIRECTIONS.
        Arrays.sort(contributions);
        double total = 0.0;
        for (int i = 0; i < contributions.length; i++) {
            total += contributions[contributions.length - 1 - i] * FALLOFF[i];
        }
        // FALLOFF sums to 3.33, so a crowded spot can pass 1.5 and saturate. Example: one full
        // reflector on an axis 3 blocks away gives (1−3/6)² = 0.25, and 0.25/1.5 ≈ 0.167.
        return clamp01(total / NORMALIZE);
    }

    /**
     * Variation 0–1 across the first {@code samples} finite losses in dB: their spread, reduced as
     * the lowest loss grows. Returns 0 for fewer than two samples or no spread.
     */
    public static double partial(double[] transmissionLossesDb, int samples) {
        // A negative samples count also falls under 2 and returns 0.
        int count = Math.min(samples, transmissionLossesDb.length);
        if (count < 2) {
            return 0.0;
        }
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            double value = transmissionLossesDb[i];
            if (Double.isFinite(value)) {
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
        }
        // This also returns 0 when no value is finite, since low stays +Inf and high stays −Inf.
        if (!(high > low)) {
            return 0.0;
        }
        double contrast = clamp01((high - low) / PARTIAL_SPREAD_DB);
        // A negative lowest loss counts as 0. Example: losses 5 and 14 dB give contrast 9/18 = 0.5
        // and illumination 1 − 5/25 = 0.8, so 0.4.
        double illumination = clamp01(1.0 - Math.max(low, 0.0) / PARTIAL_SHADOW_DB);
        return contrast * illumination;
    }

    /**
     * The final 0–1 multipath factor. The pilot-side term counts at half weight against the
     * drone-side term.
     */
    public static double factor(double droneReflectivity, double canyonOpportunity, double partial) {
        // The two terms combine as 1 − (1−a)(1−b/2). Example: drone 0.5 and canyon 1 give 1 −
        // 0.5·0.5 = 0.75.
        double opportunity = 1.0 - (1.0 - clamp01(droneReflectivity))
                * (1.0 - 0.5 * clamp01(canyonOpportunity));
        // Example: opportunity 0.75 and partial 0.4 give 0.6375 + 0.24 ≈ 0.88. Larger inputs
        // saturate at 1.
        return clamp01(0.85 * opportunity + 0.6 * clamp01(partial));
    }

    private static double along(double x, double y, double z, double dx, double dy, double dz,
                                Reflectivity blocks) {
        // The tolerance keeps the 12th step at exactly 6.0 blocks. A hit there has proximity 0, so
        // it ends the search and scores 0.
        for (double distance = STEP_BLOCKS; distance <= RANGE_BLOCKS + 1.0e-9; distance += STEP_BLOCKS) {
            // Math.floor rather than a cast, so negative coordinates go to the lower block: −0.5
            // is in block −1.
            int bx = floor(x + dx * distance);
            int by = floor(y + dy * distance);
            int bz = floor(z + dz * distance);
            double reflectivity = Math.min(1.0, blocks.reflectivity(bx, by, bz));
            // Blocks weaker than MIN_REFLECTIVITY, or NaN, are looked through, and the first block
            // at or above it ends the ray.
            if (reflectivity > 0.0 && !(reflectivity < MIN_REFLECTIVITY)) {
                double proximity = 1.0 - distance / RANGE_BLOCKS;
                return reflectivity * proximity * proximity;
            }
        }
        return 0.0;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static double clamp01(double value) {
        if (Double.isNaN(value)) {
            return 0.0;
        }
        return Math.min(Math.max(value, 0.0), 1.0);
    }
}
