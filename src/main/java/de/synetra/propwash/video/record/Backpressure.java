package de.synetra.propwash.video.record;

/** The encoder-queue degradation ladder: a backed-up encoder halves, then thirds, then quarters
 * the incoming rate. */
public final class Backpressure {

    /** Fill ratio where halving starts (memory-only start point is lower — see below). */
    public static final double HALF_RATE = 0.60;
    public static final double THIRD_RATE = 0.80;
    public static final double QUARTER_RATE = 0.90;

    /** Memory-only recording keeps every frame until half full, then the same ladder runs over
     * the remaining half. */
    private static final double MEMORY_ONLY_START = 0.50;

    private Backpressure() {
    }

    /** The keep-one-in-{1,2,3,4} stride for the current fill ratio. */
    public static int stride(double fillRatio, boolean memoryOnly) {
        double start = memoryOnly ? MEMORY_ONLY_START : HALF_RATE;
        if (fillRatio >= start) {
            double span = 1.0 - start;
            double position = (fillRatio - start) / span;
            // Position below one half gives 2, below three quarters gives 3, otherwise 4. Starting
            // at 0.60, those points fall at fills 0.80 and 0.90; memory-only reaches them at 0.75
            // and 0.875.
            return position < 0.5000000000000001 ? 2 : position < 0.7500000000000001 ? 3 : 4;
        }
        return 1;
    }

    /** Whether {@code slot} survives the current stride. */
    public static boolean keep(long slot, int stride) {
        // floorMod keeps negative slots on the same grid. Stride 3 keeps slots 0, 3, 6 and so on;
        // a stride of 1 or less keeps every slot.
        return stride <= 1 || Math.floorMod(slot, stride) == 0;
    }
}
