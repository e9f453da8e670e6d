package de.synetra.propwash.sim;

/**
 * The PID loop frequency, as a divider of the 2 kHz base rate.
 */
public enum PidLoopRate {
    HZ_2000(1),
    HZ_1000(2),
    HZ_500(4);

    private final int divider;

    PidLoopRate(int divider) {
        this.divider = divider;
    }

    /** The loop-time divider against the 2 kHz base rate. */
    public int divider() {
        return divider;
    }

    /** The loop frequency in Hz. */
    public double hz() {
        // Divider 4 gives 500 Hz.
        return 2000.0 / divider;
    }
}
