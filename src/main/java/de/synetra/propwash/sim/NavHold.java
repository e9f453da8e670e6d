package de.synetra.propwash.sim;

/**
 * Navigation flight modes for the GPS twin: altitude hold (barometric) and
 * position hold (GPS).
 * <ul>
 * <li>The estimators only use sensor output: {@link GpsReceiver} position/velocity blended with the
 * {@link Barometer} for altitude, integrated accelerometer readings corrected by the filter innovation.</li>
 * <li>Both modes act at stick level: altitude hold keeps roll/pitch/yaw from the pilot and closes the
 * altitude loop on the throttle channel; position hold additionally overrides roll/pitch with the
 * position controller's cascade.</li>
 * </ul>
 */
final class NavHold {

    /** Estimator/control update divider; one update step is {@link #DT} = 10 ms. */
    static final int DIVIDER = 20;
    static final double DT = 0.01;
    static final double G = 9.81;

    /** Working mode == what actually acts (requests only become a mode while armed without failsafe). */
    HoldMode mode = HoldMode.OFF;
    /** Mode requested by the pilot's switches. */
    HoldMode requested = HoldMode.OFF;
    /** Position hold requested but not usable (no fix, too few satellites or no valid estimate). */
    boolean posDenied;

    /** Equivalent heading error of the body-frame acceleration (EKF yaw bias). [rad] */
    double headingErrorRad;

    // ---- vertical estimate ----
    double zEst, vzEst;
    private boolean vertPrimed;

    // ---- horizontal estimate ----
    double xEst, zhEst, vxEst, vzhEst;
    boolean horizValid;
    private double noFixTime;

    // ---- altitude hold ----
    double targetAlt;
    /** Stick position the climb deadband is centred on, captured at engagement. */
    double throttleRef;
    private double altI;

    // ---- position hold ----
    double targetX, targetZ;
    private double posIx, posIz;
    private boolean braking;
    private double brakeTime;

    // ---- stick outputs ----
    double throttleStick;
    /** Stick-sized roll/pitch demands (MANUAL units) — the aid's position output as if the pilot had drawn it. */
    double rollStick, pitchStick;
    /** Set when the position loop overrides roll/pitch with {@link #rollStick}/{@link #pitchStick}. */
    boolean attitudeOverride;
    private boolean pilotSteering;

    // ---- sensors + systematic EKF errors ----
    final GpsReceiver gps = new GpsReceiver();
    final Barometer baro = new Barometer();
    private final GaussMarkov accelBiasX = new GaussMarkov();
    private final GaussMarkov accelBiasY = new GaussMarkov();
    private final GaussMarkov accelBiasZ = new GaussMarkov();
    private final GaussMarkov headingWander = new GaussMarkov();
    double headingOffsetRad;
    private final SimRandom rng;

    /** Current gravity magnitude as seen by the estimator. */
    double gravity = G;

    static final double ACCEL_NOISE = 0.25;       // m/s² raw accelerometer noise
    static final double ACCEL_BIAS = 0.08;        // m/s² accelerometer bias
    static final double HOVER_BIAS = 0.06;        // relative error of the recorded hover throttle
    static final double GPS_ALT_WEIGHT = 0.2;     // fused altitude = 0.8·baro + 0.2·GPS

    /** Relative error of the hover throttle reference. */
    final double hoverBias;

    NavHold(long seed) {
        rng = new SimRandom(seed * -7046029254386353131L + 7640891576956012809L);
        accelBiasX.configure(60, DT);
        accelBiasY.configure(60, DT);
        accelBiasZ.configure(60, DT);
        headingWander.configure(40, DT);
        accelBiasX.randomize(rng);
        accelBiasY.randomize(rng);
        accelBiasZ.randomize(rng);
        headingWander.randomize(rng);
        gps.seed(rng);
        baro.seed(rng);
        // Systematic EKF yaw error. Distribution: mostly a few degrees, rarely a large interference offset.
        double u = rng.nextDouble();
        double sign = rng.nextDouble() < 0.5 ? -1 : 1;
        double big = rng.nextDouble() < 0.10 ? 20 + 25 * rng.nextDouble() : 0;
        // The yaw offset's magnitude is 1.5 + 6·u² degrees, plus 20..45° in the 10 % "big" case,
        // converted by π/180. For example, u = 0.5 gives 3.0° ≈ 0.052 rad. The normal range is
        // 1.5..7.5° and the big case 21.5..52.5°, with a random sign.
        headingOffsetRad = sign * (1.5 + 6.0 * u * u + big) * 0.017453292519943295;
        // The hover reference error is uniform in [-HOVER_BIAS, +HOVER_BIAS), i.e. at most ±6 %.
        hoverBias = (2.0 * rng.nextDouble() - 1.0) * HOVER_BIAS;
    }

