package de.synetra.propwash.interact;

/**
 * Pure rules for ringing a bell with the drone. {@link DroneBells} gathers the facts on the server and asks here.
 */
public final class BellRules {
    /** Slowest closing speed that rings a bell. */
    public static final double MIN_SPEED = 1.0;
    /** Per-bell cooldown, in ticks. */
    public static final int COOLDOWN_TICKS = 5;
    /** Maximum rings per second across the whole drone. */
    public static final int RINGS_PER_SECOND = 8;
    public static final double CONTACT_SLACK = 0.05;
    /** How far, in blocks, a claimed hit point may lie beside the bell block horizontally. */
    public static final double HIT_SLACK = 0.25;

    private BellRules() {}

    public enum Decision {
        /** Allowed: ring the bell. */
        RING,
        /** Too slow, or no finite speed, to ring. */
        TOO_SLOW,
        /** Denied: this bell was rung within its cooldown. */
        COOLDOWN,
        /** Denied: the whole-drone ring budget is spent for this window. */
        BUDGET,
        /** Denied: the bell is not within the drone's reach. */
        OUT_OF_REACH,
        /** Denied: the player may not interact at the bell's position. */
        PROTECTED
    }

    /**
     * Rules whether the drone may ring the bell it reports touching. The gates run in order and the first that fails decides.
     *
     * @param closingSpeed   the drone's claimed closing speed
     * @param cooledDown     this bell's cooldown has elapsed
     * @param withinBudget   the whole-drone ring budget has room
     * @param gap            the distance from the drone's bounding box to the bell block, in blocks
     * @param acceptedSpeed  the speed the server accepts for the reach check
     */
    public static Decision decide(double closingSpeed, boolean cooledDown, boolean withinBudget,
                                  double gap, double acceptedSpeed) {
        // A NaN or infinite claimed speed fails this first gate, so no cooldown or budget outcome
        // is reported for it.
        if (!Double.isFinite(closingSpeed) || closingSpeed < MIN_SPEED) return Decision.TOO_SLOW;
        if (!cooledDown) return Decision.COOLDOWN;
        if (!withinBudget) return Decision.BUDGET;
        // Reach is judged last, against the speed the server accepts rather than the raw claim.
        if (!StrikeRules.withinReach(gap, acceptedSpeed)) return Decision.OUT_OF_REACH;
        return Decision.RING;
    }

    /**
     * Whether a bell last rung at {@code last} may ring again at {@code now}. A clock that ran backwards counts as cooled down.
     *
     * @param last the tick the bell was last rung at, or {@link Long#MIN_VALUE} for never
     * @param now  the current tick
     */
    public static boolean cooledDown(long last, long now) {
        // The sentinel is tested first because now - Long.MIN_VALUE would overflow to a negative
        // value. With a 5-tick cooldown, a bell rung at tick 10 rings again at 15 but not at 14.
        return last == Long.MIN_VALUE || now - last >= COOLDOWN_TICKS || now < last;
    }

    /**
     * Clamps a claimed coordinate into {@code [min, max]}; a non-finite one lands in the middle.
     */
    public static double clampInto(double value, double min, double max) {
        // For example, a NaN hit X on a bell at x = 4 with 0.25 slack lands at (3.75 + 5.25) / 2 =
        // 4.5.
        if (!Double.isFinite(value)) return (min + max) * 0.5;
        return Math.max(min, Math.min(max, value));
    }
}
