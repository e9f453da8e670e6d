/*
 * Holds a copy of simulator state as public mutable fields: scalar doubles, three four-element
 * arrays, battery values, flags, a grounded-frame count, generator state and a time accumulator.
 * copyTo writes every field into an existing snapshot, so one instance can serve as a reusable
 * destination without allocation.
 */
package de.synetra.propwash.sim;

/**
 * Dynamic state required to restore the simulator without replaying physics.
 */
public final class SimSnapshot {
    public double px;
    public double py;
    public double pz;
    public double vx;
    public double vy;
    public double vz;

    public double qw;
    public double qx;
    public double qy;
    public double qz;

    public double lx;
    public double ly;
    public double lz;

    /**
     * The arrays are final and hold four entries, and copyTo copies exactly four elements of each.
     */
    public final double[] rotorOmega = new double[4];
    public final double[] motorTempC = new double[4];
    public final double[] escTempC = new double[4];

    public double soc;
    public double mAhUsed;
    public double polarizationVoltage;
    public double fastPolarizationVoltage;
    public double lastBatteryCurrent;
    public double batteryHeatCurrent;
    public double lastBusVoltage;
    /**
     * These two start as NaN rather than 0, so a snapshot that never set them carries NaN through
     * copyTo.
     */
    public double packSoc = Double.NaN;
    public double packMahUsed = Double.NaN;

    public boolean armed;
    public boolean sleeping;
    public int groundedFrames;
    public long rngState;
    public long accumulatorNanos;

    public void copyTo(SimSnapshot dst) {
        dst.px = px;
        dst.py = py;
        dst.pz = pz;
        dst.vx = vx;
        dst.vy = vy;
        dst.vz = vz;
        dst.qw = qw;
        dst.qx = qx;
        dst.qy = qy;
        dst.qz = qz;
        dst.lx = lx;
        dst.ly = ly;
        dst.lz = lz;
        // Elements go into dst's own arrays, so the two snapshots never share array storage.
        System.arraycopy(rotorOmega, 0, dst.rotorOmega, 0, 4);
        System.arraycopy(motorTempC, 0, dst.motorTempC, 0, 4);
        System.arraycopy(escTempC, 0, dst.escTempC, 0, 4);
        dst.soc = soc;
        dst.mAhUsed = mAhUsed;
        dst.polarizationVoltage = polarizationVoltage;
        dst.fastPolarizationVoltage = fastPolarizationVoltage;
        dst.lastBatteryCurrent = lastBatteryCurrent;
        dst.batteryHeatCurrent = batteryHeatCurrent;
        dst.lastBusVoltage = lastBusVoltage;
        dst.packSoc = packSoc;
        dst.packMahUsed = packMahUsed;
        dst.armed = armed;
        dst.sleeping = sleeping;
        dst.groundedFrames = groundedFrames;
        dst.rngState = rngState;
        dst.accumulatorNanos = accumulatorNanos;
    }
}
