package de.synetra.propwash.sim;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The PID auto tuner: derives the flight controller's PID profile deterministically from the
 * drone's own physical parameters.
 *
 * Dead time: transport delay 1.5/fLoop + 250 us + the gyro-LPF time constant 1/(2*pi*fc).
 * Crossover: the lowest of the dead-time bound 0.4/Tdead, the motor bound 4/motorTau and the
 * 150 rad/s cap.
 *
 * Roll/pitch: kp = wc / authority, kd = kp * min(tau, 40 ms), ki = kp * clamp(0.06 * wc, 4, 12).
 * Yaw: kp = min(2 * wc / instant authority, 40 / steady authority), ki = 10 * kp, no D.
 * The gains are converted to clamped slider values; angle strength = clamp(round(10 * wc / 14), 20, 120),
 * TPA breakpoint = hover stick at half charge + 0.15 clamped to 0.35..0.9, airmode start =
 * clamp(round(90 * hover stick at full charge), 10, 25), iterm relax cutoff =
 * clamp(round(15 * (wc/150)^2), 3, 15).
 *
 * Deterministic and cached by (build key, loop rate, gyro LPF).
 */
public final class PidAutoTune {

    // --- Autotune body ----------------------------------------------------------------

    /** The controller's PID term scaling per degree. */
    static final double P_SCALE = 3.2029e-05;
    static final double I_SCALE = 0.000244381;
    static final double D_SCALE = 5.29e-07;

    /** Crossover ceiling in rad/s (~24 Hz). */
    static final double MAX_CROSSOVER = 150.0;
    /** Factor of the dead-time bound wInv = DEAD_TIME_FACTOR / Tdead. */
    static final double DEAD_TIME_FACTOR = 0.4;
    /** Factor of the motor bound wMotor = MOTOR_FACTOR / motorTau. */
    static final double MOTOR_FACTOR = 4.0;
    /** The feed-forward gain of the derived tune, untouched by the tuner. */
    static final double DEFAULT_FF = 120.0;
    /** iTerm-relax cutoff at the crossover ceiling. */
    static final double RELAX_REFERENCE_HZ = 15.0;

    /** Immutable derived tune values for one (build, loop, LPF) triple: the {@link PidAutoTune} outputs. */
    record Derived(AxisPid roll, AxisPid pitch, AxisPid yaw, double angleStrength,
                   double tpaBreakpoint, double airmodeStartPercent, double itermRelaxCutoffHz,
                   double crossover) {
    }

    private record Key(String buildKey, PidLoopRate loop, double gyroLpfHz) {
    }

    /**
     * Unbounded and keyed on buildKey alone among the airframe fields, so buildKey must change
     * whenever any parameter compute reads changes.
     */
    private static final ConcurrentHashMap<Key, Derived> CACHE = new ConcurrentHashMap<>();

    private PidAutoTune() {
    }

    /** The derivation inputs that change the tune, as a key string. */
    public static String filtersKey(FilterSettings filters) {
        // The null defaults must match those in derive, or keys stamped by derive would never
        // compare equal here.
        FilterSettings f = filters == null ? new FilterSettings() : filters;
        PidLoopRate loop = f.pidLoop == null ? PidLoopRate.HZ_2000 : f.pidLoop;
        return loop.name() + "@" + f.gyroLpfHz;
    }

    /**
     * True when a PID set was derived for this exact (build, derivation inputs) pair, so a stale
     * tune is not applied under a different key.
     */
    public static boolean isCurrent(AirframeSpec params, FilterSettings filters, PidProfile pid) {
        // A null profile is never current; params.buildKey must not be null.
        return pid != null
                && params.buildKey.equals(pid.derivedForBuild)
                && filtersKey(filters).equals(pid.derivedForFilters);
    }

    /**
     * Returns a copy of {@code base} (or a new profile) with the axis PIDs and derived settings
     * replaced by the auto-computed values and stamped DERIVED, every other setting untouched.
     */
    public static PidProfile derive(AirframeSpec params, FilterSettings filters, PidProfile base) {
        final FilterSettings f = filters == null ? new FilterSettings() : filters;
        final PidLoopRate loop = f.pidLoop == null ? PidLoopRate.HZ_2000 : f.pidLoop;
        final Derived d = CACHE.computeIfAbsent(
                new Key(params.buildKey, loop, f.gyroLpfHz),
                k -> compute(params, k.loop(), k.gyroLpfHz()));
        // Fresh copies keep cached AxisPid objects from being handed out and mutated.
        final PidProfile out = base == null ? new PidProfile() : base.copy();
        out.roll = d.roll().copy();
        out.pitch = d.pitch().copy();
        out.yaw = d.yaw().copy();
        out.angleStrength = d.angleStrength();
        out.tpaBreakpoint = d.tpaBreakpoint();
        out.airmodeStartThrottlePercent = d.airmodeStartPercent();
        out.itermRelaxCutoffHz = d.itermRelaxCutoffHz();
        out.source = PidSource.DERIVED;
        out.derivedForBuild = params.buildKey;
        out.derivedForFilters = filtersKey(f);
        return out;
    }