    /** Disarm: deactivate all modes and restart the estimators. */
    void reset() {
        mode = HoldMode.OFF;
        requested = HoldMode.OFF;
        posDenied = false;
        vertPrimed = false;
        horizValid = false;
        noFixTime = 0;
        baro.reset();
        // A disarm ends the GPS track: the next flight — and anything settling before arming — must not
        // inherit pre-disarm motion into its initial velocity estimate.
        gps.clearHistory();
        attitudeOverride = false;
        pilotSteering = false;
        braking = false;
    }

    /**
     * A rescue repositioned the quad by {@code dx}/{@code dz} (horizontal, world frame) and {@code dy}
     * (altitude). Shift every estimate and the position target with it, so position hold does not
     * fight the rescue.
     */
    void shift(double dx, double dy, double dz) {
        gps.shift(dx, dy, dz);
        baro.shift(dy);
        zEst += dy;
        targetAlt += dy;
        xEst += dx;
        zhEst += dz;
        targetX += dx;
        targetZ += dz;
    }

    /** Is the position hold supposed to be able to run? (fix, satellite count and a valid horizontal estimate) */
    boolean positionUsable(HoldSettings s) {
        return gps.fix && gps.satellites >= s.minSatellites && horizValid;
    }

    /**
     * One update tick, called at 100 Hz.
     *
     * @param hoverStick  stick throttle that produces hover — the altitude hold's hover reference.
     * @param heightAboveGround  height above ground for the barometer's ground effect.
     * @param propWash   prop wash seen by the barometer.
     * @param vibration  vibration level [0..1] — raises the measured accelerometer noise.
     */
    void update(HoldSettings s, boolean armed, boolean failsafe, boolean grounded, PilotInput in,
                double skyView, RigidBody b, double sfWx, double sfWy, double sfWz,
                double airspeed, double heightAboveGround, double thrustRatio, double propWash, double vibration,
                double hoverStick, PidProfile pid) {
        update(s, armed, failsafe, grounded, in, skyView, b, sfWx, sfWy, sfWz,
                airspeed, heightAboveGround, thrustRatio, propWash, vibration, hoverStick, pid, null);
    }

