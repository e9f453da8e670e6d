package de.synetra.propwash.ui;

import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.RateCurve;
import de.synetra.propwash.sim.RateCurves;
import de.synetra.propwash.sim.RatesType;

import java.util.Map;

/**
 * Reine Mathematik des Rate-Diagramms: Skalen, Pixelachsen, Abtastung.
 */
public final class RateGraph {
    /** Mögliche Skalenendwerte in Grad/s. */
    private static final double[] NICE_STEPS = {100, 200, 300, 400, 500, 600, 800, 1000, 1200, 1500, 2000};

    private RateGraph() {
    }

    /** Rates-Typ aus dem Tune; Werte außerhalb des Bereichs werden auf den nächsten Typ geklemmt. */
    public static RatesType type(Map<String, Float> tune, Map<String, Float> defaults) {
        RatesType[] all = RatesType.values();
        int i = (int) Math.rint(TuneEdits.value(tune, defaults, "rates.type"));
        // Rounds half to even, so 2.5 gives index 2 and 2.6 gives 3; NaN casts to 0, the first
        // type.
        return all[Math.max(0, Math.min(all.length - 1, i))];
    }

    public static RateCurve axisRates(Map<String, Float> tune, Map<String, Float> defaults, Axis axis) {
        RateCurve r = new RateCurve();
        r.rcRate = TuneEdits.value(tune, defaults, TuneKeys.rateKey(axis, "rcRate"));
        r.superRate = TuneEdits.value(tune, defaults, TuneKeys.rateKey(axis, "superRate"));
        r.rcExpo = TuneEdits.value(tune, defaults, TuneKeys.rateKey(axis, "rcExpo"));
        r.centerRateDps = TuneEdits.value(tune, defaults, TuneKeys.rateKey(axis, "centerRateDps"));
        r.maxRateDps = TuneEdits.value(tune, defaults, TuneKeys.rateKey(axis, "maxRateDps"));
        r.actualExpo = TuneEdits.value(tune, defaults, TuneKeys.rateKey(axis, "actualExpo"));
        r.sanitize();
        return r;
    }

    public static double rate(RatesType type, RateCurve rates, double stick) {
        return RateCurves.rateDps(type, rates, stick);
    }

    /** Betrag der maximalen Rate. */
    public static double maxRate(RatesType type, RateCurve rates) {
        return Math.abs(RateCurves.maxRateDps(type, rates));
    }

    /**
     * Kleinste runde Skala, die den Wert mit 5 Prozent Luft zeigt; sonst die größte.
     */
    public static double niceScale(double maxAbsDps) {
        // Example: 760 dps gives target 798 and scale 800; 980 gives 1029 and 1200. Above about
        // 1905 the result is 2000; a non-finite value gives 100.
        double target = Double.isFinite(maxAbsDps) ? Math.abs(maxAbsDps) * 1.05 : 0;
        for (double step : NICE_STEPS) {
            if (step >= target) {
                return step;
            }
        }
        return NICE_STEPS[NICE_STEPS.length - 1];
    }

    /** Abstand der Hilfslinien je nach Skala: 50, 100, 250 oder 500 Grad/s. */
    public static double gridStep(double scale) {
        if (scale <= 200) {
            return 50;
        }
        if (scale <= 600) {
            return 100;
        }
        if (scale <= 1200) {
            return 250;
        }
        return 500;
    }

    /** Stick -1 bis 1 auf die Breite {@code [left, left+width)}. */
    public static int xPixel(double stick, int left, int width) {
        double s = Math.max(-1, Math.min(1, Double.isFinite(stick) ? stick : 0));
        // -1 maps to left and 1 to left+width-1; with width 101, stick 0 lands at left+50.
        int x = left + (int) Math.round((s + 1) * 0.5 * (width - 1));
        return Math.max(left, Math.min(left + width - 1, x));
    }

    /** Kehrwert von {@link #xPixel}: welcher Stick liegt unter dem Mauszeiger? */
    public static double stickAt(int x, int left, int width) {
        if (width <= 1) {
            return 0;
        }
        // Inverse for the same width: x = left+50 with width 101 gives 0; width 1 or less would
        // divide by zero.
        return Math.max(-1, Math.min(1, 2.0 * (x - left) / (width - 1) - 1));
    }

    /**
     * Rate auf eine Pixelzeile abgebildet, geklemmt auf {@code [top, top+height)}.
     *
     * <p>Niedriger Pixelwert = hohe Rate; Rate 0 liegt in der Mitte.
     */
    public static int yPixel(double rateDps, double scale, int top, int height) {
        double r = Double.isFinite(rateDps) ? rateDps : 0;
        double half = (height - 1) * 0.5;
        double normalized = scale > 0 ? Math.max(-1, Math.min(1, r / scale)) : 0;
        // Example: height 101, scale 800, rate 400 gives half 50, normalized 0.5, y = top+25;
        // rates beyond the scale sit on the edge, and a scale of 0 or less puts every rate in the
        // middle.
        int y = top + (int) Math.round(half - normalized * half);
        return Math.max(top, Math.min(top + height - 1, y));
    }

    /** Gleichmäßig verteilte Raten über den Stickbereich -1 bis 1, mindestens zwei. */
    public static double[] samples(RatesType type, RateCurve rates, int count) {
        int n = Math.max(2, count);
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            // i = 0 gives exactly -1 and i = n-1 exactly 1; n is at least 2 so n-1 is never zero.
            double stick = -1 + 2.0 * i / (n - 1);
            out[i] = rate(type, rates, stick);
        }
        return out;
    }
}
