/*
 * Renders flight-display values in two steps. A key method reduces a raw double or nanosecond
 * count to a long holding exactly what will be shown, and a matching text method turns that long
 * into the string, so equal keys always yield equal text. The shorthand methods simply chain the
 * two. NONE marks a missing or out-of-range value, and the text methods that test for it print a
 * placeholder instead. Unit-dependent keys pack the rounded number and a small unit or direction
 * flag into one long through withFlag, and the text side reads them back with valueOf and flagOf.
 */
package de.synetra.propwash.osd;

import de.synetra.propwash.race.RaceFormat;
import de.synetra.propwash.ui.SpeedUnit;

/**
 * Pure OSD value renderer: turns values into comparable keys and display text.
 */
public final class OsdFormat {
    /**
     * Placeholder printed by fixed, appendFixed, distanceText, altitudeText and varioText for a
     * NONE key.
     */
    public static final String UNKNOWN = "--";

    /**
     * Sentinel key for a missing value; withFlag passes it through unchanged, so packed keys keep
     * it too.
     */
    public static final long NONE = Long.MIN_VALUE;

    public static final int LAP_DECIMALS = 2;

    /**
     * Nanoseconds per lap key unit: with LAP_DECIMALS at 2 one tick is a hundredth of a second,
     * and lapText and deltaText multiply keys by this to get nanoseconds back.
     */
    private static final long NANOS_PER_LAP_TICK = 10_000_000L;
    private static final double ALTITUDE_DECIMAL_LIMIT = 100.0;
    private static final double LONG_DISTANCE_METERS = 1000.0;
    private static final double LONG_DISTANCE_FEET = 10000.0;
    private static final double VARIO_DEADBAND = 0.05;
    /**
     * Scale factors for 0 to 4 decimals; clampDigits limits every decimals argument to these
     * indices, so asking for 6 decimals behaves like 4.
     */
    private static final long[] POWERS =
        {1L, 10L, 100L, 1_000L, 10_000L};

    /**
     * Flags stored in the low three bits of packed keys; the distance, altitude and vario sets
     * reuse the same numbers, so a key only makes sense to the text method paired with the key
     * method that built it.
     */
    private static final int DISTANCE_METERS = 0;
    private static final int DISTANCE_KILOMETERS = 1;
    private static final int DISTANCE_FEET = 2;
    private static final int DISTANCE_MILES = 3;
    private static final int ALTITUDE_DECIMETERS = 0;
    private static final int ALTITUDE_METERS = 1;
    private static final int ALTITUDE_FEET = 2;
    private static final int VARIO_LEVEL = 0;
    private static final int VARIO_UP = 1;
    private static final int VARIO_DOWN = 2;
    /**
     * Packing multiplier: value * 8 + flag leaves room for flags 0 to 7.
     */
    private static final int KEY_FLAGS = 8;

    private OsdFormat() {
    }

