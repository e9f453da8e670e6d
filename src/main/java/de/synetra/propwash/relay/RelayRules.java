package de.synetra.propwash.relay;

/**
 * Regeln für Signalrepeater: Hop-Reichweite, die Zone abnehmender Qualität
 * vor der Reichweitengrenze und die Höchstzahl an Relays je Pfad.
 *
 * <p>Einheiten: Abstände in Blöcken; {@code reachFactor} ∈ [0,1];
 * {@code reachPenaltyDb} als Dämpfung in dB ≥ 0.
 */
public final class RelayRules {
    private RelayRules() {
    }

    /** Maximale Entfernung eines Funkhops zwischen zwei Punkten (geradlinig). */
    public static final double RANGE_BLOCKS = 128.0;
    /** Ab dieser Entfernung setzt die Reichweitenhaube ein. */
    public static final double FULL_RANGE_BLOCKS = 112.0;
    /** Obergrenze für Relays in einem Pfad. */
    public static final int MAX_RELAYS = 4;
    /** Standardanzahl erlaubter Relays. */
    public static final int DEFAULT_RELAYS = MAX_RELAYS;
    /** Höchstzahl der Relay-Kandidaten für die Pfadsuche. */
    public static final int MAX_CANDIDATES = 4 * MAX_RELAYS;

    /** Begrenzt die Relayanzahl auf den erlaubten Bereich 0…{@link #MAX_RELAYS}; 0 heißt kein Mesh-Pfad: nur direkte Verbindungen. */
    public static int clampRelays(int relays) {
        // Negative counts become 0 and counts above MAX_RELAYS become MAX_RELAYS.
        return Math.clamp(relays, 0, MAX_RELAYS);
    }

    /**
     * Reichweitenhauben-Faktor einer Hopdistanz: 1 bis {@link #FULL_RANGE_BLOCKS},
     * linear von 1 auf 0 bis {@link #RANGE_BLOCKS}, 0 ab dort sowie für negative
     * oder NaN-Abstände.
     */
    public static double reachFactor(double distance) {
        // NaN fails this comparison and so counts as out of reach.
        if (!(distance >= 0.0)) {
            return 0.0;
        }
        if (distance <= FULL_RANGE_BLOCKS) {
            return 1.0;
        }
        if (distance >= RANGE_BLOCKS) {
            return 0.0;
        }
        // Example: at 120 blocks (128 − 120) / 16 = 0.5.
        return (RANGE_BLOCKS - distance) / (RANGE_BLOCKS - FULL_RANGE_BLOCKS);
    }

    /** Dämpfung der Reichweitenhaube in dB (≥ 0); außerhalb der Reichweite +∞. */
    public static double reachPenaltyDb(double distance) {
        final double factor = reachFactor(distance);
        // Example: factor 0.5 gives about 6.02 dB and factor 1 gives 0 dB. Factor 0 gives +∞,
        // which drives any margin to −∞.
        return factor <= 0.0 ? Double.POSITIVE_INFINITY : -20.0 * Math.log10(factor);
    }

    /** Ob ein Abstand innerhalb von {@link #RANGE_BLOCKS} liegt. */
    public static boolean inReach(double distance) {
        // Half-open at the top, matching reachFactor being 0 at exactly RANGE_BLOCKS.
        return distance >= 0.0 && distance < RANGE_BLOCKS;
    }

    /**
     * Größte Pfadlänge, die mit {@code maxRelays} Relays überbrückt werden kann:
     * ein voller Hop je Relay plus einer.
     */
    public static double span(int maxRelays) {
        // Example: 0 relays give 128 blocks and 4 relays give 640.
        return (clampRelays(maxRelays) + 1) * RANGE_BLOCKS;
    }
}
