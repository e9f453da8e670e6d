package de.synetra.propwash.audio;

/**
 * Zavalishin state-variable filter (TPT form) — one pass yields simultaneous
 * low / band / high output, so a crossover costs a single filter instead of
 * independent low-pass + high-pass filters.
 *
 * Not thread-safe: keep one instance per signal path.
 */
public final class StateVariableFilter {

    private final int sampleRate;
    private float a1;
    private float a2;
    private float a3;
    private float k;          // 1 / Q
    private float ic1;
    private float ic2;
    private float low;
    private float band;
    private float high;

    public StateVariableFilter(int sampleRate) {
        this.sampleRate = sampleRate;
        // Default coefficients make process usable before the first setup call.
        setup(1_000.0, 0.707);
    }

    /** Recompute coefficients for a cutoff (Hz) and Q. */
    public void setup(double cutoffHz, double q) {
        // Keep the cutoff safely inside Nyquist and above DC.
        double fc = Math.max(10.0, Math.min(cutoffHz, sampleRate * 0.45));
        // Bilinear pre-warp. The 0.45 × sampleRate cap keeps the tangent finite, since it diverges
        // at Nyquist.
        double g = Math.tan(Math.PI * fc / sampleRate);
        // Q is floored at 0.1, so the damping k never exceeds 10.
        double kk = 1.0 / Math.max(0.1, q);
        double aa1 = 1.0 / (1.0 + g * (g + kk));
        double aa2 = g * aa1;
        this.k = (float) kk;
        this.a1 = (float) aa1;
        this.a2 = (float) aa2;
        this.a3 = (float) (g * aa2);
    }

    /**
     * Advance one input sample, after which {@link #low()}, {@link #band()}
     * and {@link #high()} hold the three outputs. If an integrator state
     * diverges or turns NaN, both states are reset to zero.
     */
    public void process(float input) {
        float v3 = input - ic2;
        float v1 = a1 * ic1 + a2 * v3;
        float v2 = ic2 + a2 * ic1 + a3 * v3;
        // Trapezoidal integrator update: each state becomes 2·v minus its previous value.
        ic1 = 2f * v1 - ic1;
        ic2 = 2f * v2 - ic2;
        // Divergence / NaN guard.
        if (!(Math.abs(ic1) < 1e6f) || !(Math.abs(ic2) < 1e6f)) {
            // Also reached for NaN, since NaN fails every comparison. This sample's outputs still
            // come from v1 and v2.
            ic1 = 0f;
            ic2 = 0f;
        }
        band = v1;
        low = v2;
        high = input - k * v1 - v2;
    }

    /** Low-pass output of the last processed sample. */
    public float low() {
        return low;
    }

    /** Band-pass output of the last processed sample. */
    public float band() {
        return band;
    }

    /** High-pass output of the last processed sample. */
    public float high() {
        return high;
    }

    /** Zero all integrator state and outputs. */
    public void reset() {
        ic1 = 0f;
        ic2 = 0f;
        low = 0f;
        band = 0f;
        high = 0f;
    }
}