    /** Modes plus an optional assist: when {@code guide} is set it steers altitude and position
     *  instead of the sticks. */
    void update(HoldSettings s, boolean armed, boolean failsafe, boolean grounded, PilotInput in,
                double skyView, RigidBody b, double sfWx, double sfWy, double sfWz,
                double airspeed, double heightAboveGround, double thrustRatio, double propWash, double vibration,
                double hoverStick, PidProfile pid, AssistBridge guide) {
        // ---------- sensors ----------
        gps.update(rng, skyView, b.px, b.py, b.pz, b.vx, b.vy, b.vz);
        double bAlt = baro.update(rng, b.py, airspeed, heightAboveGround, thrustRatio, propWash);
        // EKF yaw error: fixed offset plus a slow wander scaled to 1.5°.
        headingErrorRad = headingOffsetRad + 0.026179938779914945 * headingWander.advance(rng);
        // Noise grows linearly with vibration: 0.25 m/s² at 0, 0.5 at 0.5, 0.75 at 1. Negative
        // vibration is clamped, so it never lowers the noise.
        double noise = ACCEL_NOISE * (1.0 + 2.0 * Math.max(0, vibration));
        double ce = SimMath.cos(headingErrorRad), se = SimMath.sin(headingErrorRad);
        // The world-frame specific force is rotated by the heading error, so the horizontal
        // estimator integrates acceleration in a slightly wrong direction.
        double axm = ce * sfWx + se * sfWz + ACCEL_BIAS * accelBiasX.advance(rng) + noise * rng.gauss();
        double azm = -se * sfWx + ce * sfWz + ACCEL_BIAS * accelBiasZ.advance(rng) + noise * rng.gauss();
        // The vertical channel removes the gravity value the estimator currently assumes.
        double aym = sfWy - gravity + ACCEL_BIAS * accelBiasY.advance(rng) + noise * rng.gauss();
        // Estimates run before mode logic, so targets captured at engagement use this tick's
        // estimate.
        estimateVertical(bAlt, aym);
        estimateHorizontal(axm, azm);

        // ---------- mode determination ----------
        requested = in.posHold ? HoldMode.POSHOLD : in.altHold ? HoldMode.ALTHOLD : HoldMode.OFF;
        boolean posOk = positionUsable(s);
        // Position hold falls back to altitude hold while the position is not usable.
        posDenied = requested == HoldMode.POSHOLD && !posOk;
        HoldMode want;
        if (!armed || failsafe) want = HoldMode.OFF;
        else if (requested == HoldMode.POSHOLD) want = posOk ? HoldMode.POSHOLD : HoldMode.ALTHOLD;
        else want = requested;

        // Capture targets when a mode is entered.
        if (want != HoldMode.OFF && mode == HoldMode.OFF) engageAltitude(s, in.throttle);
        // This also fires when POSHOLD becomes usable again after falling back to ALTHOLD.
        if (want == HoldMode.POSHOLD && mode != HoldMode.POSHOLD) engagePosition();
        mode = want;
        // Defaults pass the pilot's sticks through unchanged. In OFF, or on an early return,
        // nothing is overridden.
        attitudeOverride = false;
        throttleStick = in.throttle;
        rollStick = in.roll;
        pitchStick = in.pitch;
        if (want == HoldMode.OFF) return;

        if (guide != null) { // assist targets replace the sticks
            guided(s, guide, grounded, b, hoverStick, pid, want);
            return;
        }

        // On the ground without a climb demand: keep targets and integrators reset, the loops only wake
        // up once the throttle leaves the deadband above the reference.
        if (grounded && climbCommand(in.throttle, throttleRef, s.throttleDeadbandPercent / 100.0, 1.0) <= 0.0) {
            targetAlt = zEst;
            altI = 0;
            posIx = 0;
            posIz = 0;
            targetX = xEst;
            targetZ = zhEst;
            // Braking is armed on the ground so that after lift-off the position loop first stops,
            // then re-anchors, instead of pulling back to the take-off point.
            braking = true;
            brakeTime = 0;
            return;
        }

        altitudeControl(s, in.throttle, b, hoverStick, pid);

        if (want == HoldMode.POSHOLD) positionControl(s, in, b, pid);
    }

