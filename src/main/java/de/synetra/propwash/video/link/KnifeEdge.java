package de.synetra.propwash.video.link;

/**
 * Knife edge diffraction over a single obstacle.
 */
public final class KnifeEdge {
    /**
     * The diffraction parameter at or below which the approximation gives no loss.
     */
    public static final double LIT_LIMIT = -0.78;

    /**
     * Approximate knife edge loss in dB for the diffraction parameter {@code ν}, zero at or below
     * {@link #LIT_LIMIT}.
     */
    public static double lossDb(double nu) {
        if (!(nu > LIT_LIMIT)) {
            return 0.0;
        }
        if (nu == Double.POSITIVE_INFINITY) {
            return Double.POSITIVE_INFINITY;
        }
        final var x = nu - 0.1;
        // At ν = 0 this gives about 6.03 dB. At LIT_LIMIT it gives about zero, so the cut-off
        // leaves no step.
        return 6.9 + 20 * Math.log10(Math.sqrt(x * x + 1) + x);
    }

    /**
     * Knife edge loss in dB from the Fresnel integrals.
     */
    public static double exactLossDb(double nu) {
        final var cs = new double[2];
        KnifeEdge.fresnel(nu, cs);
        // The diffracted field relative to free space is ((1 − C − S) + i(C − S))/2. At ν = 0 it
        // is 0.5, about 6.02 dB.
        final var s = 1 - cs[0] - cs[1];
        final var t = cs[0] - cs[1];
        return -20 * Math.log10(Math.sqrt(s * s + t * t) / 2);
    }

    /**
     * The Fresnel integrals {@code C(ν)} into {@code out[0]} and {@code S(ν)} into
     * {@code out[1]}, odd in {@code ν}, {@code ±0.5} at {@code ±∞} and zero for NaN.
     * <p>
     * Uses one polynomial approximation below {@code x = πν²/2 = 4} and another above it.
     */
    public static void fresnel(double nu, double[] out) {
        if (Double.isNaN(nu)) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        if (Double.isInfinite(nu)) {
            out[0] = nu > 0 ? 0.5 : -0.5;
            out[1] = out[0];
            return;
        }
        final var sign = nu < 0 ? -1.0 : 1.0;
        final var v = Math.abs(nu);
        final var x = 0.5 * Math.PI * v * v;
        double re;
        double im;
        // Below x = 4, q = x/4 lies in [0, 1). The series is scaled by √q and rotated by e^(ix).
        if (x < 4) {
            final var q = x / 4.0;
            double sumRe = 0;
            double sumIm = 0;
            double power = 1;
            // B is indexed by the length of A, so both tables must keep the same length. The same
            // holds for C and D below.
            for (var n = 0; n < KnifeEdge.A.length; n++) {
                sumRe += KnifeEdge.A[n] * power;
                sumIm -= KnifeEdge.B[n] * power;
                power *= q;
            }
            final var root = Math.sqrt(q);
            final var cos = Math.cos(x);
            final var sin = Math.sin(x);
            re = root * (cos * sumRe - sin * sumIm);
            im = root * (cos * sumIm + sin * sumRe);
        } else {
            // Above x = 4, q = 4/x lies in (0, 1]. The correction shrinks with q, so both
            // integrals approach 0.5.
            final var q = 4.0 / x;
            double sumRe = 0;
            double sumIm = 0;
            double power = 1;
            for (var n = 0; n < KnifeEdge.C.length; n++) {
                sumRe += KnifeEdge.C[n] * power;
                sumIm -= KnifeEdge.D[n] * power;
                power *= q;
            }
            final var root = Math.sqrt(q);
            final var cos = Math.cos(x);
            final var sin = Math.sin(x);
            re = 0.5 + root * (cos * sumRe - sin * sumIm);
            im = 0.5 + root * (cos * sumIm + sin * sumRe);
        }
        // The integrals are odd, so the negative side reuses the result for |ν|.
        out[0] = sign * re;
        out[1] = sign * im;
    }

    private static final double[] A = {
        1.59576914,
        -1.702E-6,
        -6.808568854,
        -5.76361E-4,
        6.920691902,
        -1.6898657E-2,
        -3.05048566,
        -7.5752419E-2,
        0.850663781,
        -2.5639041E-2,
        -0.15023096,
        3.4404779E-2
    };

    private static final double[] B = {
        -3.3E-8,
        4.255387524,
        -9.281E-5,
        -7.7800204,
        -9.520895E-3,
        5.075161298,
        -0.138341947,
        -1.363729124,
        -0.403349276,
        0.702222016,
        -0.216195929,
        1.9547031E-2
    };

    private static final double[] C = {
        0.0,
        -0.024933975,
        3.936E-6,
        5.770956E-3,
        6.89892E-4,
        -9.497136E-3,
        1.1948809E-2,
        -6.748873E-3,
        2.46420E-4,
        2.102967E-3,
        -1.21793E-3,
        0.233939E-3
    };

    private static final double[] D = {
        0.19947114, 2.3E-8, -9.351341E-3, 2.3006E-5, 4.851466E-3, 1.903218E-3,
        -1.7122914E-2, 2.9064067E-2, -2.7928955E-2, 1.6497308E-2, -5.598515E-3, 8.38386E-4
    };

    private KnifeEdge() {}
}
