package de.synetra.propwash.ui;

/**
 * An affine display transform over a raw value: {@code display = raw *
 * factor + offset}. The tune layer only sees raw values; this type decides how
 * a value is shown on a slider or number field and converted back.
 *
 * <p>{@link #IDENTITY} makes every conversion the identity.
 */
public record SliderScale(double factor, double offset) {

    public static final SliderScale IDENTITY = new SliderScale(1.0, 0.0);

    public static final SliderScale PERCENT = new SliderScale(100.0, 0.0);

    /** The decimal cap of any slider display. */
    public static final int MAX_DECIMALS = 4;

    /** What a step-less (continuous) slider shows. */
    private static final int CONTINUOUS_DECIMALS = 2;

    /**
     * Relative tolerance under which a scaled value counts as integral.
     */
    private static final double TOLERANCE = 1e-6;

    public SliderScale {
        // A zero factor is rejected because fromDisplay divides by it.
        if (!Double.isFinite(factor) || factor == 0.0 || !Double.isFinite(offset)) {
            throw new IllegalArgumentException("factor " + factor + ", offset " + offset);
        }
    }

    public static SliderScale of(double factor, double offset) {
        return new SliderScale(factor, offset);
    }

    public double toDisplay(double raw) {
        return raw * factor + offset;
    }

    public double fromDisplay(double shown) {
        return (shown - offset) / factor;
    }

    public double displayMin(double rawMin, double rawMax) {
        // A negative factor flips the ends, so both ends are compared.
        return Math.min(toDisplay(rawMin), toDisplay(rawMax));
    }

    public double displayMax(double rawMin, double rawMax) {
        return Math.max(toDisplay(rawMin), toDisplay(rawMax));
    }

    /**
     * The raw value a shown number stands for, clamped into [rawMin, rawMax]
     * (order-insensitive). A non-finite result yields the lower bound.
     */
    public double rawFor(double shown, double rawMin, double rawMax) {
        double lo = Math.min(rawMin, rawMax);
        double hi = Math.max(rawMin, rawMax);
        double raw = fromDisplay(shown);
        // A NaN or infinite shown value lands here and returns the lower bound.
        if (!Double.isFinite(raw)) {
            return lo;
        }
        return Math.max(lo, Math.min(hi, raw));
    }

    /**
     * The decimals a display of this scale must show, capped at {@link
     * #MAX_DECIMALS}: enough for the displayed step and the displayed minimum.
     * Without a usable step ({@code <= 0} or non-finite) two decimals.
     */
    public int decimals(double rawMin, double rawStep) {
        if (rawStep <= 0.0 || !Double.isFinite(rawStep)) {
            return CONTINUOUS_DECIMALS;
        }
        // Example: step 0.05 and min 0.005 at factor 100 display as 5 (0 decimals) and 0.5 (1
        // decimal), so 1 decimal is used.
        return Math.max(decimalsFor(Math.abs(rawStep * factor)), decimalsFor(Math.abs(toDisplay(rawMin))));
    }

    /**
     * Rounds to {@code decimals} places (clamped to 0..{@link #MAX_DECIMALS}),
     * ties to even. Non-finite values pass through unchanged.
     */
    public static double round(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return value;
        }
        double scale = Math.pow(10.0, Math.max(0, Math.min(MAX_DECIMALS, decimals)));
        // Math.rint breaks ties to even. Example: round(0.125, 2) gives 12.5, then 12, then 0.12.
        return Math.rint(value * scale) / scale;
    }

    /**
     * The fewest decimals (capped at {@link #MAX_DECIMALS}) whose shift makes
     * {@code value} an integer within {@link #TOLERANCE} relative error.
     * Non-finite values yield two decimals.
     */
    public static int decimalsFor(double value) {
        if (!Double.isFinite(value)) {
            return CONTINUOUS_DECIMALS;
        }
        double magnitude = Math.abs(value);
        double scale = 1.0;
        for (int d = 0; d < MAX_DECIMALS; d++) {
            double scaled = magnitude * scale;
            // The tolerance is absolute below 1 and relative above, so large values aren't held to
            // sub-ulp precision.
            if (Math.abs(scaled - Math.rint(scaled)) <= TOLERANCE * Math.max(1.0, scaled)) {
                return d;
            }
            scale *= 10.0;
        }
        // Only 0 to 3 decimals are tested. Anything else gets the cap without a check.
        return MAX_DECIMALS;
    }
}
