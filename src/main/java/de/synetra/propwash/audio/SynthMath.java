package de.synetra.propwash.audio;

/**
 * Dependency-free DSP primitives: a sine lookup table, a tanh-class soft
 * clip for drive/saturation, a one-pole low-pass cutoff to coefficient
 * conversion, parameter-smoothing coefficients, and float-to-PCM16.
 *
 * <p>Everything here is pure, synchronous, and allocation-free. JDK-only.</p>
 *
 * <p>The sine table interpolates linearly over 4096 entries.</p>
 */
public final class SynthMath {

    /** Lookup-table resolution in bits (4096 entries). */
    public static final int TABLE_BITS = 12;
    /** Number of sine-table entries. */
    public static final int TABLE_SIZE = 1 << TABLE_BITS;

    /**
     * One extra entry repeats the start of the cycle, so SINE[index + 1] is valid at index
     * TABLE_SIZE − 1.
     */
    private static final float[] SINE = new float[TABLE_SIZE + 1];

    static {
        for (int i = 0; i <= TABLE_SIZE; i++) {
            SINE[i] = (float) Math.sin(2.0 * Math.PI * i / TABLE_SIZE);
        }
    }

    private SynthMath() {
        // Utility class — no instances.
    }

    /**
     * Fast {@code sin(2·π·cycles)} via linear-interpolated lookup table.
     * {@code cycles} is the phase in whole revolutions; the fractional part is
     * used, so callers may pass a continuously growing accumulator.
     */
    public static float sinCycles(double cycles) {
        // The long cast truncates toward zero, so negative phases leave a negative fraction that
        // is lifted by one.
        double fraction = cycles - (long) cycles;
        if (fraction < 0.0) {
            fraction += 1.0;
        }
        double position = fraction * TABLE_SIZE;
        int index = (int) position;
        // Adding 1.0 to a tiny negative fraction can round to exactly 1.0, which would index past
        // the last interval.
        if (index >= TABLE_SIZE) {
            index = TABLE_SIZE - 1;
        }
        float t = (float) (position - index);
        float a = SINE[index];
        return a + t * (SINE[index + 1] - a);
    }

    /**
     * tanh-class soft clip (Padé 3,2 rational tanh approximation), bounded to
     * {@code [-1, 1]}. Near-identity close to zero, saturating toward ±1 —
     * odd harmonic generation for drive.
     */
    public static float softClip(float x) {
        // At ±3 the rational form equals exactly ±1 (3 × 36 / 108), so the cut-off is continuous.
        if (x >= 3f) {
            return 1f;
        }
        if (x <= -3f) {
            return -1f;
        }
        float x2 = x * x;
        float y = x * (27f + x2) / (27f + 9f * x2);
        return y > 1f ? 1f : (y < -1f ? -1f : y);
    }

    /**
     * One-pole low-pass coefficient {@code a} for a target cutoff, where
     * {@code y[n] = y[n-1] + a·(x[n] − y[n-1])}. Cutoff is clamped into
     * {@code [1, 0.45 · sampleRate]}.
     */
    public static float onePoleCoefficient(double cutoffHz, int sampleRate) {
        double hz = Math.max(1.0, Math.min(cutoffHz, sampleRate * 0.45));
        return (float) (1.0 - Math.exp(-2.0 * Math.PI * hz / sampleRate));
    }

    /**
     * Per-sample one-pole smoothing coefficient for a parameter glide with a
     * time constant of {@code seconds} (time to ~63 %).
     */
    public static float smoothingCoefficient(double seconds, int sampleRate) {
        double s = Math.max(0.0001, seconds);
        // For example, 10 ms at 48 kHz gives 1 − e^(−1/480) ≈ 0.00208 per sample.
        return (float) (1.0 - Math.exp(-1.0 / (s * sampleRate)));
    }

    /** Convert a float sample in {@code [-1, 1]} to a 16-bit signed PCM short, clamped. */
    public static short toPcm16(float sample) {
        // NaN is the only value not equal to itself.
        float s = sample != sample ? 0f : sample; // NaN guard
        if (s > 1f) {
            s = 1f;
        } else if (s < -1f) {
            s = -1f;
        }
        // Scaling by 32767 maps −1 to −32767, so −32768 is never produced.
        return (short) Math.round(s * 32767f);
    }
}
