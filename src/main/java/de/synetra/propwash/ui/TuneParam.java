package de.synetra.propwash.ui;

import java.util.List;
import java.util.Locale;

/**
 * One tune parameter of the {@link TuneKeys} catalog: its value domain (range, step), how it is
 * shown (display scale, decimals, unit) and whether it can be switched Off.
 *
 * <p>Values are stored in the tune's own unit. A scaled parameter shows them multiplied, so a
 * stored 0.05 with scale 100 reads "5.0%". Enum choices are stored as the constant's ordinal and
 * toggles as 0/1.
 */
public final class TuneParam {

    /** How a value is edited. {@link #ENUM} stores an ordinal, {@link #BOOL} a 0/1 number. */
    public enum Kind {NUMBER, ENUM, BOOL}

    private final String key;
    private final Kind kind;
    private final double min;
    private final double max;
    private final double step;
    private final int displayDecimals;
    /** Factor from the stored value to the shown one. */
    private final double scale;
    private final String unit;
    /** Whether 0 means Off, below the otherwise valid {@code [min, max]} range. */
    private final boolean allowOff;
    private final List<? extends Enum<?>> constants;

    private TuneParam(String key, Kind kind, double min, double max, double step, int displayDecimals,
                      double scale, String unit, boolean allowOff, List<? extends Enum<?>> constants) {
        this.key = key;
        this.kind = kind;
        this.min = min;
        this.max = max;
        this.step = step;
        this.displayDecimals = displayDecimals;
        this.scale = scale;
        this.unit = unit;
        this.allowOff = allowOff;
        this.constants = constants;
    }

    // ── factories ────────────────────────────────────────────────────────────

    /** A plain number, shown as stored. */
    public static TuneParam number(String key, double min, double max, double step, int decimals, String unit) {
        return new TuneParam(key, Kind.NUMBER, min, max, step, decimals, 1.0, unit, false, List.of());
    }

    /** A number shown multiplied by {@code scale}; range and step are in the stored unit. */
    public static TuneParam scaled(String key, double min, double max, double step, int decimals,
                                   double scale, String unit) {
        return new TuneParam(key, Kind.NUMBER, min, max, step, decimals, scale, unit, false, List.of());
    }

    /** One of the constants of {@code type}, stored as its ordinal. */
    public static <E extends Enum<E>> TuneParam choice(String key, Class<E> type) {
        List<E> values = List.of(type.getEnumConstants());
        // The range covers every ordinal, so an enum with 3 constants gives 0 to 2.
        return new TuneParam(key, Kind.ENUM, 0, values.size() - 1, 1, 0, 1.0, "", false, values);
    }

    /** An on/off switch stored as 0 or 1. */
    public static TuneParam toggle(String key) {
        return new TuneParam(key, Kind.BOOL, 0, 1, 1, 0, 1.0, "", false, List.of());
    }

    /**
     * A lowpass cutoff in Hz, whole numbers from {@code min} to {@code max}; 0 is Off, as in the
     * flight controller's own filter settings.
     */
    public static TuneParam filter(String key, double min, double max, double step) {
        return new TuneParam(key, Kind.NUMBER, min, max, step, 0, 1.0, "Hz", true, List.of());
    }

    // ── domain ───────────────────────────────────────────────────────────────

    public String key() {
        return key;
    }

    public Kind kind() {
        return kind;
    }

    /** The enum constants of a choice, in ordinal order; empty for other kinds. */
    public List<? extends Enum<?>> constants() {
        return constants;
    }

    /** The lowest value that is not Off. */
    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    public double step() {
        return step;
    }

    /** Lower end of the slider: {@link #min()}, which is also where an Off value is drawn. */
    public double sliderMin() {
        return min;
    }

    /** Whether 0 is accepted as Off besides the {@code [min, max]} range. */
    public boolean allowOff() {
        return allowOff;
    }

    /** Whether {@code value} means Off. Only parameters that allow Off have one. */
    public boolean isOff(double value) {
        return allowOff && value <= 0;
    }

    /**
     * Clamps a value into the domain and snaps it to the step grid counted from {@link #min()}.
     * Enums round to the nearest ordinal, toggles to 0 or 1, and a non-positive value of a
     * parameter that allows Off becomes 0.
     */
    public double sanitize(double value) {
        if (kind == Kind.BOOL) {
            // Values of 0.5 and above count as on, as in the toggle's display.
            return value >= 0.5 ? 1 : 0;
        }
        if (isOff(value)) {
            return 0;
        }
        // The clamp comes after snapping, so a max off the grid stays reachable: 10 to 1998 in
        // steps of 10 snaps 1995 to 2000 and clamps it to 1998.
        double snapped = min + Math.rint((value - min) / step) * step;
        return Math.max(min, Math.min(max, snapped));
    }

    /**
     * Whether two values are the same setting once sanitized. The tolerance absorbs float
     * storage, so a stored 0.7f equals 0.7.
     */
    public boolean sameValue(double a, double b) {
        return Math.abs(sanitize(a) - sanitize(b)) < step * 1.0e-3;
    }

    /**
     * The sanitized value {@code direction} steps away. Where Off is allowed, stepping down from
     * the minimum turns it Off and stepping up from Off gives the minimum.
     */
    public double stepBy(double value, int direction) {
        if (allowOff) {
            if (isOff(value)) {
                return direction > 0 ? min : 0;
            }
            if (direction < 0 && value + direction * step < min) {
                return 0;
            }
        }
        return sanitize(value + direction * step);
    }

    // ── display ──────────────────────────────────────────────────────────────

    /** The unit shown after the number, empty for none. */
    public String unit() {
        return unit;
    }

    /** Decimal places of the shown number. */
    public int displayDecimals() {
        return displayDecimals;
    }

    /** The shown number for a stored value, e.g. 0.05 as 5 for a percent scale of 100. */
    public double display(double value) {
        return value * scale;
    }

    /** The stored value for a shown (typed) number; the inverse of {@link #display}. */
    public double fromDisplay(double shown) {
        return shown / scale;
    }

    /**
     * The shown number without unit, with {@link #displayDecimals()} places and a '.' separator
     * whatever the locale.
     */
    public String formatNumber(double value) {
        return String.format(Locale.ROOT, "%." + displayDecimals + "f", display(value));
    }
}
