package de.synetra.propwash.video.link;

/**
 * Power passing a partly blocked first Fresnel zone, summed from precomputed Fresnel integral
 * weights of cells on both sides of the path axis.
 * <p>
 * Each cell is bounded by {@link #BOUNDS} in Fresnel parameter units; the weights are averaged
 * over a few axis offsets given by {@link #SHIFTS} and {@link #SHIFT_WEIGHTS}.
 */
public final class FresnelCut {
    /**
     * The bounds must increase. The central cell spans ±BOUNDS[0], cell i spans BOUNDS[i] to
     * BOUNDS[i+1], and the last cell runs to infinity.
     */
    public static final double[] BOUNDS = {
        0.1, 0.3, 0.5, 0.75, 1.05, 1.45, 2.0, 2.7, 3.6, 4.8, 6.5, 9.0, 12.5, 17.5, 25.0
    };

    /**
     * Number of cells per side.
     */
    public static final int SAMPLES = BOUNDS.length;

    private static final double[] RADII = new double[SAMPLES];

    public static final double STOP_FROM = 0.75;

    /**
     * The least power a cut passes, 60 dB.
     */
    public static final double MIN_POWER = 1e-6;

    /**
     * Offsets of the path axis the weights are averaged over.
     */
    public static final double[] SHIFTS = {-0.3, 0.0, 0.3};

    /**
     * Weights of the offsets.
     */
    public static final double[] SHIFT_WEIGHTS = {1, 2, 1};

    private static final int SHIFT_COUNT = SHIFTS.length;
    private static final double[] CENTER_RE = new double[SHIFT_COUNT];
    private static final double[] CENTER_IM = new double[SHIFT_COUNT];
    private static final double[][] PLUS_RE = new double[SHIFT_COUNT][SAMPLES];
    private static final double[][] PLUS_IM = new double[SHIFT_COUNT][SAMPLES];
    private static final double[][] MINUS_RE = new double[SHIFT_COUNT][SAMPLES];
    private static final double[][] MINUS_IM = new double[SHIFT_COUNT][SAMPLES];

    /**
     * {@code [s][i]} the summed weights of cells {@code i} and beyond, counted as unblocked.
     */
    private static final double[][] PLUS_TAIL_RE = new double[SHIFT_COUNT][SAMPLES + 1];

    private static final double[][] PLUS_TAIL_IM = new double[SHIFT_COUNT][SAMPLES + 1];
    private static final double[][] MINUS_TAIL_RE = new double[SHIFT_COUNT][SAMPLES + 1];
    private static final double[][] MINUS_TAIL_IM = new double[SHIFT_COUNT][SAMPLES + 1];
    private static final double SHIFT_WEIGHT_SUM;

    static {
        for (var i = 0; i < SAMPLES; i++) {
            // Cell 0 stands at 0.2, and the open last cell at 1.25·25 = 31.25.
            RADII[i] = i + 1 < SAMPLES ? 0.5 * (BOUNDS[i] + BOUNDS[i + 1]) : 1.25 * BOUNDS[i];
        }
        final double[] cell = new double[2];
        var weights = 0.0;
        for (var s = 0; s < SHIFT_COUNT; s++) {
            var shift = SHIFTS[s];
            weights += SHIFT_WEIGHTS[s];
            // Subtracting the shift moves every strip relative to the axis by the same offset.
            weight(-BOUNDS[0] - shift, BOUNDS[0] - shift, cell);
            CENTER_RE[s] = cell[0];
            CENTER_IM[s] = cell[1];
            for (var i = 0; i < SAMPLES; i++) {
                var inner = BOUNDS[i];
                // The minus cells, the centre and the plus cells tile the whole line with no gap.
                // Each strip weight is ((ΔC + ΔS)/2, (ΔC − ΔS)/2), and the whole line has ΔC = ΔS
                // = 1. So all cells unblocked sum to exactly (1, 0) and give power 1.
                var outer = i + 1 < SAMPLES ? BOUNDS[i + 1] : Double.POSITIVE_INFINITY;
                weight(inner - shift, outer - shift, cell);
                PLUS_RE[s][i] = cell[0];
                PLUS_IM[s][i] = cell[1];
                weight(-outer - shift, -inner - shift, cell);
                MINUS_RE[s][i] = cell[0];
                MINUS_IM[s][i] = cell[1];
            }
            // This runs after the cell weights are filled, from the end backwards. Index SAMPLES
            // stays zero, so each entry i holds the sum of cells i and beyond.
            for (var i = SAMPLES - 1; i >= 0; i--) {
                PLUS_TAIL_RE[s][i] = PLUS_TAIL_RE[s][i + 1] + PLUS_RE[s][i];
                PLUS_TAIL_IM[s][i] = PLUS_TAIL_IM[s][i + 1] + PLUS_IM[s][i];
                MINUS_TAIL_RE[s][i] = MINUS_TAIL_RE[s][i + 1] + MINUS_RE[s][i];
                MINUS_TAIL_IM[s][i] = MINUS_TAIL_IM[s][i + 1] + MINUS_IM[s][i];
            }
        }
        // With the weights {1, 2, 1} the sum is 4.
        SHIFT_WEIGHT_SUM = weights;
    }

