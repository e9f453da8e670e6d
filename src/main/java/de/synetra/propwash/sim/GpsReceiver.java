package de.synetra.propwash.sim;

/**
 * Simulierter GPS-Empfänger: verzögerte, verrauschte Messwerte für Position und
 * Geschwindigkeit, dazu Satellitenanzahl, Fix und HDOP abhängig von der Himmelssicht.
 */
final class GpsReceiver {

    /** Schrittweite in Sekunden. */
    static final double NAV_DT = 0.01d;

    /** Ein Messwert alle so vielen Schritte. */
    static final int SAMPLE_TICKS = 10;

    /** Verzögerung eines Messwerts, in Schritten. */
    static final int LATENCY_TICKS = 18;

    /** Mindestanzahl Satelliten für einen Fix. */
    static final int FIX_SATELLITES = 5;

    /** Sichtbare Satelliten bei freiem Himmel. */
    static final double OPEN_SKY_SATELLITES = 18.0d;

    /** Wie schnell Satelliten erfasst bzw. verloren werden, je Sekunde. */
    static final double ACQUIRE_PER_SECOND = 1.1d;
    static final double LOSE_PER_SECOND = 5.0d;

    /** Korrelationszeit der Positionsablage, in Sekunden. */
    static final double BIAS_TAU = 45.0d;

    /** Ablage und Rauschen in Metern bzw. Metern je Sekunde, vor der HDOP-Skalierung. */
    static final double BIAS_METERS = 1.3d;
    static final double NOISE_METERS = 0.4d;
    static final double VELOCITY_NOISE = 0.08d;

    /** Die Höhe ist ungenauer als die Lage. */
    static final double VERTICAL_FACTOR = 1.6d;

    /**
     * This must exceed LATENCY_TICKS, or the delayed slot would already be overwritten.
     */
    private static final int HISTORY = 32;

    private final double[] hx = new double[HISTORY];
    private final double[] hy = new double[HISTORY];
    private final double[] hz = new double[HISTORY];
    private final double[] hvx = new double[HISTORY];
    private final double[] hvy = new double[HISTORY];
    private final double[] hvz = new double[HISTORY];

    private final GaussMarkov biasX = new GaussMarkov();
    private final GaussMarkov biasY = new GaussMarkov();
    private final GaussMarkov biasZ = new GaussMarkov();
    private final GaussMarkov constellation = new GaussMarkov();

    private int head;
    private int filled;
    private long ticks;

    /** Geglättete Himmelssicht, 0 bis 1. */
    private double sky = 1.0d;

    /** Geglättete Zahl verfolgter Satelliten. */
    double tracked;
    int satellites;
    boolean fix;
    double hdop = 99.9d;

    /** Ob in diesem Schritt ein neuer Messwert vorliegt bzw. ob überhaupt einer gilt. */
    boolean sampleReady;
    boolean hasSample;
    double x;
    double y;
    double z;
    double vx;
    double vy;
    double vz;

    GpsReceiver() {
        biasX.configure(BIAS_TAU, NAV_DT);
        biasY.configure(BIAS_TAU, NAV_DT);
        biasZ.configure(BIAS_TAU, NAV_DT);
        constellation.configure(150.0d, NAV_DT);
    }

    void seed(SimRandom rng) {
        biasX.randomize(rng);
        biasY.randomize(rng);
        biasZ.randomize(rng);
        constellation.randomize(rng);
    }

    /**
     * Satellites, HDOP and biases are kept. With filled at 0, the next sample needs more than
     * LATENCY_TICKS new steps.
     */
    void clearHistory() {
        head = 0;
        filled = 0;
        hasSample = false;
        sampleReady = false;
    }

    /**
     * Verschiebt Verlauf und letzten Messwert, wenn der Ursprung der Welt verlegt wird.
     */
    void shift(double dx, double dy, double dz) {
        for (int i = 0; i < HISTORY; i++) {
            hx[i] += dx;
            hy[i] += dy;
            hz[i] += dz;
        }
        x += dx;
        y += dy;
        z += dz;
    }