    /** Outer loops with the assist as setpoint source: altitude via climb rate or altitude target,
     *  position via target point or velocity — converted to lean-angle demands in the attitude override. */
    private void guided(HoldSettings s, AssistBridge g, boolean onGround, RigidBody b,
                        double hoverStick, PidProfile pid, HoldMode want) {
        // This value only decides whether to stay grounded. For an altitude target, a positive
        // difference means "go up".
        double climbCmd = g.climb ? g.climbRate : (g.altitude ? g.altitudeTarget - zEst : 0);
        if (onGround && climbCmd <= 0) {                  // nothing hovering on the ground
            targetAlt = zEst;
            altI = 0;
            posIx = 0;
            posIz = 0;
            targetX = xEst;
            targetZ = zhEst;
            braking = false;
            return;
        }
        // The clamp is at least the assist's own rate, so altitudeLoop never cuts the commanded
        // climb.
        double maxClimb = Math.max(s.climbRateCms / 100.0, g.climb ? Math.abs(g.climbRate) : 0);
        double climb = 0;
        // The walking target is kept within ±1 m of the estimate, so it cannot run away while the
        // quad lags behind.
        if (g.climb) { climb = g.climbRate; targetAlt = SimMath.clamp(targetAlt + climb * DT, zEst - 1, zEst + 1); }
        else if (g.altitude) targetAlt = g.altitudeTarget;
        altitudeLoop(s, climb, maxClimb, b, hoverStick, pid);
        if (want != HoldMode.POSHOLD) return;

        double vErrX = 0, vErrZ = 0, velX = 0, velZ = 0;
        double kPos = 0.5 * s.posP / 30.0;
        if (g.horizontal == 1) {                              // target point
            targetX = g.targetX;
            targetZ = g.targetZ;
            vErrX = kPos * (targetX - xEst);
            vErrZ = kPos * (targetZ - zhEst);
        } else if (g.horizontal == 2) {                       // velocity
            velX = g.velocityX;
            velZ = g.velocityZ;
            targetX = xEst;
            targetZ = zhEst;
        } else {                                              // hold the current target
            vErrX = kPos * (targetX - xEst);
            vErrZ = kPos * (targetZ - zhEst);
        }
        velX += vErrX;
        velZ += vErrZ;
        double v = Math.hypot(velX, velZ);
        double cap = g.maxSpeed;
        // This keeps the direction and caps the speed at maxSpeed.
        if (v > cap) { velX *= cap / Math.max(v, 1e-9); velZ *= cap / Math.max(v, 1e-9); }
        // No brake phase while the assist steers.
        braking = false;
        pilotSteering = false;
        velocityLoop(s, velX, velZ, b, pid);
    }

    /** Altitude velocity controller with a commanded climb rate. */
    private void altitudeLoop(HoldSettings s, double climbCmd, double maxClimb,
                              RigidBody b, double hoverStick, PidProfile pid) {
        double kAlt = 0.9 * s.altP / 50.0;
        double kVel = 2.2 * s.altD / 40.0;
        double kAltI = 0.9 * s.altI / 30.0;
        // Feed-forward plus P. For example, altP = 50 gives kAlt = 0.9, so 1 m below target asks
        // for 0.9 m/s, then the ±maxClimb clamp applies.
        double velSp = SimMath.clamp(climbCmd + kAlt * (targetAlt - zEst), -maxClimb, maxClimb);
        double velErr = velSp - vzEst;
        // The integrator is bounded to ±4 m/s² of vertical acceleration.
        altI = SimMath.clamp(altI + kAltI * velErr * DT, -4.0, 4.0);
        double gEff = SimTuning.referenceGravity(gravity);
        // Asymmetric limits: at most -0.5 g downward and +0.8 g upward.
        double az = SimMath.clamp(kVel * velErr + altI, -0.5 * gEff, 0.8 * gEff);
        // Floored at 0.5, so the tilt term at most doubles the scale.
        double tilt = Math.max(0.5, b.r11);
        double scale = Math.max(0.05, (1 + az / gEff) / tilt);
        double ref01 = SimMath.clamp(hoverStick * (1.0 + hoverBias), 0.05, 0.95);
        double refPid = ThrottleCurve.apply(pid, ref01);
        // The sqrt scales the hover command. Examples: az = 0 and level → factor 1, so command =
        // refPid. az = 0.8 g and level → factor 1.8, so command ≈ 1.34·refPid, then clamped to [0,
        // 1].
        double command = SimMath.clamp01(refPid * Math.sqrt(scale));
        throttleStick = ThrottleCurve.inverse(pid, command);
    }

