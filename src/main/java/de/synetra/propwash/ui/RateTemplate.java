package de.synetra.propwash.ui;

import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.RatesType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A rate preset: one-click rate starting points.
 *
 * <p>The ACTUAL presets carry a center rate, a {@code maxRateDps} line and an
 * Actual-expo line per axis. The classic Betaflight preset uses RC rate, super
 * rate and RC expo. Roll and pitch share one set of values, yaw has its own.
 *
 * <p>Selecting one only sets the rates group (type plus the preset's values).
 * Deadbands stay whatever the user set.
 */
public enum RateTemplate {
    /**
     * Each constant passes the type, then the roll/pitch values, then the yaw values. actual()
     * takes the center rate, maxRateDps and Actual expo, in that order.
     */
    STANDARD(RatesType.ACTUAL,
            actual(70, 670, 0.00), actual(70, 670, 0.00)),
    GENTLE(RatesType.ACTUAL,
            actual(60, 400, 0.30), actual(60, 330, 0.20)),
    FREESTYLE(RatesType.ACTUAL,
            actual(70, 720, 0.50), actual(70, 600, 0.40)),
    RACING(RatesType.ACTUAL,
            actual(150, 700, 0.20), actual(120, 550, 0.10)),
    CINE(RatesType.ACTUAL,
            actual(40, 300, 0.40), actual(30, 200, 0.30)),
    /**
     * classic() takes the RC rate, super rate and RC expo, in that order. Roll/pitch and yaw get
     * the same values here.
     */
    CLASSIC(RatesType.BETAFLIGHT,
            classic(1.0, 0.70, 0.00), classic(1.0, 0.70, 0.00));

    private final RatesType type;
    private final Map<String, Double> rollPitchRate;
    private final Map<String, Double> yaw;

    RateTemplate(RatesType type, Map<String, Double> rollPitchRate, Map<String, Double> yaw) {
        this.type = type;
        this.rollPitchRate = rollPitchRate;
        this.yaw = yaw;
    }

    public RatesType type() {
        return type;
    }

    /** The chooser label. */
    public String translationKey() {
        return "propwash.ui.rates.preset." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Full lines of this preset: the type plus the per-axis values.
     */
    public Map<String, Float> tuneValues() {
        Map<String, Float> out = new LinkedHashMap<>();
        // The type is stored as its ordinal, so reordering the RatesType constants changes which
        // type a stored value selects.
        out.put("rates.type", (float) type.ordinal());
        for (Axis axis : Axis.values()) {
            // Every axis except YAW reads the shared roll/pitch map.
            Map<String, Double> source = axis == Axis.YAW ? yaw : rollPitchRate;
            for (Map.Entry<String, Double> e : source.entrySet()) {
                // The output keeps insertion order: the type first, then per axis the keys in the
                // order actual()/classic() put them. Values are narrowed from double to float.
                out.put(TuneKeys.rateKey(axis, e.getKey()), e.getValue().floatValue());
            }
        }
        return out;
    }

    /**
     * A copy of {@code tune} with this preset applied: the rates group is reset
     * (except the deadbands), then the type and the other lines are set, and the
     * maxRateDps lines come last.
     */
    public Map<String, Float> apply(Map<String, Float> tune, Map<String, Float> defaults) {
        // Deadbands are kept; every other rates line is reset before the preset is set.
        Map<String, Float> out = TuneEdits.resetWhere(tune,
                key -> key.startsWith("rates.") && !key.equals("rates.rcDeadband") && !key.equals("rates.yawDeadband"));
        // Pass one sets the type and every non-maxRateDps line. Each set works on the result of
        // the one before, so this order is what apply() promises.
        for (Map.Entry<String, Float> e : tuneValues().entrySet()) {
            if (e.getKey().endsWith(".maxRateDps")) {
                continue; // set in the pass below, after the other lines
            }
            out = TuneEdits.set(out, defaults, e.getKey(), e.getValue());
        }
        // Pass two sets only the maxRateDps lines, after everything else. tuneValues() builds a
        // fresh map on each call.
        for (Map.Entry<String, Float> e : tuneValues().entrySet()) {
            if (e.getKey().endsWith(".maxRateDps")) {
                out = TuneEdits.set(out, defaults, e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /**
     * True when every one of this preset's lines equals {@code tune} (missing
     * lines compare at their {@code defaults} value).
     */
    public boolean matches(Map<String, Float> tune, Map<String, Float> defaults) {
        for (Map.Entry<String, Float> e : tuneValues().entrySet()) {
            TuneParam p = TuneKeys.param(e.getKey());
            double v = TuneEdits.value(tune, defaults, e.getKey());
            // A key with no known parameter means the preset never matches. Values compare through
            // sameValue, not exact equality, and the type ordinal is checked too.
            if (p == null || !p.sameValue(v, e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * LinkedHashMap fixes the key order that tuneValues() and apply() walk.
     */
    private static Map<String, Double> actual(double center, double max, double expo) {
        Map<String, Double> m = new LinkedHashMap<>();
        m.put("centerRateDps", center);
        m.put("maxRateDps", max);
        m.put("actualExpo", expo);
        return m;
    }

    private static Map<String, Double> classic(double rcRate, double superRate, double expo) {
        Map<String, Double> m = new LinkedHashMap<>();
        m.put("rcRate", rcRate);
        m.put("superRate", superRate);
        m.put("rcExpo", expo);
        return m;
    }
}
