package de.synetra.propwash.sim;

/**
 * Second-order low-pass as two cascaded {@link Pt1} stages. The cutoff is given as the -3&nbsp;dB
 * frequency of the whole cascade; the stage corner is raised by {@link #CASCADE_CORRECTION} so the
 * cascade's -3&nbsp;dB point lands on it. A cutoff of 0&nbsp;Hz (or below) bypasses the filter entirely.
 */
final class Pt2 {

    /**
     * Two identical PT1 stages have their -3 dB corner at {@code sqrt(sqrt(2) - 1)} times the stage
     * corner, so each stage runs at the cutoff times {@code 1/sqrt(sqrt(2) - 1)}.
     */
    static final double CASCADE_CORRECTION = 1.553774D;

    private final Pt1 first = new Pt1();
    private final Pt1 second = new Pt1();
    private boolean bypass = true;

    /** Re-derives the stage coefficients for a new corner and timestep; bypassed at or below 0&nbsp;Hz. */
    void configure(double cutoffHz, double dt) {
        // At or below 0 Hz the stages are still configured, but apply never uses them while
        // bypassed.
        bypass = cutoffHz <= 0.0;
        // With the correction 1/sqrt(sqrt(2) - 1) ≈ 1.5538, a 100 Hz cascade runs each stage at
        // about 155.4 Hz.
        double f = cutoffHz * CASCADE_CORRECTION;
        first.configure(f, dt);
        second.configure(f, dt);
    }

    /** Advances one sample; bypassed filters track the input with zero delay. */
    double apply(double input) {
        if (bypass) {
            // The stages follow the input while bypassed. Re-enabling the filter then resumes from
            // the last input with no step.
            first.reset(input);
            second.reset(input);
            return input;
        }
        return second.apply(first.apply(input));
    }

    /** Current filter output without advancing time. */
    double value() {
        return second.value();
    }

    /** Snaps both stages to {@code value} (seeds the filter at a steady state). */
    void reset(double value) {
        first.reset(value);
        second.reset(value);
    }
}
