package de.synetra.propwash.video;

/**
 * Motor vibration rendered as a subtle rotational jitter of the world view.
 *
 * <p>{@code update} integrates the amplitude envelopes at flight cadence and pushes
 * one snapshot to a ring, and {@code sample} reconstructs the jitter for any frame
 * time, interpolating the envelopes linearly between snapshots.
 */
public final class CameraShake {

    /** Default jitter strength. */
    public static final float DEFAULT_INTENSITY = 1.0f;
    /** Upper clamp of the user intensity dial. */
    public static final float MAX_INTENSITY = 2.0f;

    /** Motor buzz amplitude (degrees) at the hover ratio. */
    public static final double BUZZ_HOVER_DEG = 0.035;
    /** Ceiling on the wear-driven part of the buzz. */
    public static final double WEAR_BUZZ_MAX_DEG = 0.2;
    /** Weight of bearing {@code wear} adding to the buzz. */
    public static final double WEAR_GAIN = 0.75;
    /** Peak wash buffet amplitude (degrees). */
    public static final double BUFFET_DEG = 0.35;
    /** Peak recirculation-shudder contribution (degrees). */
    public static final double RECIRCULATION_DEG = 0.18;
    /** Peak collective-punch kick (degrees) on a fast throttle ramp. */
    public static final double PUNCH_DEG = 0.25;
    /** Rate (rpmRatio/s) below which the punch is silent. */
    public static final double PUNCH_RATE_START = 4.0;
    /** Accumulated rise at which the punch impulse saturates to the full kick. */
    public static final double PUNCH_RISE_FULL = 0.8;
    /** Decay time constant of the accumulated punch rise. */
    public static final double PUNCH_RISE_SECONDS = 0.10;
    /** Decay of the punch envelope after the throttle stops rising. */
    public static final double PUNCH_DECAY_SECONDS = 0.18;

    /** Attack / release time constants (seconds) for the buzz + buffet amplitude so a
     *  throttle chop eases the vibration in/out rather than snapping it. Punch has its own. */
    public static final double ATTACK_SECONDS = 0.03;
    public static final double RELEASE_SECONDS = 0.2;

    /** Oscillation frequencies (Hz): high microbuzz, mid wash buffet, punch jolt. */
    public static final double BUZZ_HZ = 38.0;
    public static final double BUFFET_HZ = 9.0;
    public static final double PUNCH_HZ = 17.0;
    /** Share of the jitter applied to the yaw axis. */
    public static final double YAW_SHARE = 0.4;
    /** Maximum sampled jitter at {@code intensity == 1}. */
    public static final double MAX_TOTAL_DEG = 1.2;
    /** Flow at which the buffet saturates. */
    public static final double FLOW_CAP = 1.5;

    /** Hard ceiling on {@code rpmRatio}, so malformed spikes can't blow up the squared buzz. */
    public static final double RATIO_CAP = 4.0;

    /**
     * The ring holds the newest 64 snapshots; once it is full, each push overwrites the oldest.
     */
    private static final int HISTORY = 64;
    /** Wrap of the noise time base: one hour. */
    private static final long WRAP_NANOS = 3_600_000_000_000L;
    /**
     * Sentinel for "no update yet". A real clock reading of Long.MIN_VALUE would be taken as this.
     */
    private static final long NONE = Long.MIN_VALUE;

    private final long[] times = new long[HISTORY];
    private final double[] buzz = new double[HISTORY];
    private final double[] buffet = new double[HISTORY];
    private final double[] punch = new double[HISTORY];
    private int start;
    private int size;

    private long lastNanos = NONE;
    private double lastRatio = Double.NaN;
    private double buzzLevel;
    private double buffetLevel;
    private double punchEnvelope;
    private double punchRise;

    public void reset() {
        start = 0;
        size = 0;
        lastNanos = NONE;
        lastRatio = Double.NaN;
        buzzLevel = 0;
        buffetLevel = 0;
        punchEnvelope = 0;
        punchRise = 0;
    }

