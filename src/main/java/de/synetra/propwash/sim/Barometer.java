package de.synetra.propwash.sim;

/**
 * A barometric altimeter: truth + slow Gauss-Markov drift + prop-wash ground
 * effect + dynamic-pressure error + per-sample noise, passed through a
 * first-order low-pass that seeds to the first sample.
 */
final class Barometer {

    /** White altitude noise in metres (sigma). */
    static final double NOISE_METERS = 0.3;
    /** Slow-drift amplitude in metres. */
    static final double DRIFT_METERS = 0.35;
    /** Slow-drift correlation time in seconds. */
    static final double DRIFT_TAU = 30.0;
    /** Altitude-filter time constant in seconds. */
    static final double LAG_SECONDS = 0.1;
    /** Dynamic-pressure reading error, metres per (m/s)^2 of airspeed. */
    static final double DYNAMIC_PRESSURE_GAIN = 1.0 / 250.0;
    /** Prop-wash ground effect: the reading drops by up to this much near the
     *  ground, scaled by the thrust ratio. */
    static final double GROUND_BIAS_METERS = 0.45;
    /** Height scale of the ground-effect error. */
    static final double GROUND_SCALE_HEIGHT = 0.5;
    /** Extra altitude noise near the ground, metres at full thrust and 0 m AGL. */
    static final double GROUND_NOISE_METERS = 0.2;
    /** Extra altitude noise under prop wash, metres at full wash. */
    static final double WASH_NOISE_METERS = 0.3;

    /** Slow drift source. */
    private final GaussMarkov drift = new GaussMarkov();
    /**
     * When false, the next sample seeds the filter directly.
     */
    private boolean primed;

    /** The raw reading of the last update. */
    double raw;
    /** The filtered altitude of the last update. */
    double altitude;

    Barometer() {
        // The drift steps at 0.01 s, matching the sample period assumed by the lag.
        drift.configure(DRIFT_TAU, 0.01);
    }

    /** Seed the drift from the given stream. */
    void seed(SimRandom rng) {
        drift.randomize(rng);
    }

    /** The filter re-seeds on the next sample. */
    void reset() {
        primed = false;
    }

    /** Move both the raw reading and the filtered altitude by dy. */
    void shift(double dy) {
        // Moving both together keeps the filter from seeing the offset as a step.
        raw += dy;
        altitude += dy;
    }

    /** The ground-effect error: zero from 4 m up, reads low near the ground. */
    static double groundError(double heightAboveGround, double thrustRatio) {
        // Written negated so that NaN also yields no ground error.
        if (!(heightAboveGround < 4.0)) {
            return 0.0;
        }
        double h = Math.max(0.0, heightAboveGround);
        // At 0 m with thrust ratio 1 the reading drops 0.45 m; at 0.5 m it drops about 0.166 m.
        return -GROUND_BIAS_METERS * SimMath.clamp(thrustRatio, 0.0, 2.0) * Math.exp(-h / GROUND_SCALE_HEIGHT);
    }

    /** Dynamic-pressure reading error, metres, for an airspeed in m/s (capped at 60). */
    static double dynamicPressureError(double airspeed) {
        double v = Math.min(60.0, Math.max(0.0, airspeed));
        // Airspeed is clamped to [0,60]; 20 m/s reads 1.6 m high.
        return DYNAMIC_PRESSURE_GAIN * v * v;
    }

    /**
     * Take one sample and return the filtered altitude.
     *
     * @param rng                the sensor stream
     * @param trueY              the craft's true altitude (m)
     * @param airspeed           the craft's true speed through the air (m/s)
     * @param heightAboveGround  metres to the ground under the craft; NaN or
     *                           Infinity for free space
     * @param thrustRatio        thrust over hover thrust
     * @param propWash           the prop-wash strength there, ~[0,1]
     */
    double update(SimRandom rng, double trueY, double airspeed,
                  double heightAboveGround, double thrustRatio, double propWash) {
        // Unknown height counts as infinite, which gives no wash noise and no ground error.
        double h = Double.isFinite(heightAboveGround) ? Math.max(0.0, heightAboveGround) : Double.POSITIVE_INFINITY;
        double wash = Double.isFinite(h)
                ? Math.exp(-h / 1.0) * SimMath.clamp01(thrustRatio)
                : 0.0;
        double noiseMeters = NOISE_METERS + GROUND_NOISE_METERS * wash
                + WASH_NOISE_METERS * SimMath.clamp01(propWash);
        raw = trueY + DRIFT_METERS * drift.advance(rng) + groundError(h, thrustRatio)
                + dynamicPressureError(airspeed) + noiseMeters * rng.gauss();
        if (!primed) {
            altitude = raw;
            primed = true;
        } else {
            // First-order lag: dt / (dt + LAG_SECONDS) at a 0.01 s sample period.
            altitude += (raw - altitude) * 0.09090909090909091;
        }
        return altitude;
    }
}
