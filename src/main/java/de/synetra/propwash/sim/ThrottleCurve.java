package de.synetra.propwash.sim;

/**
 * Throttle curve: a mid-relative expo shape followed by an optional throttle
 * limit. Linear when expo is zero and no limit is set. apply() maps stick to
 * output; inverse() finds the stick that produces a given output by monotone
 * bisection.
 */
public final class ThrottleCurve {
    private static final int BISECTION_STEPS = 40;

    private ThrottleCurve() {
    }

    public static double apply(PidProfile p, double stick) {
        double t = SimMath.clamp01(SimMath.finiteOr(stick, 0.0));
        double m = p.throttleMid;
        double e = p.throttleExpo;
        // Mid-relative form: maps 0→0, m→m, 1→1 for any expo.
        double delta = t - m;
        // y is the span from m to the end on delta's side. At t == m, delta is 0, and y = 1 only
        // avoids a 0/0.
        double y = delta > 0 ? 1.0 - m : delta < 0 ? m : 1.0;
        // Example: m = 0.5, e = 0.5, t = 0.75 gives delta 0.25 and output 0.5 + 0.25·0.625 =
        // 0.65625.
        double shaped = m + delta * (1.0 - e + e * delta * delta / (y * y));
        // The limit applies after the curve: OFF is transparent, SCALE
        // scales the whole range, CLIP caps the output at the limit.
        double limit = p.throttleLimitPercent / 100.0;
        // A null limit type behaves as OFF.
        ThrottleLimitType type = p.throttleLimitType == null ? ThrottleLimitType.OFF : p.throttleLimitType;
        double out = switch (type) {
            case OFF -> shaped;
            case SCALE -> shaped * limit;
            case CLIP -> Math.min(shaped, limit);
        };
        return SimMath.clamp01(out);
    }

    /** Stick position producing `throttle` output, clamped to 0..1. */
    public static double inverse(PidProfile p, double throttle) {
        // A NaN output maps to 0, which returns stick 0.
        double target = SimMath.finiteOr(throttle, 0.0);
        // Targets outside the curve's reachable range return an end stick without bisecting, for
        // example any target above a CLIP limit.
        if (target <= apply(p, 0.0)) {
            return 0.0;
        }
        if (target >= apply(p, 1.0)) {
            return 1.0;
        }
        double lo = 0.0;
        double hi = 1.0;
        // Forty halvings shrink the bracket to 2^-40 of the stick range. This relies on apply()
        // being non-decreasing in stick.
        for (int k = 0; k < BISECTION_STEPS; k++) {
            double mid = 0.5 * (lo + hi);
            if (apply(p, mid) < target) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return SimMath.clamp01(0.5 * (lo + hi));
    }
}
