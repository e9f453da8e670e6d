package de.synetra.propwash.sim;

import java.util.Arrays;

/**
 * Snag state as a point field: scalar linear and quadratic strengths on a small
 * fixed set of points, per-rotor prop loads and a hold value. None of these
 * carries a direction.
 */
public final class SnagField {

    /** Points in the field; the last one is {@link #CENTER}. */
    public static final int POINTS = 5;
    /**
     * Index 4, the last point.
     */
    public static final int CENTER = POINTS - 1;
    public static final double MAX_LINEAR = 200.0;
    public static final double MAX_QUADRATIC = 50.0;
    public static final double MAX_HOLD = 50.0;
    public static final double MAX_PROP_LOAD = 10.0;

    public final double[] linear = new double[POINTS];
    public final double[] quadratic = new double[POINTS];
    public final double[] propLoad = new double[4];
    public double hold;

    /**
     * True when any value is positive; zero, negative and NaN entries all count as inactive,
     * because NaN > 0 is false.
     */
    public boolean active() {
        if (hold > 0.0) {
            return true;
        }
        for (int i = 0; i < POINTS; i++) {
            if (linear[i] > 0.0 || quadratic[i] > 0.0) {
                return true;
            }
        }
        for (int i = 0; i < propLoad.length; i++) {
            if (propLoad[i] > 0.0) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        Arrays.fill(linear, 0.0);
        Arrays.fill(quadratic, 0.0);
        Arrays.fill(propLoad, 0.0);
        hold = 0.0;
    }

    /**
     * Overwrites every field of dst in place. The array lengths always match because all instances
     * build the same fixed-size arrays.
     */
    public void copyTo(SnagField dst) {
        System.arraycopy(linear, 0, dst.linear, 0, POINTS);
        System.arraycopy(quadratic, 0, dst.quadratic, 0, POINTS);
        System.arraycopy(propLoad, 0, dst.propLoad, 0, propLoad.length);
        dst.hold = hold;
    }

    /**
     * Each entry is read from src before the same entry is written, so src may be this instance.
     * Results are bounded to 0..the matching MAX_ constant.
     */
    void sanitizeFrom(SnagField src) {
        for (int i = 0; i < POINTS; i++) {
            linear[i] = SimMath.sanitize(src.linear[i], 0.0, MAX_LINEAR, 0.0);
            quadratic[i] = SimMath.sanitize(src.quadratic[i], 0.0, MAX_QUADRATIC, 0.0);
        }
        for (int i = 0; i < propLoad.length; i++) {
            propLoad[i] = SimMath.sanitize(src.propLoad[i], 0.0, MAX_PROP_LOAD, 0.0);
        }
        hold = SimMath.sanitize(src.hold, 0.0, MAX_HOLD, 0.0);
    }
}
