package de.synetra.propwash.video.link;

/**
 * Vegetation loss along an obstructed path at 5.8 GHz.
 * <p>
 * Loss rises steeply over the first meters of foliage and then more slowly, modelled as
 * {@code final·d + turnover·(1 − e^(−(initial − final)·d/turnover))}, capped at a woodland
 * maximum.
 */
public final class FoliageLoss {
    public static final double IN_LEAF_B = 1.27;
    public static final double IN_LEAF_K0 = 6.57;
    public static final double IN_LEAF_RF = 0.0002;
    public static final double IN_LEAF_A0 = 10;
    public static final double IN_LEAF_A = 0.2;
    public static final double IN_LEAF_C = 0.63;
    public static final double ILLUMINATED_AREA_M2 = 10.0;
    /**
     * These are fixed at 5.8 GHz and 10 m² of illuminated area. The other methods called with
     * other arguments do not change what db() returns. Here the initial slope is 1.16 dB/m, the
     * final slope is about 0.42 dB/m and the cap is about 50 dB.
     */
    public static final double INITIAL_SLOPE = initialSlope(5.8);
    public static final double FINAL_SLOPE = finalSlope(5.8);
    public static final double TURNOVER_DB = turnover(5.8, 10.0);
    public static final double MAX_DB = maxWoodlandDb(5.8);

    private FoliageLoss() {}

    /**
     * Slope of loss versus depth in the first meters, dB/m.
     */
    public static double initialSlope(double frequencyGhz) {
        return IN_LEAF_A * frequencyGhz;
    }

    /**
     * Slope of loss versus depth deep inside the vegetation, dB/m.
     */
    public static double finalSlope(double frequencyGhz) {
        return IN_LEAF_B / Math.pow(frequencyGhz, IN_LEAF_C);
    }

    /**
     * Loss in dB at which the initial slope gives way to the final one, for the given
     * illuminated area in square meters.
     */
    public static double turnover(double frequencyGhz, double illuminatedArea) {
        var canopyClosure = 1.0 - Math.exp(-illuminatedArea / IN_LEAF_A0);
        var rf = 1.0 - Math.exp(-IN_LEAF_RF * frequencyGhz);
        return IN_LEAF_K0 - 10.0 * Math.log10(IN_LEAF_A0 * canopyClosure * rf);
    }

    /**
     * Upper bound of woodland loss in dB, the mean of two power law fits over the frequency in
     * MHz.
     */
    public static double maxWoodlandDb(double frequencyGhz) {
        var frequencyMhz = 1000.0 * frequencyGhz;
        var mulhouse = 1.15 * Math.pow(frequencyMhz, 0.43);
        var petersburgh = 1.37 * Math.pow(frequencyMhz, 0.42);
        return 0.5 * (mulhouse + petersburgh);
    }

    /**
     * The foliage loss in dB through the given depth of vegetation.
     *
     * @param depthMeters obstructed path length inside the vegetation
     * @return dB, zero for no depth
     */
    public static double db(double depthMeters) {
        // Written negated so that zero, negative and NaN depths all give no loss.
        if (!(depthMeters > 0)) {
            return 0.0;
        }
        // Near zero depth the slope is the initial one. Deep inside, the loss approaches final·d +
        // turnover.
        var nzg = FINAL_SLOPE * depthMeters
                + TURNOVER_DB * (1.0 - Math.exp(-(INITIAL_SLOPE - FINAL_SLOPE) * depthMeters / TURNOVER_DB));
        return Math.min(nzg, MAX_DB);
    }
}
