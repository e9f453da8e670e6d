package de.synetra.propwash.guide.training;

/**
 * Sterngrenzen einer Lektion für Zeit oder Abstand.
 *
 * <p>Jede Grenze gilt inklusive. Die Grenzen werden mit dem Maßstab skaliert: Zeiten mit
 * {@link TrainingScale#time()}, Abstände mit {@link TrainingScale#geometry()}.</p>
 */
public record StarRule(Metric metric, double three, double two) {

    public enum Metric {
        /** Sekunden. */
        TIME,
        /** Abstand zum Pad, in Metern. */
        PAD_DISTANCE
    }

    /** Höchste Sternezahl. */
    public static final int MAX_STARS = 3;

    public StarRule {
        // The negated test also rejects NaN. If both limits are equal, two stars can never be
        // reached.
        if (!(three > 0.0 && two >= three)) {
            throw new IllegalArgumentException(
                    "Sterne-Grenzen falsch: " + three + " / " + two);
        }
    }

    /** Grenzen in Sekunden. */
    public static StarRule time(double three, double two) {
        return new StarRule(Metric.TIME, three, two);
    }

    public static StarRule padDistance(double three, double two) {
        return new StarRule(Metric.PAD_DISTANCE, three, two);
    }

    /** Dreisternegrenze auf dem gewählten Maßstab. */
    public double threeFor(TrainingScale scale) {
        return three * factor(scale);
    }

    /** Zweisternegrenze auf dem gewählten Maßstab. */
    public double twoFor(TrainingScale scale) {
        return two * factor(scale);
    }

    private double factor(TrainingScale scale) {
        return metric == Metric.TIME ? scale.time() : scale.geometry();
    }

    /**
     * Sterne für einen Messwert.
     *
     * @param value    Messwert in Sekunden bzw. Metern; ein nicht endlicher Wert ergibt
     *                 einen Stern
     * @param assisted mit Hilfe gibt es höchstens einen Stern
     */
    public int stars(double value, TrainingScale scale, boolean assisted) {
        // Never returns 0, so a counted run always earns at least one star.
        if (!Double.isFinite(value)) return 1;
        // The 1e-9 tolerance keeps a value equal to a limit from missing it through rounding.
        // Example: time limits of 10 and 15 become 12.5 and 18.75 on SMALL, so 13 s earns two
        // stars.
        int stars = value <= threeFor(scale) + 1e-9 ? 3
                : value <= twoFor(scale) + 1e-9 ? 2 : 1;
        return assisted ? Math.min(1, stars) : stars;
    }
}
