/*
 * Holds one axis' P, I, D and feedforward gains in public mutable fields; copy duplicates them,
 * and sanitize passes each field through SimMath.sanitize with its own bounds, falling back to the
 * matching value of another AxisPid.
 */
package de.synetra.propwash.sim;

/** One axis' P, I, D and feedforward gains. */
public final class AxisPid {
    public double p;
    public double i;
    public double d;
    public double ff;

    public AxisPid() {
    }

    public AxisPid(double p, double i, double d, double ff) {
        this.p = p;
        this.i = i;
        this.d = d;
        this.ff = ff;
    }

    public AxisPid copy() {
        return new AxisPid(p, i, d, ff);
    }

    /**
     * fallback must not be null: every one of its four fields is read.
     */
    public void sanitize(AxisPid fallback) {
        p = SimMath.sanitize(p, 0.0, 250.0, fallback.p);
        i = SimMath.sanitize(i, 0.0, 250.0, fallback.i);
        d = SimMath.sanitize(d, 0.0, 200.0, fallback.d);
        ff = SimMath.sanitize(ff, 0.0, 500.0, fallback.ff);
    }
}