    private FresnelCut() {}

    /**
     * The radius standing for a cell, its middle, or for the last cell a quarter beyond its
     * inner bound.
     *
     * @param index the cell
     * @return the radius in Fresnel parameter units
     */
    public static double radius(int index) {
        return RADII[index];
    }

    /**
     * The power passing one axis of the zone, relative to free space.
     *
     * @param center     transmission of the central cell
     * @param plus       transmissions of the cells on the positive side, nearest first
     * @param plusCount  how many of them are given; cells beyond count as unblocked
     * @param minus      the same on the negative side
     * @param minusCount how many of them are given; cells beyond count as unblocked
     * @return the relative power
     */
    public static double power(double center, double[] plus, int plusCount, double[] minus, int minusCount) {
        // Counts are clamped to the tables. The arrays must still hold at least that many entries,
        // and entries past the clamped count are ignored.
        var np = Math.clamp(plusCount, 0, SAMPLES);
        var nm = Math.clamp(minusCount, 0, SAMPLES);
        var total = 0.0;
        for (var s = 0; s < SHIFT_COUNT; s++) {
            var re = CENTER_RE[s] * center;
            var im = CENTER_IM[s] * center;
            final double[] pr = PLUS_RE[s];
            final double[] pi = PLUS_IM[s];
            for (var i = 0; i < np; i++) {
                re += pr[i] * plus[i];
                im += pi[i] * plus[i];
            }
            // Cells past the given ones enter at full transmission through the tail sums. When all
            // cells are given, the tail adds zero.
            re += PLUS_TAIL_RE[s][np];
            im += PLUS_TAIL_IM[s][np];
            final double[] mr = MINUS_RE[s];
            final double[] mi = MINUS_IM[s];
            for (var i = 0; i < nm; i++) {
                re += mr[i] * minus[i];
                im += mi[i] * minus[i];
            }
            re += MINUS_TAIL_RE[s][nm];
            im += MINUS_TAIL_IM[s][nm];
            // Power is the squared magnitude of each shift's summed field, averaged with the shift
            // weights.
            total += SHIFT_WEIGHTS[s] * (re * re + im * im);
        }
        return total / SHIFT_WEIGHT_SUM;
    }

    /**
     * Combines the powers of two axes and of the center into the power through the zone,
     * {@code x·y + (1 − c)·(x + y − c)}, each input clamped to {@code [0, 1]}.
     *
     * @param powerX the power along one axis
     * @param powerY the power along the other axis
     * @param power0 the power of the center
     * @return the power through the zone, at least {@link #MIN_POWER}
     */
    public static double combine(double powerX, double powerY, double power0) {
        var x = Math.clamp(powerX, 0.0, 1.0);
        var y = Math.clamp(powerY, 0.0, 1.0);
        var c = Math.clamp(power0, 0.0, 1.0);
        // With the centre fully open, c = 1, this is x·y. For example, x = y = 0.5 gives 0.25.
        var power = x * y + (1 - c) * (x + y - c);
        return Math.clamp(power, MIN_POWER, 1.0);
    }

    /**
     * Power to loss in dB, capped at {@link #MIN_POWER}.
     *
     * @param power the relative power
     * @return zero when nothing is lost, else the loss in dB
     */
    public static double lossDb(double power) {
        // Written negated so that NaN and powers of one or more give no loss.
        if (!(power < 1)) {
            return 0;
        }
        // The floor caps the loss at 60 dB.
        return -10 * Math.log10(Math.max(power, MIN_POWER));
    }

    /**
     * Loss in dB back to a field amplitude ratio.
     *
     * @param lossDb the loss in dB
     * @return the field ratio, one for no loss
     */
    public static double amplitude(double lossDb) {
        // Zero, negative and NaN losses give a ratio of one. For example, 6 dB gives about 0.501.
        if (!(lossDb > 0)) {
            return 1;
        }
        return Math.pow(10, -lossDb / 20);
    }

    /**
     * Complex field contribution of the strip from {@code from} to {@code to}, from the
     * differences of the Fresnel integrals.
     */
    private static void weight(double from, double to, double[] out) {
        final double[] a = new double[2];
        final double[] b = new double[2];
        KnifeEdge.fresnel(from, a);
        KnifeEdge.fresnel(to, b);
        final var dc = b[0] - a[0];
        final var ds = b[1] - a[1];
        out[0] = 0.5 * (dc + ds);
        out[1] = 0.5 * (dc - ds);
    }
}
