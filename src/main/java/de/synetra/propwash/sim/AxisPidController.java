package de.synetra.propwash.sim;

/**
 * One axis' PID at the loop rate:
 *
 * <ul>
 *   <li>the integral runs on the error times the relax factor times
 *       antiGravity, and is not grown further in the same direction while the
 *       previous sum was saturated;</li>
 *   <li>D runs on the gyro through two PT1 stages, scaled by TPA;</li>
 *   <li>FF is the PT1-filtered setpoint derivative × gain, faded out near the
 *       rate limit when it pushes in the setpoint's direction;</li>
 *   <li>the output is the sum clamped to the sum limit.</li>
 * </ul>
 */
final class AxisPidController {

    private final Pt1 relaxFilter = new Pt1();
    private final Pt1 ffFilter = new Pt1();
    private final Pt1 dFilter1 = new Pt1();
    private final Pt1 dFilter2 = new Pt1();

    double kp;
    double ki;
    double kd;
    double kf;

    /** Terms of the last update. */
    double iTerm;
    double pOut;
    double dOut;
    double fOut;
    double sum;
    double output;
    /** True when the unclamped sum reached the sum limit. */
    boolean sumSaturated;

    private double prevDGyro;
    private double prevSpFf;

    void configure(double relaxHz, double ffHz, double d1Hz, double d2Hz, double dt) {
        relaxFilter.configure(relaxHz, dt);
        ffFilter.configure(ffHz, dt);
        dFilter1.configure(d1Hz, dt);
        dFilter2.configure(d2Hz, dt);
    }

    /** Gains from the pid values; the feedforward gain is scaled by 1/authority. */
    void setGains(AxisPid pid, double authority) {
        // P 45 gives kp ≈ 0.00144.
        kp = pid.p * 3.2029e-05;
        ki = pid.i * 0.000244381;
        kd = pid.d * 5.29e-07;
        // Zero or negative authority turns FF off instead of dividing by zero.
        kf = authority > 0.0 ? pid.ff / 100.0 * 0.017453292519943295 / authority : 0.0;
    }

    void reset(double gyro, double setpoint) {
        // Seeding relax at the setpoint makes the relax factor start at 1; seeding the D filters
        // and prevDGyro at the gyro makes the first D term zero.
        relaxFilter.reset(setpoint);
        ffFilter.reset(0.0);
        dFilter1.reset(gyro);
        dFilter2.reset(gyro);
        prevDGyro = gyro;
        prevSpFf = setpoint;
        iTerm = 0.0;
        pOut = dOut = fOut = 0.0;
        sum = output = 0.0;
        sumSaturated = false;
    }

    /**
     * One loop-rate PID update.
     *
     * @param sp              this axis' rate setpoint
     * @param spFf            this axis' setpoint as the FF sees it
     * @param gyro            the gyro rate
     * @param dt              loop period
     * @param relaxOn         relax active for this axis
     * @param relaxThreshold  setpoint-to-relaxed difference at which the I
     *                        update is fully suppressed
     * @param antiGravity     the anti-gravity multiplier (1 = off)
     * @param tpaP            TPA factor for P
     * @param tpaD            TPA factor for D
     * @param iActive         whether the I term applies
     * @param saturatedPrev   previous update's sum-saturation flag
     * @param iLimit          I term magnitude cap
     * @param sumLimit        PID sum magnitude cap
     * @param authority       rate limit
     * @param ffLimitFraction fraction of the rate limit above which FF fades
     */
    double update(double sp, double spFf, double gyro, double dt,
                  boolean relaxOn, double relaxThreshold, double antiGravity,
                  double tpaP, double tpaD, boolean iActive, boolean saturatedPrev,
                  double iLimit, double sumLimit, double authority, double ffLimitFraction) {
        // ── P and I on the error ────────────────────────────────────────────
        double err = sp - gyro;
        double relaxedSp = relaxFilter.apply(sp);
        // Relax factor: 1 when the setpoint matches its relaxed version,
        // 0 at the threshold or beyond.
        double relaxFactor = relaxOn ? Math.max(0.0, 1.0 - Math.abs(sp - relaxedSp) / relaxThreshold) : 1.0;
        double iUpdate = ki * err * relaxFactor * antiGravity * dt;
        // Hold the integral while the previous sum saturated in that direction.
        if (!saturatedPrev || Math.signum(iUpdate) != Math.signum(iTerm) || iTerm == 0.0) {
            iTerm = SimMath.clamp(iTerm + iUpdate, -iLimit, iLimit);
        }
        if (!iActive) {
            iTerm = 0.0;
        }
        pOut = kp * err * tpaP;

        // ── D on the filtered gyro ──────────────────────────────────────────
        double gyroD = dFilter2.apply(dFilter1.apply(gyro));
        // D acts on the measurement, with a negative sign, so setpoint steps cause no D kick.
        dOut = -kd * (gyroD - prevDGyro) / dt * tpaD;
        prevDGyro = gyroD;

        // ── FF on the setpoint derivative ───────────────────────────────────
        double spD = ffFilter.apply((spFf - prevSpFf) / dt);
        prevSpFf = spFf;
        double ff = kf * spD;
        // Fade above ffLimitFraction of the rate limit when pushing outwards.
        if (Math.signum(spD) == Math.signum(sp) && Math.abs(sp) > ffLimitFraction * authority
                && ffLimitFraction < 1.0) {
            ff *= SimMath.clamp01((authority - Math.abs(sp)) / ((1.0 - ffLimitFraction) * authority));
        }
        fOut = ff;

        // ── sum + clamp ─────────────────────────────────────────────────────
        sum = pOut + iTerm + dOut + fOut;
        output = SimMath.clamp(sum, -sumLimit, sumLimit);
        // Evaluated on the unclamped sum.
        sumSaturated = Math.abs(sum) >= sumLimit;
        return output;
    }
}
