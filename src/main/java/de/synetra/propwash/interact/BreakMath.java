package de.synetra.propwash.interact;

/**
 * Pure momentum math for the drone-breaks-blocks rule: a block breaks when the drone's kinetic energy reaches its break threshold, and the energy spent breaking it is taken out of the closing speed.
 *
 * <p>Budget, reach, protection and the other gates live in {@link BreakRules#decide(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)}.
 */
public final class BreakMath {

    /** Joules a block absorbs per point of destroy hardness before it breaks. */
    public static final double JOULES_PER_HARDNESS = 400.0;

    /**
     * Share of the threshold a block keeps however thin its shape is along the impact axis; the rest scales with the shape's depth.
     */
    public static final double THIN_SHARE = 0.2;

    /** The smallest shape depth counted, in blocks. */
    public static final double MIN_DEPTH = 0.0625;

    /**
     * Floor on any break threshold, in joules.
     */
    public static final double MIN_ENERGY = 5.0;

    /**
     * Destroy hardness above which a block is not fragile. Negative hardness is never fragile either.
     */
    public static final double MAX_HARDNESS = 1.0;

    /** Slowest closing speed that can break a block. */
    public static final double MIN_SPEED = 3.0;

    /**
     * Share of the threshold accepted when the server re-checks a break.
     */
    public static final double SERVER_SLACK = 0.9;

    /**
     * Shard kilograms a broken block gives back per joule of its threshold.
     */
    public static final double SHARD_KG_PER_M2_PER_JOULE = 0.2777777777777778;

    private BreakMath() {
    }

    /**
     * Whether a block of this destroy hardness can be broken at all.
     */
    public static boolean fragile(double hardness) {
        // Infinities are rejected here, as is negative hardness, which the game uses for
        // unbreakable blocks.
        return Double.isFinite(hardness) && hardness >= 0.0 && hardness <= MAX_HARDNESS;
    }

    /**
     * Joules needed to break a block of this hardness and depth along the impact axis, or {@link Double#POSITIVE_INFINITY} when it is not fragile. A non-finite depth counts as a full block.
     */
    public static double threshold(double hardness, double depth) {
        if (!fragile(hardness)) return Double.POSITIVE_INFINITY;
        // Depth is clamped to [0.0625, 1]. For hardness 0.5, a full block needs 400 × 0.5 × 1.0 =
        // 200 J and the thinnest shape needs 400 × 0.5 × 0.25 = 50 J.
        double d = Double.isFinite(depth) ? Math.max(MIN_DEPTH, Math.min(1.0, depth)) : 1.0;
        // The floor keeps a zero-hardness block from breaking at no energy at all.
        return Math.max(MIN_ENERGY, JOULES_PER_HARDNESS * hardness * (THIN_SHARE + (1.0 - THIN_SHARE) * d));
    }

    /** Kinetic energy of the drone at {@code closingSpeed}, or zero for a non-finite or non-positive mass or speed. */
    public static double energy(double massKg, double closingSpeed) {
        if (!Double.isFinite(massKg) || massKg <= 0.0 || !Double.isFinite(closingSpeed) || closingSpeed <= 0.0) {
            return 0.0;
        }
        // For example, 2 kg at 10 gives 0.5 × 2 × 100 = 100 J.
        return 0.5 * massKg * closingSpeed * closingSpeed;
    }

    /**
     * Resolves one impact against the full threshold.
     *
     * @param breakThreshold the block's threshold in joules
     * @return whether it breaks, what was absorbed, the closing speed afterwards and what it cost
     */
    public static Impact of(double massKg, double closingSpeed, double breakThreshold) {
        return of(massKg, closingSpeed, breakThreshold, 1.0);
    }

    /**
     * Resolves one impact, breaking once the energy reaches {@code breakThreshold × slack}.
     */
    public static Impact of(double massKg, double closingSpeed, double breakThreshold, double slack) {
        double e = energy(massKg, closingSpeed);
        // The threshold must be finite and positive, or the block never breaks.
        boolean breaks = e > 0.0 && closingSpeed >= MIN_SPEED && Double.isFinite(breakThreshold) && breakThreshold > 0.0
                && e >= breakThreshold * slack;
        // A block that holds leaves the closing speed unchanged, reporting 0 for a non-finite or
        // non-positive speed.
        if (!breaks) return new Impact(false, e, 0.0, closingSpeed > 0.0 && Double.isFinite(closingSpeed) ? closingSpeed : 0.0, 0.0);
        // With a slack below 1 the energy can fall short of the threshold. All of it is then
        // absorbed and the drone stops dead.
        double absorbed = Math.min(e, breakThreshold);
        // The floor at zero absorbs rounding when the absorbed energy equals the full energy. For
        // example, 2 kg at 10 (100 J) through a 64 J block leaves sqrt(100 - 64) = 6, losing 4.
        double after = Math.sqrt(Math.max(0.0, closingSpeed * closingSpeed - 2.0 * absorbed / massKg));
        return new Impact(true, e, absorbed, after, closingSpeed - after);
    }

    /**
     * Kilograms of shards a block gives back when it breaks. Scales with its threshold.
     */
    public static double shardMass(double breakThreshold) {
        if (!Double.isFinite(breakThreshold) || breakThreshold <= 0.0) return 0.0;
        // For example, a 200 J threshold gives back about 55.6.
        return SHARD_KG_PER_M2_PER_JOULE * breakThreshold;
    }

    /**
     * The minimum closing speed at which this drone breaks a block of {@code breakThreshold}, never below {@link #MIN_SPEED}; infinite for a non-finite or non-positive mass or threshold.
     */
    public static double breakSpeed(double massKg, double breakThreshold) {
        if (!Double.isFinite(massKg) || massKg <= 0.0 || !Double.isFinite(breakThreshold) || breakThreshold <= 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        // This inverts the energy formula. A 200 J block and a 2 kg drone give sqrt(200) ≈ 14.1.
        // The floor matches the MIN_SPEED gate in of.
        return Math.max(MIN_SPEED, Math.sqrt(2.0 * breakThreshold / massKg));
    }

    /** One resolved impact with a block. */
    public record Impact(boolean breaks, double energy, double absorbed, double speedAfter, double speedLost) {
    }
}