    /**
     * Total feedback dead time: the 1.5-sample transport delay, a 250 us fixed delay plus
     * the gyro-LPF time constant, all in seconds.
     */
    static double deadTime(PidLoopRate loop, double gyroLpfHz) {
        // A non-positive cutoff counts as no filter. Example: 2000 Hz loop, 100 Hz LPF gives
        // 0.00075 + 0.00025 + 0.00159 = 0.00259 s.
        final double gyroFilterDelay = gyroLpfHz > 0.0 ? 1.0 / (2.0 * Math.PI * gyroLpfHz) : 0.0;
        return 1.5 / loop.hz() + 0.00025 + gyroFilterDelay;
    }

    /** The crossover bound under the current loop rate and gyro filter. */
    static double crossover(AirframeSpec params, PidLoopRate loop, double gyroLpfHz) {
        return Math.min(MAX_CROSSOVER,
                Math.min(DEAD_TIME_FACTOR / deadTime(loop, gyroLpfHz), MOTOR_FACTOR / params.motorTau));
    }

    /** Derives all constants for one (build, loop, LPF) input triple from the airframe parameters. */
    static Derived compute(AirframeSpec params, PidLoopRate loop, double gyroLpfHz) {
        final double wc = crossover(params, loop, gyroLpfHz);

        final AxisPid roll = rollPitchRate(wc, params.authorityRoll, params.motorTau);
        final AxisPid pitch = rollPitchRate(wc, params.authorityPitch, params.motorTau);

        final double kpYaw = Math.min(2.0 * wc / params.authorityYawInstant,
                40.0 / params.authorityYawSteady);
        final AxisPid yaw = new AxisPid(toP(kpYaw), toI(10.0 * kpYaw), 0, DEFAULT_FF);

        // wc 150 gives round(107.1) = 107.
        final double angleStrength = SimMath.clamp(Math.round(10.0 * wc / 14.0), 20.0, 120.0);

        final double hover50 = OperatingPoints.hoverStick(params, 0.5);
        // hoverStick at soc 1.0, full charge.
        final double hover0 = OperatingPoints.hoverStick(params, 1.0);
        double tpaBreakpoint = Math.min(0.9, Math.max(0.35, hover50 + 0.15));
        // Math.min and Math.max pass NaN through, so a non-finite hover stick falls back to 0.9.
        if (!Double.isFinite(tpaBreakpoint)) {
            tpaBreakpoint = 0.9;
        }
        // Rounded to two decimals.
        tpaBreakpoint = Math.round(tpaBreakpoint * 100.0) / 100.0;

        final double airmodeStart = Double.isFinite(hover0)
                ? SimMath.clamp(Math.round(90.0 * hover0), 10.0, 25.0) : 25.0;

        final double relaxRatio = wc / MAX_CROSSOVER;
        // Quadratic in crossover: wc 75 gives 15 * 0.25 = 3.75, rounded to 4; wc 150 gives 15.
        final double itermRelay = SimMath.clamp(Math.round(RELAX_REFERENCE_HZ * relaxRatio * relaxRatio), 3.0, 15.0);

        return new Derived(roll, pitch, yaw, angleStrength, tpaBreakpoint, airmodeStart, itermRelay, wc);
    }

    /**
     * One rate-mode axis: {@code wBW = wc / authority} as the raw P gain, D = wBW times the motor
     * time constant capped at 40 ms, I = wBW times 0.06*wc clamped to 4..12.
     */
    private static AxisPid rollPitchRate(double wc, double authority, double motorTau) {
        // Example: wc 150, authority 50 gives P 3, D 3 * min(tau, 0.04), I 3 * 9 = 27.
        final double wBW = wc / authority;
        final double dRaw = wBW * Math.min(motorTau, 0.04);
        final double iRaw = wBW * SimMath.clamp(0.06 * wc, 4.0, 12.0);
        return new AxisPid(toP(wBW), toI(iRaw), toD(dRaw), DEFAULT_FF);
    }

    /** P slider value from the raw P gain (P_SCALE per radian), clamped to 5..200. */
    private static double toP(double wBW) {
        return SimMath.clamp(Math.round(wBW / 0.0018351265220245138), 5.0, 200.0);
    }

    /** I slider value from the raw I gain (I_SCALE per radian), clamped to 5..250. */
    private static double toI(double iRaw) {
        return SimMath.clamp(Math.round(iRaw / 0.014001999893186571), 5.0, 250.0);
    }

    /** D slider value from the raw D gain (D_SCALE per radian), clamped to 0..150. */
    private static double toD(double dRaw) {
        return SimMath.clamp(Math.round(dRaw / 3.030946736242055e-05), 0.0, 150.0);
    }
}