    /** Horizontal velocity controller: velocity setpoint → P + I → lean angles. */
    private void velocityLoop(HoldSettings s, double velSpX, double velSpZ, RigidBody b, PidProfile pid) {
        double kVel = 1.4 * s.posD / 40.0;
        double kPosI = 0.35 * s.posI / 20.0;

        double errX = velSpX - vxEst, errZ = velSpZ - vzhEst;
        // Anti-windup: only integrate while the combined demand stays below the lean-angle limit.
        double gEff = SimTuning.referenceGravity(gravity);
        // The lean-angle limit becomes an acceleration limit. For example, 30° at 9.81 gives ≈
        // 5.66 m/s².
        double maxAccel = gEff * Math.tan(s.posMaxAngleDeg * 0.017453292519943295);
        double demX = kVel * errX + posIx, demZ = kVel * errZ + posIz;
        // The test uses the integrator value from before this step.
        if (Math.hypot(demX, demZ) < maxAccel) {
            posIx += kPosI * errX * DT;
            posIz += kPosI * errZ * DT;
            double ii = Math.hypot(posIx, posIz);
            // The integrator vector is capped at 2.5 m/s² with its direction kept.
            if (ii > 2.5) { posIx *= 2.5 / ii; posIz *= 2.5 / ii; }
        }
        double ax = kVel * errX + posIx, az = kVel * errZ + posIz;
        double amag = Math.hypot(ax, az);
        if (amag > maxAccel) { ax *= maxAccel / amag; az *= maxAccel / amag; }

        // Lean angles from the world-frame acceleration, rotated by the estimated heading
        // (which carries the EKF yaw error).
        double yaw = b.headingRad() + headingErrorRad;
        double sinY = SimMath.sin(yaw), cosY = SimMath.cos(yaw);
        // This rotates the world acceleration into forward/right components of the estimated
        // heading.
        double fwd = ax * sinY + az * cosY;
        double right = -ax * cosY + az * sinY;
        double maxDeg = Math.max(1, pid.angleLimitDeg);
        double aEff = gEff;
        // A forward acceleration equal to g gives 45°. With a 60° angle limit that is a stick of
        // 0.75. The angle limit is floored at 1° to avoid dividing by zero.
        pitchStick = SimMath.clamp(StrictMath.atan2(fwd, aEff) * 57.29577951308232 / maxDeg, -1, 1);
        rollStick = SimMath.clamp(StrictMath.atan2(right, aEff) * 57.29577951308232 / maxDeg, -1, 1);
        attitudeOverride = true;
    }

    // ---------------------------------------------------------- estimators

    // Barometric (filter)
    private void estimateVertical(double baroAlt, double azWorld) {
        // Fused altitude = 0.8·baro + 0.2·GPS, or baro alone before the first GPS sample.
        double meas = gps.hasSample ? (1 - GPS_ALT_WEIGHT) * baroAlt + GPS_ALT_WEIGHT * gps.y : baroAlt;
        // The first sample snaps the estimate to the measurement with zero velocity, avoiding a
        // start-up transient.
        if (!vertPrimed) {
            zEst = meas;
            vzEst = 0;
            vertPrimed = true;
            return;
        }
        vzEst += azWorld * DT;
        zEst += vzEst * DT;
        double innov = meas - zEst;
        // Gains 2.4 and 1.44 = 1.2² make the error dynamics critically damped (double pole at -1.2
        // rad/s).
        zEst += BARO_POS_GAIN * innov * DT;
        vzEst += BARO_VEL_GAIN * innov * DT;
    }

    static final double BARO_POS_GAIN = 2.4;
    static final double BARO_VEL_GAIN = 1.44;

    // GPS horizontal correction gains
    static final double GPS_POS_GAIN = 0.15;
    static final double GPS_VEL_GAIN = 0.15;

    static final double MAX_HOLD_SPEED = 4.0;       // m/s
    static final double BRAKE_SPEED = 0.4;          // m/s
    static final double BRAKE_TIMEOUT = 3.0;        // s
    static final double GPS_TIMEOUT = 1.0;          // s
    static final double REF_MARGIN = 0.08;
    static final double INTERFERENCE_CHANCE = 0.1;

