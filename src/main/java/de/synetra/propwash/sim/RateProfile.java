package de.synetra.propwash.sim;

/**
 * Complete pilot rate settings: the curve type plus one {@link RateCurve} per axis, and the RC
 * deadbands. The normalized stick position (-1..+1) is converted through this profile into a target
 * rate in degrees per second.
 */
public final class RateProfile {

    /** Which curve model interprets the fields (see {@link RateCurves}). */
    public RatesType type = RatesType.ACTUAL;

    /** Roll axis curve. */
    public RateCurve roll = new RateCurve();
    /** Pitch axis curve. */
    public RateCurve pitch = new RateCurve();
    /** Yaw axis curve. */
    public RateCurve yaw = new RateCurve();

    /** Roll/pitch RC deadband 0..0.2 stick units; default 0 (off). */
    public double rcDeadband = 0.0;
    /** Yaw RC deadband 0..0.2 stick units; default 0 (off). */
    public double yawDeadband = 0.0;

    /** The curve for one axis (mutable, reference to the profile's own field). */
    public RateCurve axis(Axis axis) {
        // This returns the profile's own object, so edits through it change the profile.
        return switch (axis) {
            case ROLL -> roll;
            case PITCH -> pitch;
            case YAW -> yaw;
        };
    }

    /** Independent deep copy (each {@link RateCurve} copy is deep). */
    public RateProfile copy() {
        RateProfile c = new RateProfile();
        c.type = type;
        // Null axes stay null in the copy; sanitize replaces them later.
        c.roll = roll == null ? null : roll.copy();
        c.pitch = pitch == null ? null : pitch.copy();
        c.yaw = yaw == null ? null : yaw.copy();
        c.rcDeadband = rcDeadband;
        c.yawDeadband = yawDeadband;
        return c;
    }

    /** Normalizes null fields to independent defaults and clamps all axes. */
    public void sanitize() {
        // Nulls are replaced before the per-axis sanitize calls, which need a non-null curve. Each
        // replacement is a fresh object, so axes never share one.
        if (type == null) {
            type = RatesType.ACTUAL;
        }
        if (roll == null) {
            roll = new RateCurve();
        }
        if (pitch == null) {
            pitch = new RateCurve();
        }
        if (yaw == null) {
            yaw = new RateCurve();
        }
        roll.sanitize();
        pitch.sanitize();
        yaw.sanitize();
        // The 0.2 cap keeps the deadband divisor 1 - band at 0.8 or more.
        rcDeadband = SimMath.sanitize(rcDeadband, 0.0, 0.2, 0.0);
        yawDeadband = SimMath.sanitize(yawDeadband, 0.0, 0.2, 0.0);
    }
}
