/*
 * Provides scalar helpers for the simulator: clamps and sanitizers that repair NaN or out-of-range
 * settings, a first-order filter gain, angle wrapping, and a Cramer's-rule 3x3 solver. Sine and
 * cosine are computed from fixed polynomials after quadrant reduction rather than through
 * Math.sin. The methods are static and share no state.
 */
package de.synetra.propwash.sim;

/**
 * Small deterministic helpers and guarded scalar primitives used by the
 * multirotor simulator.
 */
final class SimMath {
    static final double DEG = 180.0 / Math.PI;
    static final double RAD = Math.PI / 180.0;
    static final double TWO_PI = 2.0 * Math.PI;
    static final double HALF_PI = 0.5 * Math.PI;

    // Polynomial kernels are used directly below KERNEL_LIMIT; larger arguments
    // are reduced by multiples of pi/2 split into a high and a low part.
    static final double KERNEL_LIMIT = Math.PI / 4.0;
    /**
     * Subtracting k·HALF_PI_HI and then k·HALF_PI_LO keeps the reduced argument accurate where one
     * rounded pi/2 constant would drop its low bits.
     */
    static final double HALF_PI_HI = 1.57079632673412561417e+00;
    static final double HALF_PI_LO = 6.07710050650619224932e-11;

    private SimMath() {
    }

    static double clamp(double v, double lo, double hi) {
        // A NaN v fails both comparisons and comes back unchanged, which is why sanitize tests for
        // NaN first.
        return v < lo ? lo : v > hi ? hi : v;
    }

    static double clamp01(double v) {
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    /** Clamps v into [lo, hi]; NaN becomes the fallback. */
    static double sanitize(double v, double lo, double hi, double fallback) {
        if (Double.isNaN(v)) {
            return fallback;
        }
        return clamp(v, lo, hi);
    }

    /** Non-positive cutoffs become zero; NaN reverts to the fallback cutoff. */
    static double sanitizeFilterHz(double v, double lo, double hi, double fallback) {
        if (Double.isNaN(v)) {
            return fallback;
        }
        // Zero and negative cutoffs map to 0 before the clamp, so lo never lifts them; pt1Gain
        // turns a 0 cutoff into a pass-through gain of 1.
        if (v <= 0.0) {
            return 0.0;
        }
        return clamp(v, lo, hi);
    }

    static double finiteOr(double v, double fallback) {
        // NaN and both infinities take the fallback.
        return Double.isFinite(v) ? v : fallback;
    }

    static double smoothstep(double edge0, double edge1, double x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0 : 1.0;
        }
        double t = clamp01((x - edge0) / (edge1 - edge0));
        // Cubic easing with zero slope at both ends; t 0.5 maps to 0.5 and t 0.25 to 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }

    static double smoothSign(double v) {
        // Odd, monotone and bounded in (-1, 1); v 1 gives 0.5 and v 9 gives 0.9.
        return v / (Math.abs(v) + 1.0);
    }

    static double wrapPi(double a) {
        if (!Double.isFinite(a)) {
            return 0.0;
        }
        // Java's % keeps the dividend's sign, so r lies in (-2π, 2π) before the shift into (-π,
        // π]. For example, a = 4 gives about -2.283 and a = -π gives π.
        double r = a % TWO_PI;
        if (r > Math.PI) {
            r -= TWO_PI;
        } else if (r <= -Math.PI) {
            r += TWO_PI;
        }
        return r;
    }

    static double pt1Gain(double cutoffHz, double dt) {
        if (cutoffHz <= 0.0 || dt <= 0.0) {
            return 1.0;
        }
        double rc = 1.0 / (TWO_PI * cutoffHz);
        // Gain dt / (dt + RC) with RC = 1/(2π·cutoff); 100 Hz at dt 0.001 gives RC ≈ 0.00159 and a
        // gain of about 0.386.
        return dt / (dt + rc);
    }

    static double sin(double x) {
        if (Math.abs(x) < KERNEL_LIMIT) {
            return reducedSin(x);
        }
        // k is the nearest multiple of π/2 and q = k mod 4 picks the quadrant; the bitwise & gives
        // 3 for k = -1, as needed. At x = π, k is 2 and r is about 0, so sin returns about 0 and
        // cos returns -1.
        double k = Math.rint(x / HALF_PI);
        double r = x - k * HALF_PI_HI - k * HALF_PI_LO;
        int q = (int) ((long) k & 3L);
        return switch (q) {
            case 0 -> reducedSin(r);
            case 1 -> reducedCos(r);
            case 2 -> -reducedSin(r);
            default -> -reducedCos(r);
        };
    }

    static double cos(double x) {
        if (Math.abs(x) < KERNEL_LIMIT) {
            return reducedCos(x);
        }
        double k = Math.rint(x / HALF_PI);
        double r = x - k * HALF_PI_HI - k * HALF_PI_LO;
        int q = (int) ((long) k & 3L);
        return switch (q) {
            case 0 -> reducedCos(r);
            case 1 -> -reducedSin(r);
            case 2 -> -reducedCos(r);
            default -> reducedSin(r);
        };
    }

    private static double reducedSin(double r) {
        double r2 = r * r;
        // Horner evaluation of an odd polynomial in r; both callers only pass |r| up to about π/4.
        double p = -8.22063524662433e-18;
        p = 2.8114572543455206e-15 + r2 * p;
        p = -7.647163731819816e-13 + r2 * p;
        p = 1.6059043836821613e-10 + r2 * p;
        p = -2.505210838544172e-08 + r2 * p;
        p = 2.7557319223985893e-06 + r2 * p;
        p = -0.0001984126984126984 + r2 * p;
        p = 0.008333333333333333 + r2 * p;
        p = -0.16666666666666666 + r2 * p;
        return r + r * r2 * p;
    }

    private static double reducedCos(double r) {
        double r2 = r * r;
        double p = -1.5619206968586225e-16;
        p = 4.779477332387385e-14 + r2 * p;
        p = -1.1470745597729725e-11 + r2 * p;
        p = 2.08767569878681e-09 + r2 * p;
        p = -2.755731922398589e-07 + r2 * p;
        p = 2.48015873015873e-05 + r2 * p;
        p = -0.001388888888888889 + r2 * p;
        p = 0.041666666666666664 + r2 * p;
        p = -0.5 + r2 * p;
        return 1.0 + r2 * p;
    }

    static double hypot3(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Solves a 3x3 linear system by Cramer's rule.
     *
     * @return {@code null} when the coefficient matrix is singular or scale-degenerate
     */
    static double[] solve3(double[][] a, double[] b) {
        double det = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
                - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        double scale = 0.0;
        for (double[] row : a) {
            for (double v : row) {
                scale = Math.max(scale, Math.abs(v));
            }
        }
        // The test is relative to the largest entry cubed, so it does not depend on the units of
        // a. An all-zero matrix has scale 0 and det 0 and returns null, as does a non-finite
        // determinant.
        if (!Double.isFinite(det) || Math.abs(det) <= 1.0e-12 * scale * scale * scale) {
            return null;
        }
        double[] x = new double[3];
        for (int c = 0; c < 3; c++) {
            // Rows are cloned so a stays unchanged while column c is overwritten with b.
            double[][] m = {a[0].clone(), a[1].clone(), a[2].clone()};
            for (int r = 0; r < 3; r++) {
                m[r][c] = b[r];
            }
            double dc = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                    - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                    + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
            x[c] = dc / det;
        }
        return x;
    }
}
