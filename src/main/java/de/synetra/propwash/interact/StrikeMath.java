package de.synetra.propwash.interact;

/**
 * Momentum-based striking, pure math: mass times closing speed gives damage and knockback,
 * both clamped.
 */
public final class StrikeMath {
    private StrikeMath() {}

    /** Below this closing speed or this momentum there is no strike. */
    public static final double MIN_CLOSING_SPEED = 2.0;
    public static final double MIN_MOMENTUM = 0.4;

    /** Damage per kg·m/s and its cap. */
    public static final double DAMAGE_PER_MOMENTUM = 0.4;
    public static final double MAX_DAMAGE = 10.0;

    /** Knockback per kg·m/s and its bounds. */
    public static final double KNOCKBACK_PER_MOMENTUM = 0.05;
    public static final double MIN_KNOCKBACK = 0.1;
    public static final double MAX_KNOCKBACK = 1.2;

    /** One resolved strike (all zero = a miss). */
    public record Strike(double momentum, float damage, float knockback) {
        public static final Strike NONE = new Strike(0, 0, 0);
        public boolean hits() { return damage > 0; }
    }

    public static Strike of(double massKg, double closingSpeed) {
        // The negated mass test also rejects NaN.
        if (!(massKg > 0) || !Double.isFinite(massKg)
                || !Double.isFinite(closingSpeed) || closingSpeed < MIN_CLOSING_SPEED) return Strike.NONE;
        double momentum = massKg * closingSpeed;
        // For example, 0.15 kg at 2 m/s is 0.3, which is no strike. At 0.5 kg and 10 m/s the
        // momentum is 5, giving damage 2 and knockback 0.25.
        if (momentum < MIN_MOMENTUM) return Strike.NONE;
        double damage = Math.min(MAX_DAMAGE, momentum * DAMAGE_PER_MOMENTUM);
        // The floor gives every hit at least some push.
        double knockback = Math.max(MIN_KNOCKBACK, Math.min(MAX_KNOCKBACK, momentum * KNOCKBACK_PER_MOMENTUM));
        return new Strike(momentum, (float) damage, (float) knockback);
    }

    /** Relative velocity along the contact normal, clamped non-negative (moving apart has no closing speed). */
    public static double closingSpeed(double rvx, double rvy, double rvz, double nx, double ny, double nz) {
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The normal need not be unit length, since it is divided out below. A zero or non-finite
        // normal gives no closing speed.
        if (!(length > 1e-9) || !Double.isFinite(length)) return 0;
        double along = (rvx * nx + rvy * ny + rvz * nz) / length;
        return Double.isFinite(along) ? Math.max(0, along) : 0;
    }
}
