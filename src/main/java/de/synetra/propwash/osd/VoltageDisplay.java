package de.synetra.propwash.osd;

/**
 * What the voltage element shows, filtered: only the display is smoothed, so the digits do not
 * flicker under load.
 *
 * <p>The alert ladder raises a warning below the warn cell voltage and a critical alert below the
 * critical one, with a hysteresis band so a voltage riding a threshold cannot pulse an alarm on and
 * off.
 */
public final class VoltageDisplay {
    /** Display filter time constant. */
    public static final double TAU_SECONDS = 0.48;

    /** How far above a threshold the cell voltage must stand to release the alert. */
    public static final double HYSTERESIS_V = 0.03;

    /** {@link OsdData#voltageAlert}: no alert. */
    public static final int NONE = 0;

    /** Below the warn cell voltage. */
    public static final int WARNING = 1;

    /** Below the critical cell voltage. */
    public static final int CRITICAL = 2;

    /**
     * NaN marks "no history": the next apply seeds from the sample instead of ramping toward it.
     */
    private double pack = Double.NaN;
    private double cell = Double.NaN;
    /** The ladder's memory, needed for the hysteresis. */
    private int alert = NONE;

    /** Drops the filter history: the next sample seeds instead of blending in. */
    public void reset() {
        pack = Double.NaN;
        cell = Double.NaN;
        alert = NONE;
    }

    /**
     * Filters {@link OsdData#packVoltage}/{@link OsdData#cellVoltage} in place by {@code dt}
     * seconds and sets {@link OsdData#voltageAlert}. Without a sim or with non-finite voltages the
     * filter is reset and no alert is shown.
     */
    public void apply(OsdData d, double dt) {
        if (!d.hasSim || !Double.isFinite(d.packVoltage) || !Double.isFinite(d.cellVoltage)) {
            reset();
            d.voltageAlert = NONE;
            return;
        }
        // Seeding on the first usable sample keeps the display from sliding up from an old or
        // empty value.
        if (!Double.isFinite(pack) || !Double.isFinite(cell)) {
            pack = d.packVoltage;
            cell = d.cellVoltage;
        } else {
            // A negative dt moves nothing.
            double k = 1.0 - Math.exp(-Math.max(0.0, dt) / TAU_SECONDS);
            pack += (d.packVoltage - pack) * k;
            cell += (d.cellVoltage - cell) * k;
        }
        d.packVoltage = pack;
        d.cellVoltage = cell;
        // The alert follows the smoothed cell voltage, not the raw one, so brief load sags do not
        // trip it.
        alert = next(alert, cell, d.warnCellVoltage, d.criticalCellVoltage);
        d.voltageAlert = alert;
    }

    /**
     * One step of the ladder: escalate as soon as the cell drops below a threshold, release only
     * once it stands {@link #HYSTERESIS_V} above it, critical releasing into warning before clearing.
     */
    static int next(int current, double cellVoltage, double warn, double critical) {
        // A non-finite threshold clears the alert, and apply stores that NONE as the ladder's
        // memory.
        if (!Double.isFinite(cellVoltage) || !Double.isFinite(warn) || !Double.isFinite(critical)) {
            return NONE;             // no usable readings, no alert
        }
        if (cellVoltage < critical) {
            return CRITICAL;
        }
        // Example with critical 3.30 V: a drop to 3.29 V goes CRITICAL, 3.32 V stays CRITICAL, and
        // 3.33 V falls through to the warn checks.
        if (current == CRITICAL && cellVoltage < critical + HYSTERESIS_V) {
            return CRITICAL;         // hysteresis: no pulsing while hovering on the threshold
        }
        if (cellVoltage < warn) {
            return WARNING;
        }
        // This also holds when coming from CRITICAL, so critical releases into WARNING before
        // clearing.
        if (current != NONE && cellVoltage < warn + HYSTERESIS_V) {
            return WARNING;
        }
        return NONE;
    }
}
