package de.synetra.propwash.sim;

/**
 * Angle and Horizon modes, run on the full attitude error vector.
 *
 * <p>The target is the nose direction h built from the roll and pitch target
 * angles. The body's yaw twist is applied to h before the error is taken, so
 * pure yaw spin reads as zero tilt error; the residual nose deviation is
 * cancelled by a rotation about the axis perpendicular to the body nose and
 * the target.
 */
final class AttitudeController {

    private final Pt1 ffPitch = new Pt1();
    private final Pt1 ffRoll = new Pt1();
    private double prevRollTarget;
    private double prevPitchTarget;
    /**
     * While this is false, the next angle step seeds the previous targets, so its feedforward is
     * zero rather than a jump from 0.
     */
    private boolean primed;

    /** Last twist decomposition, reused on a degenerate tick. */
    private double lastTwistCos = 1.0;
    /**
     * Cos 1 and sin 0 form the identity twist used until a valid decomposition arrives.
     */
    private double lastTwistSin;

    /** Last error vector in sim-body X and Z (rad), and its angle in degrees. */
    double errorBodyX;
    double errorBodyZ;
    double errorDeg;

    void configure(double ffHz, double dt) {
        ffPitch.configure(ffHz, dt);
        ffRoll.configure(ffHz, dt);
    }

    void reset() {
        primed = false;
        ffPitch.reset(0.0);
        ffRoll.reset(0.0);
        errorBodyX = 0.0;
        errorBodyZ = 0.0;
        errorDeg = 0.0;
    }

    /**
     * The yaw-twist angle of the body rotation. When the twist is degenerate
     * the caller's fallback is returned.
     *
     * @param b        current body
     * @param fallback twist heading to use when the twist is degenerate
     */
    static double twistHeading(RigidBody b, double fallback) {
        // ŷ-twist of the body quaternion: qy,qw only.
        double n = b.qy * b.qy + b.qw * b.qw;
        // qy and qw both near zero means a half-turn about a horizontal axis, where the twist
        // angle is undefined.
        if (n < 1e-12) {
            return fallback;
        }
        return SimMath.wrapPi(2.0 * StrictMath.atan2(b.qy, b.qw));
    }

    /**
     * The twist-free error alone (no gains): fills {@link #errorBodyX},
     * {@link #errorBodyZ} and {@link #errorDeg}.
     *
     * @param b               current body
     * @param rollTargetDeg   target roll angle
     * @param pitchTargetDeg  target pitch angle
     */
    void levelError(RigidBody b, double rollTargetDeg, double pitchTargetDeg) {
        // 1. Nose-direction target h.
        double phi = rollTargetDeg * 0.017453292519943295;
        double theta = pitchTargetDeg * 0.017453292519943295;
        double hx;
        double hy;
        double hz;
        // Zero targets take the exact up vector and avoid trig rounding; the twist step is then
        // skipped too.
        if (phi == 0.0 && theta == 0.0) {
            hx = 0.0;
            hy = 1.0;
            hz = 0.0;
        } else {
            double cp = SimMath.cos(phi);
            // For roll 30° and pitch 0, h = (-0.5, 0.866, 0).
            hx = -SimMath.sin(phi);
            double hyC = cp * SimMath.cos(theta);
            hz = cp * SimMath.sin(theta);
            hy = hyC;
        }

        // 2. Rotate h by the body's ŷ-twist. The twist trig is cached and only
        //    refreshed when the decomposition is not degenerate.
        double tx;
        double ty = hy;
        double tz;
        // A purely vertical h is unchanged by any rotation about Y.
        if (hx != 0.0 || hz != 0.0) {
            double n = b.qw * b.qw + b.qy * b.qy;
            if (n >= 1e-12) {
                // cos(2a) and sin(2a) for a = atan2(qy, qw), divided by n so a non-unit quaternion
                // still works.
                lastTwistCos = (b.qw * b.qw - b.qy * b.qy) / n;
                lastTwistSin = 2.0 * b.qw * b.qy / n;
            }
            double c = lastTwistCos;
            double s = lastTwistSin;
            tx = c * hx + s * hz;
            tz = -s * hx + c * hz;
        } else {
            tx = 0.0;
            tz = 0.0;
        }

        // 3. Error rotation taking the body nose u = R·ŷ onto t, as an axis
        //    scaled by the angle; a flipped nose rotates by π about the body
        //    forward axis.
        double ux = b.r01;
        double uy = b.r11;
        double uz = b.r21;
        double cx = uy * tz - uz * ty;
        double cy = uz * tx - ux * tz;
        double cz = ux * ty - uy * tx;
        double cn = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double dot = ux * tx + uy * ty + uz * tz;
        // atan2(|u×t|, u·t) gives an angle in [0, π] that stays accurate near 0 and π, where acos
        // loses precision.
        double alpha = StrictMath.atan2(cn, dot);
        double ax;
        double ay;
        double az;
        // Below 1e-9 the nose is either on target or exactly opposite it.
        if (cn > 1e-9) {
            double k = alpha / cn;
            ax = cx * k;
            ay = cy * k;
            az = cz * k;
        } else if (dot < 0.0) {
            ax = b.r02 * Math.PI;
            ay = b.r12 * Math.PI;
            az = b.r22 * Math.PI;
        } else {
            ax = 0.0;
            ay = 0.0;
            az = 0.0;
        }
        // 4. Into sim-body: pitch+roll components only.
        errorBodyX = b.r00 * ax + b.r10 * ay + b.r20 * az;
        errorBodyZ = b.r02 * ax + b.r12 * ay + b.r22 * az;
        errorDeg = alpha * 57.29577951308232;
    }