    /**
     * Integrates the envelopes to {@code nanos} and pushes a snapshot. A non-advancing
     * time is ignored.
     *
     * @param rpmRatio   motor RPM ratio (≈1 at hover)
     * @param wear       bearing wear
     * @param wash       wash severity in [0, 1]
     * @param recirculation recirculation severity in [0, 1]
     * @param spinning   whether any motor is spinning
     */
    public void update(long nanos, double rpmRatio, double wear, double wash,
                       double recirculation, boolean spinning) {
        // Rejecting non-advancing times keeps the ring times strictly increasing. The binary
        // search in indexAt and the division in sample both depend on this.
        if (lastNanos != NONE && nanos <= lastNanos) {
            return;
        }
        // The first update gets dt = 0, so the envelopes do not move. Gaps are capped at 0.1 s, so
        // a 2 s stall integrates as 0.1 s.
        double dt = lastNanos == NONE ? 0.0 : Math.min((nanos - lastNanos) * 1e-9, 0.1);
        lastNanos = nanos;

        // Clamp rpmRatio before any squaring — runaway spikes must not blow up the envelopes.
        double ratio = spinning ? clamp(finite(rpmRatio), 0.0, RATIO_CAP) : 0.0;
        // While not spinning, the ratio is 0, so the next spin-up is measured as a rise from 0 and
        // can trigger a punch.
        double flow = Math.min(ratio, FLOW_CAP);
        double targetBuzz = spinning ? buzzDegrees(ratio, finite(wear)) : 0.0;
        double targetBuffet = spinning
                ? buffetDegrees(flow, clamp(finite(wash), 0.0, 1.0),
                clamp(finite(recirculation), 0.0, 1.0))
                : 0.0;

        // Attack/release easing of amplitude, and the collective-punch impulse.
        buzzLevel = approach(buzzLevel, targetBuzz, dt);
        buffetLevel = approach(buffetLevel, targetBuffet, dt);
        // Punch only accumulates once a previous ratio exists and time has advanced. Example: a
        // rise of 0.6 over 0.05 s gives 0.6 − 4 × 0.05 = 0.4, which is an impulse of 0.5 if
        // nothing was left over.
        if (dt > 0.0 && !Double.isNaN(lastRatio)) {
            punchRise = punchRise * Math.exp(-dt / PUNCH_RISE_SECONDS)
                    + punchExcess(ratio - lastRatio, dt);
        }
        final double punchImpulse = clamp(punchRise / PUNCH_RISE_FULL, 0.0, 1.0);
        // This must be stored after the excess is computed, because it is the baseline for the
        // next rise.
        lastRatio = ratio;
        // The decay runs first and the impulse acts as a floor, so a new kick always shows at full
        // strength.
        punchEnvelope = Math.max(punchEnvelope * Math.exp(-dt / PUNCH_DECAY_SECONDS), punchImpulse);
        // Tiny values snap to exactly 0 so that idle() can test for equality.
        if (punchEnvelope < 1e-4) {
            punchEnvelope = 0.0;
        }

        push(nanos, buzzLevel, buffetLevel, punchEnvelope * PUNCH_DEG);
    }

    /** Motor microbuzz amplitude in degrees, raised by bearing wear. */
    public static double buzzDegrees(double rpmRatio, double wear) {
        double ratio = clamp(finite(rpmRatio), 0.0, RATIO_CAP);
        double square = ratio * ratio;
        // Below hover the buzz scales with ratio²; at ratio ≥ 1 it stays at BUZZ_HOVER_DEG.
        // Example: ratio 2 with wear 1 gives 0.035 + min(0.2, 0.14) × 0.75 = 0.14°.
        double buzz = BUZZ_HOVER_DEG * Math.min(1.0, square);
        buzz += Math.min(WEAR_BUZZ_MAX_DEG, BUZZ_HOVER_DEG * square) * WEAR_GAIN
                * Math.max(0.0, finite(wear));
        return buzz;
    }

    /**
     * RPM rise beyond a sustained {@link #PUNCH_RATE_START} per second over
     * {@code seconds}; {@link #update} accumulates and decays it.
     */
    public static double punchExcess(double ratioRise, double seconds) {
        // A falling ratio, or a rise slower than 4 per second, contributes 0.
        return Math.max(0.0, finite(ratioRise)
                - PUNCH_RATE_START * Math.max(0.0, finite(seconds)));
    }

