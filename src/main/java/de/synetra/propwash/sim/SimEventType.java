/*
 * Covers arming, contact severity, ground transitions, battery and power limits, motor and ESC
 * heat, failsafe and simulator faults; ordinal() follows declaration order.
 */
package de.synetra.propwash.sim;

/**
 * Discrete event emitted by a physics step.
 */
public enum SimEventType {
    ARMED,
    DISARMED,
    ARM_BLOCKED,
    CRASH,
    HARD_IMPACT,
    BUMP,
    PROP_STRIKE,
    LANDED,
    TAKEOFF,
    BATTERY_LOW,
    BATTERY_CRITICAL,
    PACK_DEPLETED,
    BROWNOUT,
    ESC_CURRENT_LIMIT,
    MOTOR_OVERHEAT,
    FAILSAFE,
    AIRMODE_ACTIVE,
    FRAME_HITCH,
    SIM_FAULT,
    MOTOR_DERATE,
    MOTOR_THERMAL_WEAR,
    ESC_BURNED
}