    /** Sichtbare Satelliten bei einer Himmelssicht und einer Schwankung der Konstellation. */
    static double satellitesFor(double skyView, double constellation) {
        double sky = SimMath.clamp01(skyView);
        // Example: sky 0.5 with no fluctuation gives 18 · 0.5^1.6 ≈ 5.9 satellites.
        return Math.max(0.0d, (OPEN_SKY_SATELLITES + 1.5d * constellation) * Math.pow(sky, 1.6d));
    }

    /**
     * HDOP nach Satellitenanzahl, verschlechtert bei verdecktem Himmel; unter vier
     * Satelliten 99,9.
     */
    static double hdopFor(int satellites, double skyView) {
        if (satellites < 4) {
            return 99.9d;
        }
        // Example: 8 satellites under open sky give 0.55 + 22/64 ≈ 0.89. A fully blocked sky
        // multiplies that by 2.2.
        double base = 0.55d + 22.0d / (satellites * satellites);
        return base * (1.0d + 1.2d * (1.0d - SimMath.clamp01(skyView)));
    }

    /**
     * Ein Schritt: wahre Position und Geschwindigkeit aufzeichnen, Satelliten und HDOP
     * nachführen und, wenn fällig, einen verzögerten Messwert erzeugen.
     */
    void update(SimRandom rng, double skyView, double px, double py, double pz,
                double pvx, double pvy, double pvz) {
        ticks++;

        // head is advanced before writing, so it always points at the newest entry.
        head = (head + 1) % HISTORY;
        hx[head] = px;
        hy[head] = py;
        hz[head] = pz;
        hvx[head] = pvx;
        hvy[head] = pvy;
        hvz[head] = pvz;
        if (filled < HISTORY) {
            filled++;
        }

        // Himmelssicht langsam nachführen.
        double target = SimMath.finiteOr(skyView, 1.0);
        // 1/150 per 0.01 s step means a time constant of about 1.5 s.
        sky += (SimMath.clamp01(target) - sky) * Math.min(1.0d, 0.006666666666666667d);

        double visible = satellitesFor(sky, constellation.advance(rng));
        // Acquiring adds 0.011 satellites per step and losing removes 0.05, so signal is lost
        // faster than it returns.
        if (tracked < visible) {
            tracked = Math.min(visible, tracked + ACQUIRE_PER_SECOND * NAV_DT);
        } else {
            tracked = Math.max(visible, tracked - LOSE_PER_SECOND * NAV_DT);
        }
        // The epsilon keeps a value like 4.9999999 from rounding down to 4.
        satellites = (int) Math.floor(tracked + 1.0e-9d);
        fix = satellites >= FIX_SATELLITES;
        hdop = hdopFor(satellites, sky);

        // HDOP is capped at 6 for error scaling, so the 99.9 of a bad constellation gives at most
        // 7.8 m of bias.
        double sigma = BIAS_METERS * Math.min(hdop, 6.0d);
        // The biases keep evolving even without a fix, so a regained fix does not resume from a
        // stale offset.
        biasX.advance(rng);
        biasY.advance(rng);
        biasZ.advance(rng);

        sampleReady = false;
        if (!fix) {
            hasSample = false;
            return;
        }
        // A sample comes every 10 steps (0.1 s), and only once the history holds more than 18
        // entries.
        if (ticks % SAMPLE_TICKS != 0 || filled <= LATENCY_TICKS) {
            return;
        }

        // floorMod wraps negative indices. The sample reflects the state 18 steps (0.18 s)
        // earlier.
        int i = Math.floorMod(head - LATENCY_TICKS, HISTORY);
        double noise = NOISE_METERS * Math.min(hdop, 6.0d);
        double vNoise = VELOCITY_NOISE * Math.min(hdop, 6.0d);
        x = hx[i] + sigma * biasX.value + noise * rng.gauss();
        // The vertical factor scales both bias and noise.
        y = hy[i] + VERTICAL_FACTOR * (sigma * biasY.value + noise * rng.gauss());
        z = hz[i] + sigma * biasZ.value + noise * rng.gauss();
        vx = hvx[i] + vNoise * rng.gauss();
        vy = hvy[i] + VERTICAL_FACTOR * vNoise * rng.gauss();
        vz = hvz[i] + vNoise * rng.gauss();
        sampleReady = true;
        hasSample = true;
    }
}
