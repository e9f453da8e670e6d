package de.synetra.propwash.sim;

/** Gauß-Markov-Prozess erster Ordnung mit stationärer Varianz 1. */
final class GaussMarkov {

    private double phi;
    private double drive;
    /** Der aktuelle Wert, ungefähr auf ±1 normiert. */
    double value;

    /** Korrelationszeit {@code tauSeconds} bei Schrittweite {@code dt}, beide in Sekunden. */
    void configure(double tauSeconds, double dt) {
        // tau is raised to at least dt, so phi never drops below e^-1 and tau = 0 cannot divide by
        // zero. Example: tau 45 s and dt 0.01 s give phi ≈ 0.99978.
        phi = Math.exp(-dt / Math.max(dt, tauSeconds));
        // sqrt(1 − phi²) keeps the stationary variance at 1 for any phi.
        drive = Math.sqrt(Math.max(0d, 1d - phi * phi));
    }

    /** Zieht einen Startwert aus der stationären Verteilung. */
    void randomize(SimRandom rng) {
        value = rng.gauss();
    }

    double advance(SimRandom rng) {
        value = phi * value + drive * rng.gauss();
        return value;
    }
}
