package de.synetra.propwash.sim;

/**
 * Propwash and vortex-ring-state per motor: a thrust loss and a noisy thrust shake, both scaled by a
 * weight that combines the wake and the vortex-ring contribution.
 */
final class PropWash {

    /**
     * Ornstein-Uhlenbeck noise state per motor, so the shake is correlated rather than white noise.
     */
    final double[] noise = new double[4];
    /**
     * Current weight per motor (wash and vortex ring state combined); log field and shake amplitude
     * share it.
     */
    final double[] weight = new double[4];
    /**
     * Vortex-ring weight per motor on its own (0 in clean air), log field only.
     */
    final double[] vrs = new double[4];

    private double noiseGain;
    private double noiseScale;

    /**
     * Derives the discrete O-U coefficients from the noise corner frequency and the timestep.
     */
    void configure(AirframeSpec spec, double dt) {
        // This is dt / (dt + tau) with tau = 1 / (2π·washNoiseHz). At dt 0.001 s and 10 Hz, tau ≈
        // 0.0159 and the gain ≈ 0.059. Both washNoiseHz and dt must be positive, or the gain is 0
        // and the next line divides by it.
        noiseGain = dt / (dt + 1.0 / (2.0 * Math.PI * spec.washNoiseHz));
        // With unit Gaussian input, this scale gives the process a stationary variance of exactly
        // 1 at any timestep: k·s²/(2 - k) = 1.
        noiseScale = Math.sqrt((2.0 - noiseGain) / noiseGain);
    }

    void reset() {
        for (int i = 0; i < 4; i++) {
            noise[i] = 0.0;
            weight[i] = 0.0;
            vrs[i] = 0.0;
        }
    }

    /**
     * Advances the noise by one step: four independent zero-mean O-U processes with the same gain.
     */
    void advanceNoise(SimRandom rng) {
        double gain = noiseGain;
        for (int i = 0; i < 4; i++) {
            noise[i] += gain * (noiseScale * rng.gauss() - noise[i]);
        }
    }

    /**
     * The strongest current propwash weight over all motors.
     */
    double maxOf() {
        return Math.max(Math.max(weight[0], weight[1]), Math.max(weight[2], weight[3]));
    }

    /**
     * Vortex-ring weight of one motor: a Gaussian bump centred at a sink speed equal to the induced
     * hover velocity, falling off with cross-flow speed, scaled by how loaded the prop is relative to
     * a quarter of the hover thrust. Pure and allocation-free.
     */
    static double vortexRingWeight(double previousThrust, double hoverThrust, double axialSpeed,
            double crossSpeed, double rho, double area, double ductGain) {
        // The thrust floor keeps vh above zero. Without it, the sink and cross divisions would
        // fail at zero or negative thrust.
        double thrust = previousThrust > 1e-4 ? previousThrust : 1e-4;
        double vh = Math.sqrt(thrust / (2.0 * rho * area * ductGain));
        double sink = -axialSpeed / vh;
        double cross = crossSpeed / vh;
        // The bump peaks where the sink speed equals vh (sink = 1). At sink 1.45, sinkNorm is 1
        // and the bump is e^-1 ≈ 0.37.
        double sinkNorm = (sink - 1.0) / 0.45;
        double crossNorm = cross / 0.8;
        // Load uses the raw thrust, not the floored one, so zero or negative thrust gives weight
        // 0. It saturates at a quarter of the hover thrust.
        double load = previousThrust > 0.0 ? Math.min(1.0, previousThrust / (0.25 * hoverThrust)) : 0.0;
        return StrictMath.exp(-(sinkNorm * sinkNorm) - (crossNorm * crossNorm)) * load;
    }

    /**
     * Turns the wake and vortex-ring weights of one motor into its thrust factor and stores both log
     * fields. The two weights combine like independent probabilities; the result scales both the
     * thrust loss and the noise amplitude.
     */
    double factor(int i, double vrsWeight, double wakeWeight, double scale, double loss, double noiseAmp) {
        // The two weights combine as 1 - (1 - a)(1 - b), so vrs 0.5 with wake 0.5 gives 0.75
        // before scale and the clamp.
        double w = SimMath.clamp01(scale * (1.0 - (1.0 - vrsWeight) * (1.0 - wakeWeight)));
        weight[i] = w;
        vrs[i] = vrsWeight;
        return (1.0 - loss * w) * (1.0 + noiseAmp * w * noise[i]);
    }
}
