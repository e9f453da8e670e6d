/*
 * Mutable snapshot of flight-controller state for listeners: inputs, mode flags, setpoints,
 * per-axis PID terms, motor values, and power and navigation readings.
 */
package de.synetra.propwash.sim;

public final class FcSample {
    public long substep;

    public int loopDivider = 1;

    public boolean armed;

    public StabMode mode = StabMode.ACRO;

    public boolean mode3d;

    public boolean turtle;

    public boolean airmode;

    public int failsafeStage;

    public boolean linkOk = true;

    public HoldMode hold = HoldMode.OFF;

    /**
     * Array lengths are fixed: four stick channels, three entries per axis array and four per
     * motor array.
     */
    public final double[] stick = new double[4];

    public final double[] setpoint = new double[3];

    public double mixerThrottle;

    public final double[] gyro = new double[3];

    public final double[] gyroRaw = new double[3];

    public final double[] pTerm = new double[3];

    public final double[] iTerm = new double[3];

    public final double[] dTerm = new double[3];

    public final double[] fTerm = new double[3];

    public final double[] motorDuty = new double[4];

    public final double[] motorRpm = new double[4];

    public double voltage;

    public double current;

    public double baroAltitude;

    public int gpsSatellites;

    public boolean gpsFix;

    public double gpsX;

    public double gpsY;

    public double gpsZ;

    public double gpsVx;

    public double gpsVz;

    /**
     * Each substep is 0.0005 s, 2000 per second, so substep 3000 gives 1.5 s.
     */
    public double timeSeconds() {
        return substep * 0.0005;
    }
}
