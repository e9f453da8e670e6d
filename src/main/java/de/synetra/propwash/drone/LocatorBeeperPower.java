package de.synetra.propwash.drone;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.EnergyModel;

/**
 * The battery drain of a drone sitting with its locator beeper on: standby electronics plus
 * the buzzer. Pure (depends only on the build), so both sides can use it.
 */
public final class LocatorBeeperPower {

    /** The buzzer's draw, in watts. */
    public static final double BUZZER_W = 0.25;

    /** One game tick, in seconds. */
    public static final double TICK_SECONDS = 0.05;

    public static final double SYNC_STEP = 0.001;

    private LocatorBeeperPower() {
    }

    /**
     * Watts drawn while beeping: the video system's standby draw from
     * {@link EnergyModel#standbyW} plus {@link #BUZZER_W}.
     */
    public static double watts(DroneBuild build) {
        return EnergyModel.standbyW(build.video()) + BUZZER_W;
    }

    /**
     * Pack voltage at the midpoint between the chemistry's full and empty cell voltage.
     */
    public static double nominalVolts(BatteryType battery) {
        BatteryType.Chemistry chemistry = battery.chemistry;
        // At least one cell, so a zero cell count cannot yield 0 V. Example: 4 cells at 4.2 V full
        // and 3.0 V empty give 4 × 0.5 × 7.2 = 14.4 V.
        return Math.max(1, battery.cells) * 0.5 * (chemistry.fullCellVoltage
                + chemistry.emptyCellVoltage);
    }

    /**
     * Fraction of the pack's capacity drained per second: the beeping current over the
     * capacity in amp-hours, per second.
     */
    public static double drainPerSecond(DroneBuild build) {
        BatteryType battery = build.battery();
        double amps = watts(build) / nominalVolts(battery);
        // Capacity is floored at 1 mAh, so the division below never divides by zero.
        double capacityAh = Math.max(1, battery.capacityMah) / 1000.0;
        // Example: 1.0 W at 14.4 V is about 0.069 A. On a 1.5 Ah pack that is about 0.046 per
        // hour, or about 1.29e-5 per second, which means about 77,800 s from full.
        return amps / capacityAh / 3600.0;
    }

    /**
     * Fraction of the pack's capacity drained per game tick.
     */
    public static double drainPerTick(DroneBuild build) {
        return drainPerSecond(build) * TICK_SECONDS;
    }

    /** Seconds to drain the pack from full with the beeper on and nothing else drawing. */
    public static double secondsFromFull(DroneBuild build) {
        return 1.0 / drainPerSecond(build);
    }
}