    /** Recirculation weight in [0, 1]: 1 in a hover, fading as airspeed grows
     *  relative to the induced velocity. */
    public static double recirculationFade(double airspeed, double hoverInducedVelocity,
                                           double rpmRatio) {
        final double speed = Math.max(0.0, finite(airspeed));
        final double induced = finite(hoverInducedVelocity)
                * clamp(finite(rpmRatio), 0.0, RATIO_CAP);
        // A zero or negative induced velocity skips the division: the result is a full hover
        // weight when stationary and 0 as soon as there is any speed.
        if (!(induced > 1e-6)) {
            return speed > 0.0 ? 0.0 : 1.0;
        }
        final double advance = speed / induced;
        final double advanceSquared = advance * advance;
        // At advance 0 the factor is 1 and the weight is 1. At advance 1 the factor is about 0.618
        // and the weight is about 0.382.
        final double inducedFactor = 2.0 / (Math.sqrt(advanceSquared * advanceSquared + 4.0)
                + advanceSquared);
        return inducedFactor / (inducedFactor + advanceSquared);
    }

    /** Wash buffet amplitude in degrees: the capped {@code flow} gates the wash and
     *  recirculation contributions. */
    public static double buffetDegrees(double flow, double wash, double recirculation) {
        final double clampedFlow = clamp(finite(flow), 0.0, FLOW_CAP);
        return clampedFlow * (BUFFET_DEG * clamp(finite(wash), 0.0, 1.0)
                + RECIRCULATION_DEG * clamp(finite(recirculation), 0.0, 1.0));
    }

    public double buzzLevel() {
        return buzzLevel;
    }

    public double buffetLevel() {
        return buffetLevel;
    }

    public double punchLevel() {
        return punchEnvelope * PUNCH_DEG;
    }

    /** {@code true} once every envelope has settled to silence — lets the view idle. */
    public boolean idle() {
        // An empty history counts as idle, because sample has nothing to apply.
        return size == 0 || (buzzLevel < 1e-5 && buffetLevel < 1e-5 && punchEnvelope == 0.0);
    }

    /**
     * Reconstructs the frame jitter at {@code nanos}, interpolating between history
     * snapshots. Each output axis is a separate noise stream so the axes are
     * uncorrelated. Returns {@code false} (and writes zeros) when there is
     * effectively no jitter to apply, so the caller can skip the matrix work.
     */
    public boolean sample(long nanos, float intensity, double[] outDegrees) {
        outDegrees[0] = 0;
        outDegrees[1] = 0;
        outDegrees[2] = 0;
        // A NaN or infinite intensity becomes 0, which returns false below.
        float scale = Float.isFinite(intensity) ? Math.min(Math.max(intensity, 0.0f), MAX_INTENSITY) : 0.0f;
        if (scale <= 0 || size == 0) {
            return false;
        }

        int position = indexAt(nanos);
        double buzzLevel;
        double buffetLevel;
        double punchLevel;
        if (position < 0) {
            // Outside the history, the nearest snapshot is held: the oldest (index 0) before it,
            // the newest after it.
            int only = slot(position == -1 ? 0 : size - 1);
            buzzLevel = buzz[only];
            buffetLevel = buffet[only];
            punchLevel = punch[only];
        } else {
            int a = slot(position);
            int b = slot(position + 1);
            // The times are strictly increasing, so the denominator is positive and the fraction
            // falls in [0, 1).
            double fraction = (double) (nanos - times[a]) / (times[b] - times[a]);
            buzzLevel = lerp(buzz[a], buzz[b], fraction);
            buffetLevel = lerp(buffet[a], buffet[b], fraction);
            punchLevel = lerp(punch[a], punch[b], fraction);
        }
        if (buzzLevel + buffetLevel + punchLevel < 1e-6) {
            return false;
        }

        // floorMod keeps the time base non-negative, even for negative nanos, and bounded, so the
        // double keeps sub-cycle precision at 38 Hz.
        double seconds = Math.floorMod(nanos, WRAP_NANOS) * 1e-9;
        double limit = MAX_TOTAL_DEG * scale;
        for (int axis = 0; axis < 3; axis++) {
            // A different seed per axis gives each axis its own uncorrelated noise stream.
            long seed = 0x9E3779B97F4A7C15L * (axis + 1);
            // Microbuzz: motor vibration, faintly richer than a single band.
            double buzz = buzzLevel * (0.7 * noise(seconds * BUZZ_HZ, seed)
                    + 0.3 * noise(seconds * BUZZ_HZ * 1.83, seed ^ 0x5DEECE66DL));
            // Wash buffet: lower-frequency disturbance.
            double buffet = buffetLevel * noise(seconds * BUFFET_HZ, seed ^ 0xB5297A4DL);
            // Collective punch kick.
            double punch = punchLevel * noise(seconds * PUNCH_HZ, seed ^ 0x68E31DA4L);
            double raw = (buzz + buffet + punch) * scale;
            // Axis 1 gets the reduced yaw share.
            if (axis == 1) {
                raw *= YAW_SHARE;
            }
            // The clamp scales with intensity; at intensity 2 the output is limited to ±2.4°.
            outDegrees[axis] = clamp(raw, -limit, limit);
        }
        return true;
    }

