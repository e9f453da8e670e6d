package de.synetra.propwash.drone.dust;

/**
 * Turns the continuous "dust per second" the {@link DustModel} computes into discrete particles.
 *
 * <p>Particles are spawned at discrete moments while the model answers in events per second.
 * Rounding each span's fraction independently would throw dust away whenever the product lands
 * between integers, so this carries the remainder to the next span instead.
 */
public final class DustEmitter {

    /**
     * Seeds the carry at half, so a stream slower than one per span emits its first particle sooner.
     */
    public static final double START_CARRY = 0.5;

    private double carry = START_CARRY;

    /**
     * How many particles to emit for the span that just elapsed, given the events per second over it. The fractional
     * remainder is held for the next span. An idle or degenerate input discards the carry rather than saving it up for
     * a stream that may never resume.
     */
    public int take(double ratePerSecond, double seconds) {
        // Written as !(x > 0), so NaN lands here too, along with zero, negative and infinite
        // inputs.
        if (!(ratePerSecond > 0) || !(seconds > 0) || !Double.isFinite(ratePerSecond) || !Double.isFinite(seconds)) {
            carry = START_CARRY;
            return 0;
        }
        // For example, 3 per second over 0.05 s spans adds 0.15 per span. From the 0.5 seed, the
        // fourth span reaches 1.10, emits one and keeps 0.10.
        carry += ratePerSecond * seconds;
        int count = (int) Math.floor(carry);
        // After this, carry stays in [0, 1).
        carry -= count;
        // At most MAX_PER_TICK per call; the excess is dropped, not carried.
        return Math.min(count, DustModel.MAX_PER_TICK);
    }

    /**
     * Clears any accumulated fraction.
     */
    public void reset() {
        carry = START_CARRY;
    }

    /**
     * The held fraction.
     */
    public double carry() {
        return carry;
    }
}