    /**
     * Rounds half away from zero at the given decimal count and returns the scaled integer. For
     * example, quantize(-1.25, 1) scales 1.25 to 12.5, floors 13.0 and negates it to -13.
     * Non-finite input, and magnitudes at or above the limit, give NONE.
     */
    public static long quantize(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return NONE;
        }
        double scaled = Math.floor(Math.abs(value) * power(decimals) + 0.5);
        if (scaled >= 1.152921504606847E18) {
            return NONE;
        }
        long magnitude = (long) scaled;
        return value < 0.0 ? -magnitude : magnitude;
    }

    /**
     * Expects the decimals used for quantize; a different count shifts the decimal point.
     */
    public static String fixed(long quantized, int decimals) {
        return quantized == NONE ? UNKNOWN
            : appendFixed(new StringBuilder(12), quantized, decimals).toString();
    }

    /**
     * Writes the sign, the integer part, then exactly d fraction digits taken from the highest
     * place down so leading zeros survive: -1305 with 2 decimals splits into 13 and fraction 5,
     * printed as "-13.05". NONE is handled first, so Math.abs never sees Long.MIN_VALUE.
     */
    public static StringBuilder appendFixed(StringBuilder out, long quantized,
                                            int decimals) {
        if (quantized == NONE) {
            return out.append(UNKNOWN);
        }
        int d = clampDigits(decimals);
        long factor = POWERS[d];
        if (quantized < 0L) {
            out.append('-');
        }
        long magnitude = Math.abs(quantized);
        out.append(magnitude / factor);
        if (d > 0) {
            out.append('.');
            long fraction = magnitude % factor;
            for (long scale = factor / 10L; scale > 0L; scale /= 10L) {
                out.append((char) ('0' + fraction / scale % 10L));
            }
        }
        return out;
    }

    public static String decimal(double value, int decimals) {
        return fixed(quantize(value, decimals), decimals);
    }

    public static String integer(double value) {
        return fixed(quantize(value, 0), 0);
    }

    /**
     * Floors to whole seconds for durationText; negative, non-finite or over-limit input gives
     * NONE.
     */
    public static long durationKey(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0
            || seconds >= 4.611686018427388E18) {
            return NONE;
        }
        return (long) Math.floor(seconds);
    }

    /**
     * Shows mm:ss below 100 minutes and h:mm:ss from there on: 5999 s gives "99:59" while 6000 s
     * gives "1:40:00".
     */
    public static String durationText(long totalSeconds) {
        if (totalSeconds == NONE || totalSeconds < 0L) {
            return "--:--";
        }
        long minutes = totalSeconds / 60L;
        long secs = totalSeconds % 60L;

        StringBuilder out = new StringBuilder(8);
        if (minutes >= 100L) {
            out.append(minutes / 60L).append(':');
            appendTwoDigits(out, minutes % 60L);
        } else {
            appendTwoDigits(out, minutes);
        }
        out.append(':');
        appendTwoDigits(out, secs);
        return out.toString();
    }

    /**
     * Unlike durationText, minutes are unpadded until an hour has passed, and hours appear as soon
     * as they are nonzero: 65 s gives "1:05", 3725 s gives "1:02:05".
     */
    public static String recordingText(long totalSeconds) {
        if (totalSeconds == NONE || totalSeconds < 0L) {
            return "-:--";
        }
        long hours = totalSeconds / 3_600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long secs = totalSeconds % 60L;

        StringBuilder out = new StringBuilder(8);
        if (hours > 0L) {
            out.append(hours).append(':');
            appendTwoDigits(out, minutes);
        } else {
            out.append(minutes);
        }
        out.append(':');
        appendTwoDigits(out, secs);
        return out.toString();
    }

    public static String duration(double seconds) {
        return durationText(durationKey(seconds));
    }

    /**
     * Rounds a non-negative lap time to ticks through RaceFormat.roundedTicks; negative times give
     * NONE.
     */
    public static long lapKey(long nanos) {
        return nanos < 0L ? NONE
            : RaceFormat.roundedTicks(nanos, LAP_DECIMALS);
    }

    /**
     * Turns ticks back into nanoseconds for RaceFormat.time, passing -1 for NONE.
     */
    public static String lapText(long key) {
        return RaceFormat.time(key == NONE ? -1L
            : key * NANOS_PER_LAP_TICK, LAP_DECIMALS);
    }

    /**
     * Rounds the magnitude, then encodes a negative delta as the complement -(ticks + 1). A
     * negative delta that rounds to 0 ticks therefore still gets key -1 and stays distinct from a
     * positive 0.
     */
    public static long deltaKey(long nanos) {
        long ticks = RaceFormat.roundedTicks(Math.abs(nanos), LAP_DECIMALS);
        return nanos < 0L ? ~ticks : ticks;
    }

    /**
     * Inverts deltaKey: ~key recovers the ticks, and the extra -1 nanosecond keeps the value
     * passed on negative even when the ticks are 0.
     */
    public static String deltaText(long key) {
        long nanos = key < 0L
            ? -(~key * NANOS_PER_LAP_TICK) - 1L
            : key * NANOS_PER_LAP_TICK;
        return RaceFormat.delta(nanos, LAP_DECIMALS);
    }

    /**
     * Minutes since midnight; floorMod folds out-of-range input, so hour -1 becomes 23 and gives
     * key 1380 plus the minute.
     */
    public static long clockKey(int hour, int minute) {
        return Math.floorMod(hour, 24) * 60L + Math.floorMod(minute, 60);
    }

    /**
     * Reduces the key modulo one day before splitting it, e.g. 1439 gives "23:59".
     */
    public static String clockText(long key) {
        StringBuilder out = new StringBuilder(5);
        appendTwoDigits(out, Math.floorMod(key, 1_440L) / 60L);
        out.append(':');
        appendTwoDigits(out, Math.floorMod(key, 60L));
        return out.toString();
    }

    public static String clock(int hour, int minute) {
        return clockText(clockKey(hour, minute));
    }

    /**
     * Maps finite angles into [0, 360). Java's % keeps the dividend's sign, so negatives are
     * lifted by 360. The last check catches a tiny negative remainder whose sum rounds to exactly
     * 360.0. NaN and infinities come back unchanged.
     */
    public static double wrap360(double degrees) {
        if (!Double.isFinite(degrees)) {
            return degrees;
        }
        double wrapped = degrees % 360.0;
        if (wrapped < 0.0) {
            wrapped += 360.0;
        }
        return wrapped >= 360.0 ? 0.0 : wrapped;
    }

    /**
     * Result lies in (-180, 180]: 180 stays 180, 181 becomes -179.
     */
    public static double wrap180(double degrees) {

        double wrapped = wrap360(degrees);
        return wrapped > 180.0 ? wrapped - 360.0 : wrapped;
    }

    /**
     * Compass reading is 180 minus the heading, wrapped: heading 0 reads 180, heading 270 reads
     * 270.
     */
    public static double compassFromSimHeading(double simHeadingDeg) {
        return wrap360(180.0 - simHeadingDeg);
    }

    /**
     * Compass reading is the rotation plus 180, wrapped: 0 reads 180, 270 reads 90.
     */
    public static double compassFromYRot(double yRotDeg) {
        return wrap360(yRotDeg + 180.0);
    }

    /**
     * atan2(dx, -dz) puts 0 degrees along negative z and 90 along positive x; a zero vector has no
     * direction and returns 0.
     */
    public static double bearing(double dx, double dz) {
        if (dx == 0.0 && dz == 0.0) {
            return 0.0;
        }
        return wrap360(Math.toDegrees(Math.atan2(dx, -dz)));
    }

    /**
     * Rounds to whole degrees; the % 360 folds 359.6, which rounds to 360, back to 0.
     */
    public static long headingKey(double compassDeg) {
        if (!Double.isFinite(compassDeg)) {
            return NONE;
        }
        return Math.round(wrap360(compassDeg)) % 360L;
    }

    /**
     * Zero-pads to three digits, e.g. 7 gives "007" and 45 gives "045".
     */
    public static String headingText(long key) {
        if (key == NONE) {
            return "---";
        }
        StringBuilder out = new StringBuilder(3);
        if (key < 100L) {
            out.append('0');
        }
        if (key < 10L) {
            out.append('0');
        }
        return out.append(key).toString();
    }

    public static String heading(double compassDeg) {
        return headingText(headingKey(compassDeg));
    }

    /**
     * Clamps to [-1, 1] before scaling, so 1.5 gives 100; non-finite input gives 0.
     */
    public static int signedPercent(double fraction) {
        if (!Double.isFinite(fraction)) {
            return 0;
        }
        return (int) Math.round(Math.clamp(fraction, -1.0, 1.0) * 100.0);
    }

    /**
     * Only positive values get an explicit '+'; zero stays "0" and negatives keep their own minus.
     */
    public static String signedPercentText(long percent) {
        return percent > 0L ? "+" + percent : Long.toString(percent);
    }

    public static int percent(double fraction) {
        if (!Double.isFinite(fraction)) {
            return 0;
        }
        return (int) Math.round(Math.clamp(fraction, 0.0, 1.0) * 100.0);
    }

    /**
     * A finite measured value wins and is rounded; otherwise the estimate from link strength is
     * used.
     */
    public static int rssiDbm(double linkStrength, double measuredDbm) {
        return Double.isFinite(measuredDbm)
            ? (int) Math.round(measuredDbm) : rssiDbm(linkStrength);
    }

    /**
     * Square-root curve from -115 at strength 0 to -50 at 1: 0.25 gives -82.5, which Math.round
     * turns into -82. Non-finite strength counts as 0.
     */
    public static int rssiDbm(double linkStrength) {
        double lq = Double.isFinite(linkStrength)
            ? Math.clamp(linkStrength, 0.0, 1.0) : 0.0;
        return (int) Math.round(-115.0 + 65.0 * Math.sqrt(lq));
    }

    public static double speed(double metersPerSecond, SpeedUnit unit) {
        return unit.fromMetersPerSecond(metersPerSecond);
    }

    public static String speedUnit(SpeedUnit unit) {
        return unit.imperial() ? "MPH" : "KM/H";
    }

    /**
     * Picks the unit by magnitude. Imperial uses whole feet below 10000 ft, else tenths of the
     * long unit flagged as miles. Metric uses whole meters below 1000 m, else tenths flagged as
     * kilometres. Example: 850.4 m gives value 850, flag 0, key 6800.
     */
    public static long distanceKey(double meters, SpeedUnit unit) {
        if (!Double.isFinite(meters)) {
            return NONE;
        }
        if (unit.imperial()) {
            double feet = unit.lengthFromMeters(meters);
            return Math.abs(feet) >= LONG_DISTANCE_FEET
                ? withFlag(quantize(unit.longDistanceFromMeters(meters), 1),
                    DISTANCE_MILES)
                : withFlag(quantize(feet, 0), DISTANCE_FEET);
        }
        return Math.abs(meters) >= LONG_DISTANCE_METERS
            ? withFlag(quantize(unit.longDistanceFromMeters(meters), 1),
                DISTANCE_KILOMETERS)
            : withFlag(quantize(meters, 0), DISTANCE_METERS);
    }

    /**
     * Unpacks value and flag and prints with the decimals the flag implies; the default arm covers
     * DISTANCE_METERS.
     */
    public static String distanceText(long key) {
        if (key == NONE) {
            return UNKNOWN;
        }
        long value = valueOf(key);
        return switch (flagOf(key)) {
            case DISTANCE_KILOMETERS ->
                appendFixed(new StringBuilder(10), value, 1).append("KM").toString();
            case DISTANCE_MILES ->
                appendFixed(new StringBuilder(10), value, 1).append("MI").toString();
            case DISTANCE_FEET ->
                appendFixed(new StringBuilder(10), value, 0).append("FT").toString();
            default ->
                appendFixed(new StringBuilder(10), value, 0).append('M').toString();
        };
    }

    public static String distance(double meters, SpeedUnit unit) {
        return distanceText(distanceKey(meters, unit));
    }

    /**
     * Metric altitudes below 100 m keep one decimal and are flagged ALTITUDE_DECIMETERS: 12.34 m
     * gives value 123, shown as "12.3M". Higher metric values and all imperial values are whole
     * numbers.
     */
    public static long altitudeKey(double meters, SpeedUnit unit) {
        if (!Double.isFinite(meters)) {
            return NONE;
        }
        if (unit.imperial()) {
            return withFlag(quantize(unit.lengthFromMeters(meters), 0),
                ALTITUDE_FEET);
        }
        return Math.abs(meters) < ALTITUDE_DECIMAL_LIMIT
            ? withFlag(quantize(meters, 1), ALTITUDE_DECIMETERS)
            : withFlag(quantize(meters, 0), ALTITUDE_METERS);
    }

    public static String altitudeText(long key) {
        if (key == NONE) {
            return UNKNOWN;
        }
        long value = valueOf(key);
        return switch (flagOf(key)) {
            case ALTITUDE_FEET ->
                appendFixed(new StringBuilder(10), value, 0).append("FT").toString();
            case ALTITUDE_DECIMETERS ->
                appendFixed(new StringBuilder(10), value, 1).append('M').toString();
            default ->
                appendFixed(new StringBuilder(10), value, 0).append('M').toString();
        };
    }

    public static String altitude(double meters, SpeedUnit unit) {
        return altitudeText(altitudeKey(meters, unit));
    }

    /**
     * The flag holds direction * 2 plus 1 for imperial, so it spans 0 to 5. The value is the
     * rounded magnitude, and direction carries the sign. Converted rates within ±0.05 count as
     * level, so 0.04 prints a blank instead of an arrow.
     */
    public static long varioKey(double metersPerSecond, SpeedUnit unit) {
        if (!Double.isFinite(metersPerSecond)) {
            return NONE;
        }
        double value = unit.lengthFromMeters(metersPerSecond);
        int direction = value > VARIO_DEADBAND ? VARIO_UP
            : value < -VARIO_DEADBAND ? VARIO_DOWN : VARIO_LEVEL;
        return withFlag(quantize(Math.abs(value), 1),
            direction * 2 + (unit.imperial() ? 1 : 0));
    }

    /**
     * Splits the flag back into direction (flag / 2) and unit bit (flag & 1); a metric climb, flag
     * 2, prints an up arrow and "M/S".
     */
    public static String varioText(long key) {
        if (key == NONE) {
            return UNKNOWN;
        }
        int flag = flagOf(key);
        int direction = flag / 2;
        StringBuilder out = new StringBuilder(10);
        out.append(direction == VARIO_UP ? '↑'
            : direction == VARIO_DOWN ? '↓' : ' ');
        appendFixed(out, valueOf(key), 1);
        return out.append((flag & 1) != 0 ? "F/S" : "M/S").toString();
    }

    public static String vario(double metersPerSecond, SpeedUnit unit) {
        return varioText(varioKey(metersPerSecond, unit));
    }

    /**
     * Rounds to whole degrees without wrapping; non-finite input gives NONE.
     */
    public static long angleKey(double degrees) {
        return Double.isFinite(degrees) ? Math.round(degrees) : NONE;
    }

    /**
     * Writes a sign, or a blank for zero, then at least two digits: -5 gives "-05", 0 gives " 00".
     */
    public static String signedAngleText(long key) {
        if (key == NONE) {
            return UNKNOWN;
        }
        StringBuilder out = new StringBuilder(5);
        out.append(key > 0L ? '+' : key < 0L ? '-' : ' ');
        appendTwoDigits(out, Math.abs(key));
        return out.toString();
    }

    public static String signedAngle(double degrees) {
        return signedAngleText(angleKey(degrees));
    }

    public static String coordinates(double x, double y, double z) {
        return new StringBuilder(24).append(Math.round(x)).append(' ')
            .append(Math.round(y)).append(' ').append(Math.round(z)).toString();
    }

    /**
     * Rounds up, so any charge above a tiny threshold lights a segment: 0.51 of 10 gives 6. The
     * 1e-9 subtraction stops products landing a hair above a whole number from reaching the next
     * segment, so 0.5 of 10 gives 5. Non-finite charge or no segments gives 0.
     */
    public static int batteryBarSegments(double chargeFraction, int segments) {
        if (!Double.isFinite(chargeFraction) || segments <= 0) {
            return 0;
        }
        return (int) Math.ceil(Math.clamp(chargeFraction, 0.0, 1.0)
            * segments - 1.0e-9);
    }

    /**
     * Pads only 0 to 9; negatives and values of 10 or more are appended as they are.
     */
    public static StringBuilder appendTwoDigits(StringBuilder out, long value) {
        if (value >= 0L && value < 10L) {
            out.append('0');
        }
        return out.append(value);
    }

    /**
     * Packs value * 8 + flag; NONE passes through, so callers need no separate check.
     */
    private static long withFlag(long quantized, int flag) {
        return quantized == NONE ? NONE : quantized * KEY_FLAGS + flag;
    }

    /**
     * floorDiv and floorMod undo the packing for negative values too: -13 with flag 1 packs to
     * -103, which splits back into -13 and 1.
     */
    private static long valueOf(long key) {
        return Math.floorDiv(key, KEY_FLAGS);
    }

    private static int flagOf(long key) {
        return Math.floorMod(key, KEY_FLAGS);
    }

    private static double power(int decimals) {
        return POWERS[clampDigits(decimals)];
    }

    private static int clampDigits(int decimals) {
        return Math.clamp(decimals, 0, POWERS.length - 1);
    }
}
