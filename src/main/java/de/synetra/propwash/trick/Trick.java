package de.synetra.propwash.trick;

/**
 * Ein erkannter Trick.
 * <p>
 * Bei Linien kodiert der Betrag die Anzahl der Bestandteile. Der
 * Startzeitpunkt ist bei Kombinationen der Start des ersten
 * enthaltenen Moves; ohne Angabe gleich dem Zeitpunkt.
 */
public record Trick(TrickType type, double time, double magnitude, double minClearance,
                    double start) {
    /**
     * With no separate start given, start equals time, so the trick counts as instantaneous
     * wherever start() is used.
     */
    public Trick(final TrickType type, final double time, final double magnitude, final double minClearance) {
        this(type, time, magnitude, minClearance, time);
    }
}
