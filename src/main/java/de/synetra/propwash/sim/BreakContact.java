package de.synetra.propwash.sim;

/**
 * The breakable patch a collision meets: its shard areal density, world-space bounds, breaking
 * strength and a seed for deterministic jitter. {@link #open} gives unbounded bounds on every axis.
 */
public record BreakContact(
        double shardKgPerM2,
        double minX, double minY, double minZ,
        double maxX, double maxY, double maxZ,
        double strength, long seed) {

    /** No fracture possible. */
    public static final BreakContact NONE = open(0, 0, 0);

    /**
     * Infinite bounds make every lateral gap zero, so every hull point touches the patch.
     */
    public static BreakContact open(double shardKgPerM2, double strength, long seed) {
        return new BreakContact(
                shardKgPerM2,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                strength, seed);
    }

    /** World-space patch bounds on one axis: 0 = x, 1 = y, otherwise z. */
    public double min(int axis) {
        // Any axis other than 0 or 1, including negative ones, reads z.
        return axis == 0 ? minX : axis == 1 ? minY : minZ;
    }

    public double max(int axis) {
        return axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
    }
}
