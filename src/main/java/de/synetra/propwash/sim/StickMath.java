package de.synetra.propwash.sim;

public final class StickMath {
    private StickMath() {
    }

    /** Degrees → sticks through the profile's angle limit. Sign is the caller's. */
    public static double angleToStick(double angleDeg, PidProfile pid) {
        // A NaN angle gives stick 0. Angles past the limit saturate at ±1. For example, 27.5°
        // against a 55° limit gives 0.5.
        return SimMath.clamp(SimMath.finiteOr(angleDeg, 0.0) / pid.angleLimitDeg, -1.0, 1.0);
    }

    /**
     * Reverse of angleToStick inside the limit. The stick is clamped first, so the result never
     * exceeds ±angleLimitDeg.
     */
    public static double stickToAngle(double stick, PidProfile pid) {
        return SimMath.clamp(SimMath.finiteOr(stick, 0.0), -1.0, 1.0) * pid.angleLimitDeg;
    }

    /** Deg/s → sticks through the rate curve of the given axis. */
    public static double rateToStick(double rateDps, RateProfile rates, Axis axis) {
        return RateCurves.stickFor(rates.type, rates.axis(axis), rateDps);
    }

    /** Throttle output → the throttle stick whose curve produces it. */
    public static double throttleToStick(double throttle, PidProfile pid) {
        return ThrottleCurve.inverse(pid, throttle);
    }
}
