/*
 * Splits a frame's mass among arms, plate and duct, and the constructor enforces that each share
 * is in [0, 1] and that the shares sum to 1. `OPEN` gives the duct no share, while `DUCTED` gives
 * it half.
 */
package de.synetra.propwash.api.part;

/**
 * Massenanteile von Armen, Rahmenplatte und Kanal. Jeder Anteil liegt zwischen
 * 0 und 1, zusammen ergeben sie 1.
 */
public record MassSplit(double arms, double plate, double duct) {

    public static final MassSplit OPEN = new MassSplit(0.60, 0.40, 0.0);
    public static final MassSplit DUCTED = new MassSplit(0.20, 0.30, 0.50);

    public MassSplit {
        // The whole range test is negated as one expression so that NaN in any share fails.
        if (!(arms >= 0 && arms <= 1 && plate >= 0 && plate <= 1 && duct >= 0 && duct <= 1)) {
            throw new IllegalArgumentException("Massenanteile müssen zwischen 0 und 1 liegen: "
                + arms + ", " + plate + ", " + duct);
        }
        // The sum may differ from 1 by at most 0.001 to allow for floating-point error. Example:
        // 0.33 + 0.33 + 0.33 = 0.99 is rejected.
        if (Math.abs(arms + plate + duct - 1.0) > 0.001) {
            throw new IllegalArgumentException("Massenanteile müssen zusammen 1 ergeben: " + (arms + plate + duct));
        }
    }
}
