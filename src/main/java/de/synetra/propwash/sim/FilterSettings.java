/*
 * Holds the PID loop rate and the gyro, D-term and RC-smoothing cutoffs in Hz, with copying,
 * repair through sanitize, and exact comparison.
 */
package de.synetra.propwash.sim;

public final class FilterSettings {
    public PidLoopRate pidLoop = PidLoopRate.HZ_2000;
    public double gyroLpfHz = 250.0;
    public double dtermLpf1Hz = 100.0;
    public double dtermLpf2Hz = 0.0;
    public double rcSmoothingHz = 40.0;

    /**
     * All fields are primitives or an enum, so the copy shares nothing mutable.
     */
    public FilterSettings copy() {
        FilterSettings c = new FilterSettings();
        c.pidLoop = pidLoop;
        c.gyroLpfHz = gyroLpfHz;
        c.dtermLpf1Hz = dtermLpf1Hz;
        c.dtermLpf2Hz = dtermLpf2Hz;
        c.rcSmoothingHz = rcSmoothingHz;
        return c;
    }

    /**
     * A null loop rate falls back to 2 kHz. Each cutoff goes to SimMath.sanitizeFilterHz with its
     * range and fallback, and the second D-term stage falls back to 0.
     */
    public void sanitize() {
        if (pidLoop == null) {
            pidLoop = PidLoopRate.HZ_2000;
        }
        gyroLpfHz = SimMath.sanitizeFilterHz(gyroLpfHz, 20.0, 1000.0, 250.0);
        dtermLpf1Hz = SimMath.sanitizeFilterHz(dtermLpf1Hz, 20.0, 1000.0, 100.0);
        dtermLpf2Hz = SimMath.sanitizeFilterHz(dtermLpf2Hz, 20.0, 1000.0, 0.0);
        rcSmoothingHz = SimMath.sanitizeFilterHz(rcSmoothingHz, 5.0, 200.0, 40.0);
    }

    /**
     * Doubles are compared exactly, so any NaN field makes the result false, even when an object
     * is compared with itself.
     */
    boolean sameAs(FilterSettings o) {
        return o != null
                && pidLoop == o.pidLoop
                && gyroLpfHz == o.gyroLpfHz
                && dtermLpf1Hz == o.dtermLpf1Hz
                && dtermLpf2Hz == o.dtermLpf2Hz
                && rcSmoothingHz == o.rcSmoothingHz;
    }
}
