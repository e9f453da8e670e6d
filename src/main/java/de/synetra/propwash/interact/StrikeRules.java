package de.synetra.propwash.interact;

/**
 * The side-effect-free half of strike handling: which gate fails first, what speed the
 * server accepts, and how far a strike may reach. {@link StrikeMath} remains the pure
 * momentum formula.
 */
public final class StrikeRules {

    private StrikeRules() {}

    /** Ticks one target ignores further strikes. */
    public static final int TARGET_COOLDOWN_TICKS = 10;
    /** Strike rate cap. */
    public static final int STRIKES_PER_SECOND = 8;

    /** Reach: a base distance widened by accepted speed. */
    public static final double BASE_REACH = 1.5;
    public static final double REACH_PER_SPEED = 0.15;

    /** Accepted speed is capped at the recent peak times this factor plus this margin. */
    public static final double PEAK_FACTOR = 1.25;
    public static final double PEAK_MARGIN = 4.0;

    public enum Decision {
        HIT, RULE_OFF, OWN_PILOT, PVP_OFF, COOLDOWN, BUDGET
    }

    /**
     * First failing gate in order: the rule, the own pilot, PvP, the per-target cooldown,
     * then the budget; a contact that passes all of them is a hit.
     */
    public static Decision decide(boolean ruleEnabled, boolean targetIsPilot, boolean targetIsPlayer,
                                  boolean pvpAllowed, boolean cooledDown, boolean withinBudget) {
        // The order fixes which reason is reported when several gates fail at once.
        if (!ruleEnabled) return Decision.RULE_OFF;
        if (targetIsPilot) return Decision.OWN_PILOT;
        if (targetIsPlayer && !pvpAllowed) return Decision.PVP_OFF;
        if (!cooledDown) return Decision.COOLDOWN;
        if (!withinBudget) return Decision.BUDGET;
        return Decision.HIT;
    }

    /**
     * The speed contact resolution will use: the claim, clamped to the recent peak plus
     * slack and, when given, the server maximum. Non-finite or non-positive claims give 0.
     */
    public static double acceptedSpeed(double claimed, double recentPeak, double serverMax) {
        if (!Double.isFinite(claimed) || claimed <= 0) return 0;
        // A non-finite or negative peak counts as 0, which still leaves the margin.
        double peak = Double.isFinite(recentPeak) ? Math.max(0, recentPeak) : 0;
        // For example, a peak of 10 gives a limit of 16.5, and a peak of 0 still allows 4.
        double limit = peak * PEAK_FACTOR + PEAK_MARGIN;
        // A missing or non-positive server maximum means no extra cap.
        if (Double.isFinite(serverMax) && serverMax > 0) limit = Math.min(limit, serverMax);
        return Math.min(claimed, limit);
    }

    /** Is the gap within the base reach widened by speed. */
    public static boolean withinReach(double gap, double speed) {
        // Non-finite or negative gaps are never in reach; gap() itself never returns a negative
        // value.
        if (!Double.isFinite(gap) || gap < 0) return false;
        double s = Double.isFinite(speed) ? Math.max(0, speed) : 0;
        // For example, a speed of 10 widens reach to 1.5 + 1.5 = 3.0.
        return gap <= BASE_REACH + REACH_PER_SPEED * s;
    }

    /** Shortest gap between two axis-aligned boxes (0 when overlapping). */
    public static double gap(double aMinX, double aMinY, double aMinZ, double aMaxX, double aMaxY, double aMaxZ,
                             double bMinX, double bMinY, double bMinZ, double bMaxX, double bMaxY, double bMaxZ) {
        // Per-axis separation is 0 where the boxes overlap on that axis. The Euclidean sum gives
        // the corner distance; for example, dx 3 and dy 4 give 5.
        double dx = Math.max(0, Math.max(aMinX - bMaxX, bMinX - aMaxX));
        double dy = Math.max(0, Math.max(aMinY - bMaxY, bMinY - aMaxY));
        double dz = Math.max(0, Math.max(aMinZ - bMaxZ, bMinZ - aMaxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