    private void estimateHorizontal(double axm, double azm) {
        if (!gps.fix) {
            noFixTime += DT;
            // After 1.0 s without a fix (100 ticks), the estimate is invalid, and positionUsable
            // turns false.
            if (noFixTime > 1.0) horizValid = false;   // fix lost for too long: estimate no longer valid
        } else noFixTime = 0;

        // Dead reckoning runs only while the estimate is valid. Otherwise the values are frozen
        // until the next GPS sample.
        if (horizValid) {
            vxEst += axm * DT;
            vzhEst += azm * DT;
            xEst += vxEst * DT;
            zhEst += vzhEst * DT;
        }
        if (gps.sampleReady) {
            // The first sample after invalidity replaces position and velocity outright rather
            // than blending.
            if (!horizValid) {
                xEst = gps.x;
                zhEst = gps.z;
                vxEst = gps.vx;
                vzhEst = gps.vz;
                horizValid = true;
            } else {
                // Each GPS sample pulls 15 % of the gap.
                xEst += GPS_POS_GAIN * (gps.x - xEst);
                zhEst += GPS_POS_GAIN * (gps.z - zhEst);
                vxEst += GPS_VEL_GAIN * (gps.vx - vxEst);
                vzhEst += GPS_VEL_GAIN * (gps.vz - vzhEst);
            }
        }
    }

    // ---------------------------------------------------------- mode engagement

    private void engageAltitude(HoldSettings s, double stick) {
        targetAlt = zEst;
        altI = 0;
        double dz = s.throttleDeadbandPercent / 100.0;
        // The reference is clamped so the whole deadband plus 0.08 fits inside the stick range.
        // For example, a 10 % deadband gives [0.18, 0.82].
        throttleRef = s.midThrottle ? 0.5 : SimMath.clamp(stick, dz + 0.08, 1.0 - dz - 0.08);
    }

    private void engagePosition() {
        targetX = xEst;
        targetZ = zhEst;
        posIx = 0;
        posIz = 0;
        // Brake to a standstill first; the hold point is re-anchored once the quad has settled.
        braking = true;
        brakeTime = 0;
        pilotSteering = false;
    }

    // ---------------------------------------------------------- controllers

    /**
     * Outside the deadband around {@code ref} the stick maps to a commanded vertical rate, reaching
     * {@code maxClimb} at the stick end. Returns 0 inside the deadband (hold).
     */
    static double climbCommand(double throttle, double ref, double deadband, double maxClimb) {
        double hi = ref + deadband, lo = ref - deadband;
        // Example: ref 0.5, deadband 0.1, throttle 0.8 gives (0.8 - 0.6)/0.4 = 0.5, i.e. half of
        // maxClimb.
        if (throttle > hi)
            return maxClimb * SimMath.clamp01((throttle - hi) / Math.max(0.05, 1.0 - hi));
        if (throttle < lo)
            return -maxClimb * SimMath.clamp01((lo - throttle) / Math.max(0.05, lo));
        return 0;
    }

    private void altitudeControl(HoldSettings s, double stick, RigidBody b, double hoverStick, PidProfile pid) {
        double maxClimb = s.climbRateCms / 100.0;
        double climbCmd = climbCommand(stick, throttleRef, s.throttleDeadbandPercent / 100.0, maxClimb);
        // Only climb commands walk the target, kept within 1 m of the estimate.
        if (climbCmd != 0)
            targetAlt = SimMath.clamp(targetAlt + climbCmd * DT, zEst - 1.0, zEst + 1.0);

        double kAlt = 0.9 * s.altP / 50.0;
        double kVel = 2.2 * s.altD / 40.0;
        double kAltI = 0.9 * s.altI / 30.0;

        // Climb command as feed-forward plus P on the altitude error gives the velocity setpoint.
        double velSp = SimMath.clamp(climbCmd + kAlt * (targetAlt - zEst), -maxClimb, maxClimb);
        double velErr = velSp - vzEst;
        altI = SimMath.clamp(altI + kAltI * velErr * DT, -4.0, 4.0);
        double gEff = SimTuning.referenceGravity(gravity);
        double az = SimMath.clamp(kVel * velErr + altI, -0.5 * gEff, 0.8 * gEff);

        // The hover throttle is the reference; the vertical acceleration and 1/cos(tilt) scale it
        // multiplicatively.
        double tilt = Math.max(0.5, b.r11);
        double factor = Math.max(0.05, (1 + az / gEff) / tilt);
        double ref01 = SimMath.clamp(hoverStick * (1.0 + hoverBias), 0.05, 0.95);
        double refPid = ThrottleCurve.apply(pid, ref01);
        double command = SimMath.clamp01(refPid * Math.sqrt(factor));
        // Map the output back to stick space.
        throttleStick = ThrottleCurve.inverse(pid, command);
    }

