package de.synetra.propwash.race;

/**
 * Formatting for race times and split deltas.
 *
 * <p>{@link #time} and {@link #delta} both derive from the same rounded tick count
 * ({@link #roundedTicks}).
 *
 * <p>{@link #time} renders seconds padded to full fraction digits ({@code 3.218},
 * {@code 1:05.004}) — never "5.0" instead of "5.000". Times that need a minutes
 * field zero-pad the seconds to two digits. Unset (negative) time is "--.---".
 */
public final class RaceFormat {

    /** Display precision for races: millisecond ticks. */
    public static final int DEFAULT_DECIMALS = 3;

    /** Finest supported precision; finer requests clamp here. */
    private static final int MAX_DECIMALS = 3;

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private RaceFormat() {
    }

    /** A race time: {@code 3.218}, {@code 0.000}, {@code 1:05.004}. */
    public static String time(long nanos) {
        return time(nanos, DEFAULT_DECIMALS);
    }

    /** A signed split: {@code +0.021}, {@code -0.012}, {@code +63.120}. */
    public static String delta(long nanos) {
        return delta(nanos, DEFAULT_DECIMALS);
    }

    /**
     * {@link #time} at {@code decimals} fraction digits; {@code 0} gives whole seconds
     * ({@code 3}, {@code 0}, {@code 1:05}). Unset time is "--" followed by a dash per
     * fraction digit.
     */
    public static String time(long nanos, int decimals) {
        // Requests outside 0..3 are clamped, e.g. 5 behaves as 3 and -1 as 0.
        int digits = clampDecimals(decimals);
        StringBuilder out = new StringBuilder(12);
        // Negative nanos mark an unset time. At 3 digits this prints "--.---", at 0 digits "--".
        if (nanos < 0) { // unset time
            out.append("--");
            if (digits > 0) {
                out.append('.').repeat('-', digits);
            }
            return out.toString();
        }
        long perSecond = pow10(digits);
        // Rounding happens once, before the split into minutes and seconds, so it can carry over.
        // For example 59_999_600_000 ns gives 60000 ticks, which prints "1:00.000" rather than
        // "59.1000".
        long ticks = roundedTicks(nanos, digits);
        // Example at 3 digits: 65_004_400_000 ns gives 65004 ticks, so 65 s, 1 minute, 5 seconds
        // and fraction 4, printed as "1:05.004".
        long totalSeconds = ticks / perSecond;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        if (minutes > 0) {
            out.append(minutes).append(':');
            // Seconds are padded to two digits only when a minutes field precedes them.
            if (seconds < 10) {
                out.append('0');
            }
        }
        out.append(seconds);
        appendFraction(out, ticks % perSecond, digits);
        return out.toString();
    }

    /** Whole seconds with a leading {@code +} or {@code -} and no minutes field: {@code +5.002}, {@code -0.184}. */
    public static String delta(long nanos, int decimals) {
        int digits = clampDecimals(decimals);
        long perSecond = pow10(digits);
        // The magnitude is rounded and the sign taken from the raw value, so ties round away from
        // zero on both sides. -400 ns therefore prints "-0.000" and 0 prints "+0.000".
        long ticks = roundedTicks(Math.abs(nanos), digits);
        StringBuilder out = new StringBuilder(10);
        // Never splits out minutes: 63.12 s prints "+63.120".
        out.append(nanos < 0 ? '-' : '+').append(ticks / perSecond);
        appendFraction(out, ticks % perSecond, digits);
        return out.toString();
    }

    /**
     * Rounds nanoseconds to ticks of {@code decimals} fraction digits, half up
     * (ties go toward positive infinity).
     */
    public static long roundedTicks(long nanos, int decimals) {
        // The unit is the tick length in nanos: 1_000_000 at 3 digits, 1_000_000_000 at 0.
        long unit = NANOS_PER_SECOND / pow10(clampDecimals(decimals));
        // floorDiv, not "/", keeps ties moving toward positive infinity for negative input too. At
        // 3 digits -1_500_000 ns becomes -1 tick and 1_500_000 ns becomes 2.
        return Math.floorDiv(nanos + unit / 2, unit);
    }

    private static void appendFraction(StringBuilder out, long fraction, int digits) {
        if (digits == 0) {
            return;
        }
        out.append('.');
        // Writes exactly "digits" characters, most significant first, keeping leading zeros. At 3
        // digits, fraction 4 becomes "004".
        for (long scale = pow10(digits - 1); scale > 0; scale /= 10) {
            out.append((char) ('0' + (fraction / scale) % 10));
        }
    }

    private static int clampDecimals(int decimals) {
        return Math.clamp(decimals, 0, MAX_DECIMALS);
    }

    /**
     * Digits are clamped to 0..3 before reaching here, so the result is at most 1000.
     */
    private static long pow10(int digits) {
        long value = 1;
        for (int i = 0; i < digits; i++) {
            value *= 10;
        }
        return value;
    }
}
