package de.synetra.propwash.interact;

/**
 * Orders targets by roughly the seconds until the drone reaches them along its velocity. Targets outside the corridor or behind are pushed past {@link #OUTSIDE}, and targets far behind at speed are skipped.
 */
public final class ClearOrder {
    /** Half-width of the corridor around the line of flight, in blocks, before the target's half size is added. */
    public static final double CORRIDOR = 1.5;

    /**
     * Slowest pace the ordering divides by; below {@link #DIRECTED_SPEED} distance is divided by it alone.
     */
    public static final double MIN_SPEED = 4.0;

    /**
     * Slowest speed at which the velocity counts as a direction.
     */
    public static final double DIRECTED_SPEED = 2.0;

    /**
     * Speed from which targets far behind are skipped.
     */
    public static final double SKIP_SPEED = 6.0;

    /**
     * How far behind, in blocks, before the target's half size is added, a target must lie to be skipped.
     */
    public static final double SKIP_BEHIND = 4.0;

    /** Weight of the distance behind against lateral distance for targets behind the drone. */
    public static final double BEHIND_FACTOR = 3.0;

    /**
     * Seconds added per block a target lies outside the corridor.
     */
    public static final double LATERAL_SECONDS_PER_BLOCK = 0.1;

    /** Offset that places targets outside the corridor or behind after every target inside it. */
    public static final double OUTSIDE = 1000.0;

    /** Score of a skipped target. */
    public static final double SKIP = Double.POSITIVE_INFINITY;

    private ClearOrder() {
    }

    /**
     * Lower sorts earlier. For example, a target 10 blocks straight ahead at speed 5 scores 10 / 5
     * = 2.
     */
    public static double score(double rx, double ry, double rz,
                               double vx, double vy, double vz,
                               double halfSize) {
        double distance = Math.sqrt(rx * rx + ry * ry + rz * rz);
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A non-finite distance sorts last.
        if (!Double.isFinite(distance)) return Double.POSITIVE_INFINITY;
        // Too slow to have a direction: distance alone decides.
        if (!Double.isFinite(speed) || speed < DIRECTED_SPEED) return distance / MIN_SPEED;

        double pace = Math.max(speed, MIN_SPEED);
        // Signed distance along the velocity.
        double along = (rx * vx + ry * vy + rz * vz) / speed;
        // The floor at zero absorbs rounding when the target lies on the line of flight.
        double lateral = Math.sqrt(Math.max(0, distance * distance - along * along));
        // The corridor widens with the target's half size.
        double corridor = CORRIDOR + Math.max(0, halfSize);

        if (along < 0) {
            // Far behind at speed: skipped.
            if (speed >= SKIP_SPEED && along < -(SKIP_BEHIND + Math.max(0, halfSize))) return Double.POSITIVE_INFINITY;
            // Behind: after everything ahead, the distance behind weighing more than the lateral one.
            return 1_000 + (BEHIND_FACTOR * -along + lateral) / pace;
        }
        if (lateral <= corridor) return along / pace;
        // Ahead but outside the corridor: after everything inside it.
        return 1_000 + along / pace + (lateral - corridor) * 0.1;
    }
}
