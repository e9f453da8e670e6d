package de.synetra.propwash.video;

/**
 * The transient camera reaction to a collision: the rendered camera is shaken a few degrees when
 * the rig has its speed sheared off.
 *
 * <p>A damped oscillation: an angle {@code A·e^(−t/τ)·sin(2π·f·t)} on pitch, with smaller shares
 * on roll and yaw. Amplitude grows with the speed lost, and several hits can overlap.
 * {@link #sample} rebuilds the shake deterministically from the seeds and the given time.
 *
 * <p>Not thread-safe.
 */
public final class ImpactJolt {
    /** Lost speed (m/s) below which nothing is kicked. */
    public static final double MIN_SPEED = 0.3;
    /** Degrees per m/s of lost speed. */
    public static final double DEG_PER_MPS = 0.45;
    /** Cap on any single starting amplitude (degrees). */
    public static final double MAX_DEG = 3.0;
    /** Decay time constant τ (seconds), envelope {@code A·e^(−t/τ)}. */
    public static final double DECAY_SECONDS = 0.11;
    /** Pitch ring frequency (Hz). */
    public static final double PITCH_HZ = 13.0;
    /** Roll ring frequency (Hz). */
    public static final double ROLL_HZ = 15.5;
    /** Yaw ring frequency (Hz). */
    public static final double YAW_HZ = 11.0;
    /** Roll amplitude as a share of the starting kick (0–1). */
    public static final double ROLL_SHARE = 0.6;
    /** Yaw amplitude as a share of the starting kick (0–1). */
    public static final double YAW_SHARE = 0.4;
    /** Seconds until a kick is dropped. */
    public static final double DURATION_SECONDS = 0.7;
    /** Concurrent ring buffer — hits past this overwrite the oldest. */
    public static final int SLOTS = 4;

    /**
     * Marks an unused slot, and every start time is compared against it, so a kick must never be
     * timed at Long.MIN_VALUE.
     */
    private static final long NONE = Long.MIN_VALUE;
    private static final double TWO_PI = 2.0 * Math.PI;

    private final long[] start = new long[SLOTS];
    private final double[] amplitude = new double[SLOTS];
    private final long[] seed = new long[SLOTS];
    private int next;
    private int hits;

    /** An empty shake (backed by {@link #reset}). */
    public ImpactJolt() {
        reset();
    }

    /** Discard every shake and the hit count. */
    public void reset() {
        for (int i = 0; i < SLOTS; i++) {
            start[i] = NONE;
            amplitude[i] = 0.0;
            seed[i] = 0L;
        }
        next = 0;
        hits = 0;
    }

    /**
     * Starting kick, in degrees, for a collision losing {@code speedLost} m/s — 0 below
     * {@link #MIN_SPEED} or for a non-finite value, otherwise linear gain capped at
     * {@link #MAX_DEG}.
     */
    public static double amplitude(double speedLost) {
        if (!Double.isFinite(speedLost) || speedLost < MIN_SPEED) {
            return 0.0;
        }
        // Example: 2 m/s lost gives 0.9°, and 10 m/s gives 4.5°, capped to 3°. At the 0.3 m/s
        // threshold the kick jumps from 0 to 0.135°.
        return Math.min(MAX_DEG, DEG_PER_MPS * speedLost);
    }

    /** {@code e^(−t/τ)} envelope over the kick's life — 1 at t=0, 0 outside 0..{@link #DURATION_SECONDS}. */
    public static double envelope(double seconds) {
        // The negated test also rejects NaN along with negative times.
        if (!(seconds >= 0.0) || seconds > DURATION_SECONDS) {
            return 0.0;
        }
        // At the 0.7 s cutoff this is about e^−6.4 ≈ 0.0017, so dropping the kick removes only a
        // tail under 0.2% of its start.
        return Math.exp(-seconds / DECAY_SECONDS);
    }

