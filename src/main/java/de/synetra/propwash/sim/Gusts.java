package de.synetra.propwash.sim;

/** Three-axis gust state: Gaussian noise passed through a first-order low-pass with time
 *  constant TAU; the vertical axis gets half the amplitude. */
final class Gusts {
    static final double TAU = 1.2;

    double x, y, z;
    private double gain, scale;

    void configure(double updateDt) {
        // Discrete first-order low-pass. Example: updateDt 0.01 gives a gain of about 0.0083.
        gain = updateDt / (updateDt + TAU);
        // The filtered variance is gain/(2 - gain) times the input variance, so this factor makes
        // the steady-state spread equal sigma.
        scale = Math.sqrt((2 - gain) / gain);
    }

    void reset() { x = y = z = 0; }

    /** intensity scales the whole process; with zero spread no noise is drawn and the state
     *  decays toward zero. */
    void advance(SimRandom rng, double intensity, double windSpeed, double windScale) {
        // Example: intensity 1, windSpeed 5 and windScale 1 give sigma = 2.0.
        double sigma = intensity * (0.5 + 0.3 * windSpeed) * windScale;
        double tx = 0, ty = 0, tz = 0;
        if (sigma > 0) {
            double s = sigma * scale;
            tx = s * rng.gauss();
            ty = 0.5 * s * rng.gauss();
            tz = s * rng.gauss();
        }
        x += gain * (tx - x);
        y += gain * (ty - y);
        z += gain * (tz - z);
    }
}
