package de.synetra.propwash.sim;

/**
 * Discrete first-order low-pass (PT1). The gain comes from {@link SimMath#pt1Gain}; the update is
 * {@code y += k·(x − y)}.
 */
final class Pt1 {

    /**
     * A gain of 1 makes an unconfigured filter copy its input on the first apply.
     */
    private double gain = 1.0;
    private double state;

    /** Re-derives the gain for a new cutoff and timestep; keeps the current state. */
    void configure(double cutoffHz, double dt) {
        // The state is kept, so a cutoff change mid-run causes no output jump.
        gain = SimMath.pt1Gain(cutoffHz, dt);
    }

    /** Advances one sample and returns the filtered output. */
    double apply(double input) {
        state += gain * (input - state);
        return state;
    }

    /** Current filter output without advancing time. */
    double value() {
        return state;
    }

    /** Snaps the filter to {@code value} (used to seed it to a steady/measured input). */
    void reset(double value) {
        state = value;
    }
}