    /**
     * Start a fresh kick at time {@code nanos} for a collision losing {@code speedLost} m/s.
     * {@code seed} varies the direction of the kick. The oldest slot is reused once all are busy.
     *
     * @return whether anything was kicked (false below {@link #MIN_SPEED})
     */
    public boolean hit(long nanos, double speedLost, long seed) {
        double amp = amplitude(speedLost);
        if (amp <= 0.0) {
            return false;
        }
        int slot = next;
        // With 4 slots the fifth hit lands in slot 0 and replaces the oldest kick, even if that
        // kick is still ringing.
        next = (next + 1) % SLOTS;
        this.start[slot] = nanos;
        this.amplitude[slot] = amp;
        this.seed[slot] = seed;
        // Every accepted hit is counted, including those that overwrote a slot, so this can exceed
        // SLOTS.
        hits++;
        return true;
    }

    /** Collisions registered since the last {@link #reset}. */
    public int hits() {
        return hits;
    }

    /** The starting amplitude of the most recent hit, in degrees (0 if none). */
    public double lastAmplitude() {
        // floorMod turns −1 into SLOTS−1 when next has wrapped to 0. After 4 hits the newest kick
        // is in slot 3.
        return hits == 0 ? 0.0 : amplitude[Math.floorMod(next - 1, SLOTS)];
    }

    /** Whether any kick is still within {@link #DURATION_SECONDS} at {@code nanos}. */
    public boolean active(long nanos) {
        for (int slot = 0; slot < SLOTS; slot++) {
            // Kicks starting after the queried time are skipped, so sampling an earlier time
            // ignores later hits.
            if (start[slot] == NONE || nanos < start[slot]) {
                continue;
            }
            if ((nanos - start[slot]) * 1e-9 <= DURATION_SECONDS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shake at time {@code nanos}, in degrees — the summed damped oscillations scaled by
     * {@code intensity}, clamped to {@code ±3·intensity} per axis. All zero when nothing is active.
     *
     * @param outDegrees three slots receiving the X (pitch), Y (yaw) and Z (roll) shake in degrees
     * @param intensity  shake strength, clamped to 0–2; at 0 the shake is skipped entirely
     * @return whether anything above the noise floor was written
     */
    public boolean sample(long nanos, float intensity, double[] outDegrees) {
        // Zeroed first, so every false return still leaves zeros. outDegrees needs at least three
        // elements.
        outDegrees[0] = 0.0;
        outDegrees[1] = 0.0;
        outDegrees[2] = 0.0;
        // A NaN or infinite intensity acts as 0, and a negative one is also clamped to 0.
        float gain = Float.isFinite(intensity) ? Math.min(Math.max(intensity, 0f), 2f) : 0f;
        if (gain <= 0f) {
            return false;
        }
        boolean any = false;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (start[slot] == NONE || nanos < start[slot]) {
                continue;
            }
            double t = (nanos - start[slot]) * 1e-9;
            double a = envelope(t) * amplitude[slot] * gain;
            // A decayed or expired slot adds nothing and does not set any, so a fully faded shake
            // returns false.
            if (a < 1e-5) {
                continue;
            }
            // The multiply spreads low-bit differences into bits 40 and 41, so neighbouring seeds
            // can get different signs. Seed 0 leaves both signs positive. Pitch takes no seed
            // sign, so every kick opens with the same pitch direction.
            long seed = this.seed[slot] * 0x9E3779B97F4A7C15L;
            double rollSign = ((seed >>> 40) & 1L) == 0 ? 1.0 : -1.0;
            double yawSign = ((seed >>> 41) & 1L) == 0 ? 1.0 : -1.0;
            // pitch
            outDegrees[0] -= a * Math.sin(TWO_PI * PITCH_HZ * t);
            // yaw
            outDegrees[1] += a * YAW_SHARE * yawSign * Math.sin(TWO_PI * YAW_HZ * t);
            // roll: sign taken from a different bit of the mixed seed than yaw
            outDegrees[2] += a * ROLL_SHARE * rollSign * Math.sin(TWO_PI * ROLL_HZ * t);
            any = true;
        }
        if (!any) {
            return false;
        }
        // Overlapping kicks can sum past one kick's cap. Example: two fresh 3° kicks at gain 1
        // still come out within ±3°.
        double limit = MAX_DEG * gain;
        for (int axis = 0; axis < 3; axis++) {
            outDegrees[axis] = Math.max(-limit, Math.min(limit, outDegrees[axis]));
        }
        return true;
    }
}