    /** Interpolation cell for a query time, or a sentinel: {@code -1} before, {@code -2} after history. */
    private int indexAt(long nanos) {
        // The caller guarantees size ≥ 1. With a single snapshot, one of the two sentinels always
        // returns, so the search is never reached.
        if (nanos <= times[slot(0)]) {
            return -1;
        }
        if (nanos >= times[slot(size - 1)]) {
            return -2;
        }
        int low = 0;
        int high = size - 1;
        // Invariant: times[low] ≤ nanos < times[high]. It ends on adjacent entries, and low is the
        // cell start.
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (times[slot(mid)] <= nanos) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private void push(long nanos, double buzzLevel, double buffetLevel, double punchLevel) {
        int slot;
        if (size < HISTORY) {
            slot = slot(size);
            size++;
        } else {
            slot = start;
            // When full, the write lands on the oldest slot and start moves forward, so logical
            // index 0 stays the oldest.
            start = (start + 1) % HISTORY;
        }
        times[slot] = nanos;
        buzz[slot] = buzzLevel;
        buffet[slot] = buffetLevel;
        punch[slot] = punchLevel;
    }

    private int slot(int index) {
        return (start + index) % HISTORY;
    }

    /** First-order approach with asymmetric attack/release time constants (seconds). */
    private static double approach(double current, double target, double dt) {
        if (dt <= 0.0) {
            return current;
        }
        // A rising level eases in with 0.03 s and a falling one with 0.2 s. Example: dt 0.01 s
        // while rising covers about 28% of the gap.
        double tau = target > current ? ATTACK_SECONDS : RELEASE_SECONDS;
        double next = current + (target - current) * (1.0 - Math.exp(-dt / tau));
        // Snapping near-zero values to 0 lets idle() settle instead of decaying forever.
        return Math.abs(next) < 1e-6 ? 0.0 : next;
    }

    /** C1 value noise with smoothstep blending over a splitmix64-style lattice hash. */
    static double noise(double x, long seed) {
        double floor = Math.floor(x);
        // The argument stays below one hour times about 70 Hz, which is well within long range.
        long cell = (long) floor;
        double f = x - floor;
        // The smoothstep weight has zero slope at each lattice point, which makes the noise C1
        // across cell edges.
        double s = f * f * (3.0 - 2.0 * f);
        return lerp(lattice(cell, seed), lattice(cell + 1, seed), s);
    }

    /** Uniform value in [-1, 1] at an integer lattice point. */
    private static double lattice(long cell, long seed) {
        long z = cell * 0x9E3779B97F4A7C15L + seed;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 53 bits give a double in [0, 1), which is then mapped to [-1, 1).
        return ((z >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }

    private static double lerp(double from, double to, double fraction) {
        return from + (to - from) * fraction;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }
}