    /**
     * Angle mode. Targets come from the stick (scaled by the profile angle
     * limit); the level error is scaled by the angle strength, a feedforward
     * is added from the targets' rate of change, and the commanded yaw rate is
     * split between the earth frame and the body frame by the earth-reference
     * percentage. Roll and pitch rates are capped at the angle max rate.
     *
     * @param stickRoll   stick roll in [-1,1]
     * @param stickPitch  stick pitch in [-1,1]
     * @param yawRateDps  commanded yaw rate in deg/s
     * @param pid         the active pid profile
     * @param dt          attitude-step period (feedforward differentiation)
     * @param setpoints   out array, [0]=roll, [1]=pitch, [2]=yaw deg/s
     */
    void angle(RigidBody b, double stickRoll, double stickPitch, double yawRateDps,
               PidProfile pid, double dt, double[] setpoints) {
        double rollTarget = stickRoll * pid.angleLimitDeg;
        double pitchTarget = stickPitch * pid.angleLimitDeg;

        if (!primed) {
            prevRollTarget = rollTarget;
            prevPitchTarget = pitchTarget;
            primed = true;
        }
        // Feedforward is the filtered target rate in deg/s. A 10° step within dt = 0.002 s feeds
        // 5000 deg/s into the filter.
        double rollFf = ffRoll.apply((rollTarget - prevRollTarget) / dt);
        double pitchFf = ffPitch.apply((pitchTarget - prevPitchTarget) / dt);
        prevRollTarget = rollTarget;
        prevPitchTarget = pitchTarget;

        levelError(b, rollTarget, pitchTarget);
        // An angle strength of 50 gives 5 (rad/s) per radian of error.
        double kLevel = pid.angleStrength / 10.0;
        double ffScale = pid.angleFeedforwardPercent / 100.0;
        // The negation matches sim-body Y, whose rate has the opposite sign to API yaw.
        double yawRateScaled = -yawRateDps * 0.017453292519943295; // rad/s
        double earthRef = pid.angleEarthRefPercent / 100.0;

        // The earth-frame part of yaw is spread over the body axes through R's row 1, which is
        // world up in body axes. With earthRef 0, all yaw goes to body Y.
        double commandX = kLevel * errorBodyX + ffScale * pitchFf * 0.017453292519943295
                + earthRef * b.r10 * yawRateScaled;
        double commandY = earthRef * b.r11 * yawRateScaled + (1.0 - earthRef) * yawRateScaled;
        double commandZ = kLevel * errorBodyZ + ffScale * rollFf * 0.017453292519943295
                + earthRef * b.r12 * yawRateScaled;
        double maxAngleRate = pid.angleMaxRateDps * 0.017453292519943295;
        // Only roll and pitch are capped; yaw passes through uncapped.
        commandX = SimMath.clamp(commandX, -maxAngleRate, maxAngleRate);
        commandZ = SimMath.clamp(commandZ, -maxAngleRate, maxAngleRate);

        // Sim-body Z carries roll and X carries pitch.
        setpoints[0] = FcAxes.rollDps(commandZ);
        setpoints[1] = FcAxes.pitchDps(commandX);
        setpoints[2] = FcAxes.yawDps(commandY);
    }

    /**
     * Horizon mode: the level correction is added to the acro setpoints,
     * weighted by the horizon strength and faded out with stick deflection
     * (towards the stick transition) and with tilt (towards the horizon limit).
     *
     * @param stickRoll   stick roll in [-1,1]
     * @param stickPitch  stick pitch in [-1,1]
     * @param pid         the active pid profile
     * @param setpoints   in/out array, [0]=roll, [1]=pitch deg/s (acro in,
     *                    blended setpoints out)
     */
    void horizon(RigidBody b, double stickRoll, double stickPitch,
                 PidProfile pid, double[] setpoints) {
        primed = false; // angle feedforward re-primes on the next angle step
        levelError(b, stickRoll * pid.angleLimitDeg, stickPitch * pid.angleLimitDeg);
        double maxStick = Math.max(Math.abs(stickRoll), Math.abs(stickPitch));
        double tiltDeg = b.tiltRad() * 57.29577951308232;
        // The factor lies in [0, strength/100]. With strength 50, transition 75%, stick 0.3, limit
        // 60° and tilt 15°, it is 0.5 × 0.6 × 0.75 = 0.225.
        double horizonFactor = pid.horizonStrength / 100.0
                * SimMath.clamp01(1.0 - maxStick / (pid.horizonStickTransitionPercent / 100.0))
                * SimMath.clamp01(1.0 - tiltDeg / pid.horizonLimitDeg);
        // Same level gain as angle mode.
        double kH = pid.angleStrength / 10.0;
        setpoints[0] += horizonFactor * kH * FcAxes.rollDps(errorBodyZ);
        setpoints[1] += horizonFactor * kH * FcAxes.pitchDps(errorBodyX);
        // Yaw stays pure acro.
    }
}