    private void positionControl(HoldSettings s, PilotInput in, RigidBody b, PidProfile pid) {
        // Stick handling: deflection hands the sticks back to the pilot, release brakes to a stop and
        // then re-anchors to the new position.
        double db = s.stickDeadbandPercent / 100.0;
        // While steering, the early return leaves the pilot's roll/pitch and attitudeOverride =
        // false. The target follows the estimate, so release has no jump.
        boolean steering = Math.abs(in.roll) > db || Math.abs(in.pitch) > db;
        if (steering) {
            pilotSteering = true;
            braking = false;
            targetX = xEst;
            targetZ = zhEst;
            return;
        } else {
            if (pilotSteering) {
                pilotSteering = false;
                braking = true;
                brakeTime = 0;
            }
        }

        double vErrX = 0, vErrZ = 0;
        double velX = 0, velZ = 0;
        // While braking, the velocity setpoint stays 0, driving the quad to a standstill.
        if (braking) {
            brakeTime += DT;
            double speed = Math.hypot(vxEst, vzhEst);
            // Braking ends below 0.4 m/s or after 3 s. The hold point is then wherever the quad
            // is.
            if (speed < 0.4 || brakeTime > 3.0) {
                braking = false;
                targetX = xEst;
                targetZ = zhEst;
            }
        } else {
            double kPos = 0.5 * s.posP / 30.0;
            vErrX = kPos * (targetX - xEst);
            vErrZ = kPos * (targetZ - zhEst);
            // P on the position error gives the velocity setpoint, capped at the hold speed.
            velX += vErrX;
            velZ += vErrZ;
            double sp = Math.hypot(velX, velZ);
            double pMax = 4.0;
            if (sp > pMax) { velX *= pMax / sp; velZ *= pMax / sp; }
        }

        double kVel = 1.4 * s.posD / 40.0;
        double kPosI = 0.35 * s.posI / 20.0;

        // Acceleration = P on the velocity error + velocity I.
        // Anti-windup: integrate only while not braking and the combined demand stays below the lean-angle limit.
        double errX = velX - vxEst, errZ = velZ - vzhEst;
        double gEff = SimTuning.referenceGravity(gravity);
        double maxAccel = gEff * Math.tan(s.posMaxAngleDeg * 0.017453292519943295);
        double demX = kVel * errX + posIx, demZ = kVel * errZ + posIz;
        // No integration while braking, so the stop does not wind up the integrator.
        if (!braking && Math.hypot(demX, demZ) < maxAccel) {
            posIx += kPosI * errX * DT;
            posIz += kPosI * errZ * DT;
            double ii = Math.hypot(posIx, posIz);
            if (ii > 2.5) { posIx *= 2.5 / ii; posIz *= 2.5 / ii; }
        }
        double ax = kVel * errX + posIx, az = kVel * errZ + posIz;
        double amag = Math.hypot(ax, az);
        if (amag > maxAccel) { ax *= maxAccel / amag; az *= maxAccel / amag; }

        // Lean angles from the world-frame acceleration, rotated by the estimated heading
        // (which carries the EKF yaw error).
        double yaw = b.headingRad() + headingErrorRad;
        double sinY = SimMath.sin(yaw), cosY = SimMath.cos(yaw);
        double fwd = ax * sinY + az * cosY;
        double right = -ax * cosY + az * sinY;
        double maxDeg = Math.max(1, pid.angleLimitDeg);
        double aEff = gEff;
        pitchStick = SimMath.clamp(StrictMath.atan2(fwd, aEff) * 57.29577951308232 / maxDeg, -1, 1);
        rollStick = SimMath.clamp(StrictMath.atan2(right, aEff) * 57.29577951308232 / maxDeg, -1, 1);
        attitudeOverride = true;
    }
}
