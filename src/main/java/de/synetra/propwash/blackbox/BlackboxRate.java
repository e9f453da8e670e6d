package de.synetra.propwash.blackbox;

import java.util.Locale;

/**
 * The blackbox logging-rate presets, applied as a decimation of the FC loop
 * rate. Each step halves the frequency.
 */
public enum BlackboxRate {

    /**
     * The denominator doubles at each step: 1, 2, 4, 8.
     */
    FULL(1),
    HALF(2),
    QUARTER(4),
    EIGHTH(8);

    private final int denominator;

    BlackboxRate(int denominator) {
        this.denominator = denominator;
    }

    /** Keeps every Nth FC iteration ({@code 1} = every iteration). */
    public int denominator() {
        return denominator;
    }

    /** Config key ({@code full} / {@code half} / {@code quarter} /
     *  {@code eighth}). */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The effective iteration frequency for a given FC loop rate. Integer
     * division, floored at 1.
     */
    public int hz(int pidLoopHz) {
        // Example: 8000 Hz at EIGHTH → 1000 Hz. At 4 Hz, EIGHTH gives 0, which is floored to 1.
        return Math.max(1, pidLoopHz / denominator);
    }
}
