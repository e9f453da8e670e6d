/*
 * Turns doubles into chat components for tooltips and readouts. of and fixed scale the magnitude
 * by ten per decimal, round once, split the whole part from the fraction and pass both to one
 * translatable decimal key, so the separator comes from the language file. minutes renders m:ss,
 * and non-finite input gets a placeholder key.
 */
package de.synetra.propwash.content;

import net.minecraft.network.chat.Component;

/** Formatting helpers for tooltips and readouts. */
public final class Numbers {

    private static final String DECIMAL_KEY = "propwash.content.number.decimal";

    private Numbers() {
    }

    /** {@code value} with at most {@code maxDecimals} places, no trailing zeros. */
    public static Component of(double value, int maxDecimals) {
        if (!Double.isFinite(value)) {
            return Component.translatable("propwash.content.number.none");
        }
        // factor is ten to the power maxDecimals; zero or a negative count leaves it at 1, so the
        // value rounds to a whole number.
        long factor = 1;
        for (int i = 0; i < maxDecimals; i++) {
            factor *= 10;
        }
        long scaled = Math.round(Math.abs(value) * factor);
        long whole = scaled / factor;
        long fraction = scaled % factor;
        // The sign is kept only when something non-zero survives rounding: of(-0.004, 2) scales to
        // 0 and reads "0", not "-0".
        String sign = (value < 0 && scaled != 0) ? "-" : "";
        if (fraction == 0 || maxDecimals <= 0) {
            return Component.literal(sign + whole);
        }
        String digits = String.valueOf(fraction);
        // Leading zeros lost by String.valueOf come back here: of(1.05, 2) gives fraction 5,
        // padded to "05", so it reads 1.05 rather than 1.5.
        while (digits.length() < maxDecimals) {
            digits = "0" + digits;
        }
        while (digits.endsWith("0")) {
            digits = digits.substring(0, digits.length() - 1);
        }
        return Component.translatable(DECIMAL_KEY, sign + whole, digits);
    }

    /** Exactly {@code decimals} places, even when they are all zero. */
    public static Component fixed(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return Component.translatable("propwash.content.number.none");
        }
        long factor = 1;
        for (int i = 0; i < decimals; i++) {
            factor *= 10;
        }
        long scaled = Math.round(Math.abs(value) * factor);
        long whole = scaled / factor;
        String sign = (value < 0 && scaled != 0) ? "-" : "";
        if (decimals <= 0) {
            return Component.literal(sign + whole);
        }
        // Unlike of, zeros stay here: fixed(3.0, 2) pads fraction 0 to "00".
        String digits = String.valueOf(scaled % factor);
        while (digits.length() < decimals) {
            digits = "0" + digits;
        }
        return Component.translatable(DECIMAL_KEY, sign + whole, digits);
    }

    /** Minutes formatted as {@code m:ss}. */
    public static Component minutes(double minutes) {
        if (!Double.isFinite(minutes) || minutes < 0.0) {
            return Component.translatable("propwash.content.number.none");
        }
        // Round once, up front: 59.99 s must read "1:00" rather than the impossible "0:60".
        long total = Math.round(minutes * 60.0);
        long whole = total / 60;
        long rest = total % 60;
        return Component.literal(whole + ":" + (rest < 10 ? "0" : "") + rest);
    }
}
