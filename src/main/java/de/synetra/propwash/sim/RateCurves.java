package de.synetra.propwash.sim;

/**
 * Rate-curve conversion, both directions, for every {@link RatesType}: normalized stick position
 * (-1..+1) to rate in degrees per second and back. Pure functions, no state.
 *
 * <p>{@link RatesType#BETAFLIGHT}:
 * {@code rate = 200 * rc * (x * |x|^3 * rcExpo + x * (1 - rcExpo)) / clamp(1 - |x| * superRate, 0.01, 1)},
 * where {@code rc} is {@code rcRate}, boosted above 2.0 by {@code 14.54 * (rcRate - 2)}.
 *
 * <p>{@link RatesType#ACTUAL}:
 * {@code rate = x * centerRateDps + |x| * max(0, maxRateDps - centerRateDps) * (x^5 * expo + x * (1 - expo))}.
 *
 * <p>Both results are clamped to {@link #RATE_LIMIT_DPS}. {@link #stickFor} inverts {@link #rateDps}
 * by bisection.
 */
public final class RateCurves {

    /**
     * Static functions only; no instances.
     */
    private RateCurves() {
    }

    /** Output limit of every rate curve, degrees per second. */
    public static final double RATE_LIMIT_DPS = 1998.0;

    /** Bisection steps for {@link #stickFor}. */
    private static final int BISECTION_STEPS = 40;

    /** Degrees per second the given rate curve delivers at stick position {@code stick} (clamped +-1). */
    public static double rateDps(RatesType type, RateCurve r, double stick) {
        // A NaN or infinite stick reads as centered.
        double x = SimMath.clamp(SimMath.finiteOr(stick, 0.0), -1.0, 1.0);
        double rate;
        if (type == RatesType.BETAFLIGHT) {
            double absX = Math.abs(x);
            // Expo term x*|x|^3 * rcExpo + x * (1 - rcExpo).
            double expo = r.rcExpo;
            double expoStick = x * absX * absX * absX * expo + x * (1.0 - expo);
            // Above 2.0 the scale rises steeply. An rcRate of 2.5 becomes 2.5 + 14.54·0.5 = 9.77.
            double rc = r.rcRate > 2.0 ? r.rcRate + 14.54 * (r.rcRate - 2.0) : r.rcRate;
            rate = 200.0 * rc * expoStick;
            if (r.superRate > 0.0) {
                // The denominator floor of 0.01 caps the super-rate boost at 100×. With rcRate 1,
                // no expo and superRate 0.7, full stick gives 200 / 0.3 ≈ 666.7 dps.
                rate /= SimMath.clamp(1.0 - absX * r.superRate, 0.01, 1.0);
            }
        } else {
            double expo = r.actualExpo;
            double x5 = x * x * x * x * x;
            // At full stick the rate equals maxRateDps, e.g. 70 + 600·1·1 = 670. If max is below
            // center, the extra term drops out.
            rate = x * r.centerRateDps
                    + Math.max(0.0, r.maxRateDps - r.centerRateDps) * Math.abs(x) * (x5 * expo + x * (1.0 - expo));
        }
        // Every curve output, including the boosted Betaflight ones, ends within ±1998 dps.
        return SimMath.clamp(rate, -RATE_LIMIT_DPS, RATE_LIMIT_DPS);
    }

    /** Rate (dps) this curve delivers at full stick. */
    public static double maxRateDps(RatesType type, RateCurve r) {
        return rateDps(type, r, 1.0);
    }

    /**
     * Stick position (-1..+1) that yields rate {@code rateDps}: inverse of {@link #rateDps}.
     * A non-finite target counts as 0. Targets at or beyond the rate at full stick return +-1;
     * otherwise the stick is found by bisection, which assumes a non-decreasing curve.
     */
    public static double stickFor(RatesType type, RateCurve r, double rateDps) {
        double target = SimMath.finiteOr(rateDps, 0.0);
        double lo = -1.0;
        double hi = 1.0;
        // Targets beyond the end rates return an end stick without bisecting. The same covers a
        // target that the rate clamp makes unreachable.
        if (target >= rateDps(type, r, hi)) {
            return hi;
        }
        if (target <= rateDps(type, r, lo)) {
            return lo;
        }
        // Forty halvings shrink the interval from 2 to about 1.8e-12 stick units.
        for (int k = 0; k < BISECTION_STEPS; k++) {
            double mid = 0.5 * (lo + hi);
            if (rateDps(type, r, mid) < target) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return SimMath.clamp(0.5 * (lo + hi), -1.0, 1.0);
    }
}
