package de.synetra.propwash.sim;

/**
 * Reverse-prop turtle mixing. The dominant stick picks either a yaw flip or a
 * roll/pitch flip; motors whose mix opposes the requested direction are driven
 * in reverse, scaled to the strongest one, and everything else stays off.
 */
final class TurtleMix {
    static final double STICK_DEADBAND = 0.10;
    static final double EXPO = 0.35;
    /**
     * Roll and pitch are both kept only when the stick lies within 30° of a diagonal.
     */
    static final double DIAGONAL_COS = Math.sqrt(3.0) / 2.0; // cos(30 deg)
    static final double UPRIGHT_TILT_DEG = 60.0;
    /** Governor tilt window: full power from EASE_FROM_DEG, none at EASE_TO_DEG. */
    static final double EASE_FROM_DEG = 135.0;
    static final double EASE_TO_DEG = 75.0;
    static final double RATE_LIMIT = 4.0;
    static final double LIFT_LIMIT = 0.5;

    final double[] duty = new double[4];
    private final double[] share = new double[4];
    double power;

    void stop() {
        power = 0.0;
        for (int i = 0; i < 4; i++) {
            duty[i] = 0.0;
        }
    }

    static double expo(double stick) {
        double x = SimMath.clamp01(stick);
        // Keeps 0→0 and 1→1; for example 0.5 gives 0.36875.
        return (1.0 - EXPO) * x + EXPO * x * x * x;
    }

    /**
     * Power factor from tilt, rotation rate and climb speed: fades in across the
     * tilt window and fades out as the rate passes RATE_LIMIT or the climb passes
     * LIFT_LIMIT.
     */
    static double governor(double tiltDeg, double rate, double climb) {
        // Example: tilt 105° gives ease 0.5. Below 75° the result is zero; from 135° it is full.
        double ease = SimMath.clamp01((tiltDeg - EASE_TO_DEG) / (EASE_FROM_DEG - EASE_TO_DEG));
        // Full spin up to RATE_LIMIT, zero at twice it. Full lift up to a climb of 0.25, zero at
        // 0.75.
        double spin = SimMath.clamp01(2.0 - rate / RATE_LIMIT);
        double lift = SimMath.clamp01(1.5 - climb / LIFT_LIMIT);
        return ease * spin * lift;
    }

    void update(AirframeSpec p, double roll, double pitch, double yaw, double throttle, double idle, boolean propsOut) {
        update(p, roll, pitch, yaw, throttle, idle, propsOut, 1.0);
    }

    void update(AirframeSpec p, double roll, double pitch, double yaw, double throttle, double idle, boolean propsOut,
            double governor) {
        double ar = Math.abs(roll);
        double ap = Math.abs(pitch);
        double ay = Math.abs(yaw);
        double sr = Math.signum(roll);
        double sp = Math.signum(pitch);
        double sy = Math.signum(yaw);
        double stick;
        // A tie between yaw and roll/pitch goes to roll/pitch.
        if (ay > Math.max(ar, ap)) {
            // Yaw dominates: flip around yaw only.
            sr = 0.0;
            sp = 0.0;
            stick = ay;
        } else {
            sy = 0.0;
            double length = Math.hypot(ar, ap);
            stick = Math.min(1.0, length);
            // Away from the diagonal, keep only the stronger of roll and pitch.
            if (length > 0.0 && (ar + ap) / (Math.sqrt(2.0) * length) < DIAGONAL_COS) {
                if (ar > ap) {
                    sp = 0.0;
                } else {
                    sr = 0.0;
                }
            }
        }
        if (stick < STICK_DEADBAND) {
            stop();
            return;
        }
        // With propsOut, the yaw mix sign is reversed.
        double yawSign = propsOut ? -1.0 : 1.0;
        double strongest = 0.0;
        for (int i = 0; i < 4; i++) {
            // Negated so that motors opposing the request get a positive share. Motors with a zero
            // or positive mix stay off, and shares under 1e-9 are treated as zero.
            double a = -(p.mixRoll(i) * sr + p.mixPitch(i) * sp + yawSign * p.mixYaw(i) * sy);
            share[i] = a > 1e-9 ? a : 0.0;
            strongest = Math.max(strongest, share[i]);
        }
        if (strongest <= 0.0) {
            stop();
            return;
        }
        // Uses the larger of the shaped stick and the throttle, then scales by the governor.
        double level = Math.max(expo(stick), SimMath.clamp01(throttle)) * SimMath.clamp01(governor);
        if (level <= 0.0) {
            stop();
            return;
        }
        power = level;
        double floor = SimMath.clamp01(idle);
        for (int i = 0; i < 4; i++) {
            // The strongest motor gets the full level, and the others get their proportional
            // share.
            double out = Math.min(1.0, level * share[i] / strongest);
            // Negative duty spins the motor in reverse.
            duty[i] = out > 0.0 ? -(floor + (1.0 - floor) * out) : 0.0;
        }
    }
}
