package de.synetra.propwash.sim;

/**
 * Raw gyro model: body rates mapped to the FC axes, plus white noise and per-rotor vibration.
 * Each rotor's vibration is attenuated by an anti-alias taper and by block averaging over the
 * decimation ratio. Rotor phases advance on every sample.
 *
 * <p>{@code raw} holds roll, pitch and yaw in deg/s.
 */
final class GyroModel {
    private static final double TWO_PI = 2 * Math.PI;

    /** Fraction of the vibration amplitude each rotor contributes. */
    static final double MOTOR_SHARE = Math.sqrt(0.5);
    /** Share of rotor vibration that reaches the yaw axis. */
    static final double YAW_COUPLING = 0.5;
    /** Phase offset between consecutive rotors. */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    /**
     * Gyro sample period; rotor phases advance by omega * h per sample.
     */
    private double h;
    final double[] raw = new double[3];
    private final double[] rotorAngle = new double[4];

    void configure(double gyroSampleDt) { h = gyroSampleDt; }

    void reset() {
        for (int a = 0; a < 3; a++) raw[a] = 0;
        for (int i = 0; i < 4; i++) rotorAngle[i] = 0;
    }

    /** Ideal raw gyro sample in deg/s, before vibration and noise. */
    void measure(double wbx, double wby, double wbz) {
        raw[0] = FcAxes.rollDps(wbz);
        raw[1] = FcAxes.pitchDps(wbx);
        raw[2] = FcAxes.yawDps(wby);
    }

    /** Advances rotor phases and adds white noise plus rotor vibration. `omega` holds each
     *  rotor's speed; the vibration amplitude scales with (omega/hoverOmega)^2 and grows with
     *  `propWash`. `div` is the decimation ratio used for block averaging. */
    void sample(SimRandom rng, double wbx, double wby, double wbz, double gyroNoiseDps, double vibrationDps,
                double[] omega, double hoverOmega,
                double propWash, int div) {
        measure(wbx, wby, wbz);
        if (gyroNoiseDps > 0) {
            for (int a = 0; a < 3; a++) raw[a] += gyroNoiseDps * rng.gauss();
        }
        // This is zero when hoverOmega <= 0, which also guards the division by hoverOmega below.
        double share = vibrationDps > 0 && hoverOmega > 0
                ? vibrationDps * MOTOR_SHARE * (1 + 3 * propWash) : 0;
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < 4; i++) {
            double w = Math.abs(omega[i]);
            // The phase of a skipped rotor is not advanced.
            if (!Double.isFinite(w)) continue; //skip rotors with a non-finite speed
            double angle = rotorAngle[i] + w * h;
            // floor removes several whole turns at once when omega * h exceeds 2 pi.
            if (angle >= TWO_PI) angle -= TWO_PI * Math.floor(angle / TWO_PI); //wrap into [0, 2pi)
            rotorAngle[i] = angle;
            // Phases keep advancing even with vibration off, so switching it on does not restart
            // them.
            if (share != 0) {
                double gain = antiAliasGain(w, h);
                if (gain != 0) {
                    gain *= decimationGain(w, h, div);
                    double ratio = w / hoverOmega;
                    // Amplitude goes with speed squared; at 1.2 times hover speed it is 1.44 *
                    // share.
                    double amp = share * ratio * ratio * gain;
                    double phase = angle + i * GOLDEN_ANGLE;
                    double c = SimMath.cos(phase);
                    double s = SimMath.sin(phase);
                    x += amp * c;
                    y += amp * s;
                    // Even rotors add cos and odd rotors add -sin to yaw.
                    z += amp * YAW_COUPLING * (i % 2 == 0 ? c : -s);
                }
            }
        }
        raw[0] += x;
        raw[1] += y;
        raw[2] += z;
    }

    /** Taper that falls to zero at the sampling Nyquist frequency, see {@link #sample}. */
    static double antiAliasGain(double omegaRadS, double h) {
        // x is the rotor frequency as a fraction of Nyquist (pi/h). Example: h = 1/8000 and omega
        // 2000 give x = 0.08 and a gain of 0.987.
        double x = Math.abs(omegaRadS) * h / Math.PI;
        if (!(x < 1)) return 0;
        double k = 1 - x * x;
        return k * k;
    }

    /** Amplitude gain of a block average over div samples at one rotor's frequency;
     *  1 for div <= 1. */
    static double decimationGain(double omegaRadS, double h, int div) {
        if (div <= 1) return 1.0;
        // Block-average magnitude |sin(div x) / (div sin x)| with x = omega * h / 2.
        double x = 0.5 * Math.abs(omegaRadS) * h;
        double den = div * SimMath.sin(x);
        // This is where the block average tends to magnitude 1, as at omega = 0.
        if (Math.abs(den) < 1e-12) return 1.0;
        return Math.min(1.0, Math.abs(SimMath.sin(div * x) / den));
    }
}
