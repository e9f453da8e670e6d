package de.synetra.propwash.guide.training;

/**
 * Maßstab einer Übung, gewählt nach dem Radstand der Drohne.
 *
 * <p>{@link #geometry} skaliert Längen und Abstandsgrenzen, {@link #time} skaliert
 * Zeitgrenzen.</p>
 */
public record TrainingScale(String key, double geometry, double time) {

    /** Radstände darunter gelten als klein. */
    public static final int SMALL_WHEELBASE_MM = 100;
    /** Radstände darunter gelten als mittel. */
    public static final int MEDIUM_WHEELBASE_MM = 180;

    /**
     * Smaller craft get a smaller course (0.6) and more time (1.25).
     */
    public static final TrainingScale SMALL = new TrainingScale("small", 0.6, 1.25);
    public static final TrainingScale MEDIUM = new TrainingScale("medium", 0.8, 1.1);
    public static final TrainingScale FULL = new TrainingScale("full", 1.0, 1.0);

    /**
     * Both bounds are exclusive, and non-positive values fall through to FULL: 85 mm gives SMALL,
     * 120 mm gives MEDIUM, and 180 mm or 0 gives FULL.
     */
    public static TrainingScale of(int wheelbaseMm) {
        if (wheelbaseMm > 0 && wheelbaseMm < SMALL_WHEELBASE_MM) {
            return SMALL;
        }
        if (wheelbaseMm > 0 && wheelbaseMm < MEDIUM_WHEELBASE_MM) {
            return MEDIUM;
        }
        return FULL;
    }
}
