package de.synetra.propwash.sim;

/**
 * Quad motor mixer. Reused across ticks: {@code output} is overwritten each mix.
 */
final class Mixer {
    /**
     * Per-motor roll, pitch and yaw contribution without throttle, kept for mixWeighted.
     */
    final double[] authority = new double[4];
    final double[] output = new double[4];
    double throttle;
    boolean saturated;

    /**
     * Mix one tick. {@code propsOut} reverses the sign of the yaw contribution.
     */
    void mix(AirframeSpec p, double roll, double pitch, double yaw,
             double thr, boolean airmodeActive, boolean propsOut) {
        double yawSign = propsOut ? -1 : 1;

        // Authority pass: if the spread between rows exceeds the full output range, scale it down to fit.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double a = p.mixRoll(i) * roll + p.mixPitch(i) * pitch + yawSign * p.mixYaw(i) * yaw;
            authority[i] = a;
            min = Math.min(min, a);
            max = Math.max(max, a);
        }
        boolean sat = false;
        double range = max - min;
        // Example: rows spanning -0.8 to 0.7 give a range of 1.5; dividing by it leaves a span of
        // exactly 1.0, and the tick counts as saturated.
        if (range > 1.0) {
            for (int i = 0; i < 4; i++) {
                authority[i] /= range;
            }
            min /= range;
            max /= range;
            sat = true;
        }

        if (!p.uniformThrottle) {
            mixWeighted(p, thr, airmodeActive, sat);
            return;
        }

        // Airmode shifts throttle so every output stays within [0, 1];
        // otherwise only throttle above half is capped by the highest row.
        double t;
        if (airmodeActive) {
            // After scaling, max - min <= 1, so -min <= 1 - max and the bounds never cross.
            // Example: min -0.3 and max 0.4 limit throttle to [0.3, 0.6].
            t = SimMath.clamp(thr, -min, 1.0 - max);
        } else {
            // At half throttle or below, the value passes unchanged, so low rows may clip at 0 and
            // set saturated.
            t = thr > 0.5
                    ? Math.min(thr, 1.0 - max)
                    : thr;
        }
        for (int i = 0; i < 4; i++) {
            double o = t + authority[i];
            if (o < 0 || o > 1) {
                sat = true;
                o = SimMath.clamp01(o);
            }
            output[i] = o;
        }
        throttle = t;
        saturated = sat;
    }

    /**
     * Mix with per-motor throttle weights: throttle is bounded so that every weighted output
     * stays within [0, 1] where possible.
     */
    private void mixWeighted(AirframeSpec p, double thr, boolean airmodeActive, boolean saturated) {
        double lower = Double.NEGATIVE_INFINITY;
        double upper = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double w = p.mixThrottle(i);
            // Dividing by the weight assumes it is positive; a negative weight would swap which
            // bound each row limits.
            lower = Math.max(lower, -authority[i] / w);
            upper = Math.min(upper, (1 - authority[i]) / w);
        }

        double t;
        if (airmodeActive) {
            // No throttle satisfies both bounds: fall back to the upper one.
            t = lower > upper ? upper : SimMath.clamp(thr, lower, upper);
        } else {
            t = thr > 0.5 ? Math.min(thr, upper) : thr;
        }
        for (int i = 0; i < 4; i++) {
            double o = t * p.mixThrottle(i) + authority[i];
            if (o < 0 || o > 1) {
                saturated = true;
                o = SimMath.clamp01(o);
            }
            output[i] = o;
        }
        throttle = t;
        // The parameter shadows the field, so "this." is needed to store the result.
        this.saturated = saturated;
    }
}
