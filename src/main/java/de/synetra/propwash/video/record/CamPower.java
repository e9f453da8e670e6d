package de.synetra.propwash.video.record;

import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.build.BatteryType;

/**
 * The action cam's own battery: drained while recording, and charged over USB from the flight
 * pack.
 */
public final class CamPower {

    public static final float FULL = 1.0f;
    /**
     * At or below this level the cam counts as empty, and secondsLeft counts down to this level,
     * not to zero.
     */
    public static final float EMPTY_THRESHOLD = 0.002f;

    /** Charging over USB: linear from empty to full in two minutes. */
    public static final double USB_CHARGE_SECONDS = 120.0;

    /** Charging efficiency; the pack pays for the losses. */
    public static final double USB_EFFICIENCY = 0.85;

    /** Lowest pack charge USB charging may leave in the flight pack. */
    public static final float PACK_RESERVE = 0.15f;

    private CamPower() {
    }

    /** Charge lost per second while recording (fraction of the cell). */
    public static double drainPerSecond(ActionCamSpec spec, int resolutionHeight) {
        if (!spec.ownBattery()) {
            return 0.0;
        }
        // A cam drawing 3 W from a 1.5 Wh cell loses 3 / 5400 ≈ 0.00056 per second, about 30
        // minutes from full to empty.
        return spec.recordWatts(resolutionHeight) / (spec.ownBatteryWh() * 3600.0);
    }

    /** Remaining charge after {@code seconds} of recording, clamped to [0, 1]. */
    public static float drain(float charge, ActionCamSpec spec, int resolutionHeight, double seconds) {
        if (!spec.ownBattery() || seconds <= 0.0) {
            // Still clamped, so a non-finite charge reads as full.
            return clamp(charge);
        }
        return clamp((float) (charge - drainPerSecond(spec, resolutionHeight) * seconds));
    }

    /** Seconds of recording left. Infinite for cams without their own battery. */
    public static double secondsLeft(float charge, ActionCamSpec spec, int resolutionHeight) {
        if (!spec.ownBattery()) {
            return Double.POSITIVE_INFINITY;
        }
        double perSecond = drainPerSecond(spec, resolutionHeight);
        // A zero or negative draw means recording never ends, and this also avoids dividing by
        // zero.
        return perSecond <= 0.0 ? Double.POSITIVE_INFINITY
                : Math.max(0.0, clamp(charge) - EMPTY_THRESHOLD) / perSecond;
    }

    public static boolean empty(float charge, ActionCamSpec spec) {
        // Cams without their own battery are never empty.
        return spec.ownBattery() && charge <= EMPTY_THRESHOLD;
    }

    /** Energy content of the whole pack, from its nominal (mid) cell voltage. */
    public static double packWattHours(BatteryType pack) {
        double cellVoltage = (pack.chemistry.fullCellVoltage + pack.chemistry.emptyCellVoltage) * 0.5;
        // With 4 cells averaging 3.7 V and 1500 mAh, this gives 22.2 Wh.
        return pack.cells * cellVoltage * pack.capacityMah / 1000.0;
    }

    /**
     * USB transfer over {@code seconds}: the pack feeds the camera at {@link #USB_EFFICIENCY},
     * never dropping below {@link #PACK_RESERVE}. Returns {@code {cameraCharge, packCharge}},
     * unchanged when the cam has no own battery, is full, or the pack is at its reserve.
     */
    public static float[] usbCharge(float cameraCharge, float packCharge, ActionCamSpec spec,
                                    BatteryType pack, double seconds) {
        float cam = clamp(cameraCharge);
        float battery = clamp(packCharge);
        if (!spec.ownBattery() || seconds <= 0.0 || cam >= FULL || battery <= PACK_RESERVE) {
            return new float[]{cam, battery};
        }
        // Linear charging: 60 seconds adds at most half a cell, and the cell never goes above
        // full.
        double gain = Math.min(FULL - cam, seconds / USB_CHARGE_SECONDS);
        // Pack fraction spent per unit of cam gain. A 1.5 Wh cam on a 22.2 Wh pack costs 1.5 /
        // 0.85 / 22.2 ≈ 0.08.
        double costPerGain = (spec.ownBatteryWh() / USB_EFFICIENCY) / packWattHours(pack);
        double cost = gain * costPerGain;
        double available = battery - PACK_RESERVE;
        // When the reserve would be crossed, the gain shrinks to what the charge above the reserve
        // can pay for, and the pack ends exactly at the reserve.
        if (cost > available) {
            gain = available / costPerGain;
            cost = available;
        }
        // Returns a new array: index 0 is the cam, index 1 is the pack.
        return new float[]{clamp((float) (cam + gain)), clamp((float) (battery - cost))};
    }

    /** Clamps to [0, 1]; non-finite values read as full. */
    public static float clamp(float charge) {
        // NaN and both infinities read as full.
        if (!Float.isFinite(charge)) {
            return FULL;
        }
        return Math.max(0.0f, Math.min(1.0f, charge));
    }
}
