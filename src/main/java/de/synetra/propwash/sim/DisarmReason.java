package de.synetra.propwash.sim;

/**
 * Why the motor output is currently held.
 */
public enum DisarmReason {
    /** No disarm reason. */
    NONE,
    /** Disarmed by the arm switch. */
    SWITCH,

    /** Disarmed by a crash. */
    CRASH,

    /** Disarmed by a battery brownout. */
    BROWNOUT,

    /** Disarmed by failsafe. */
    FAILSAFE,

    /** Disarmed by contact with fluid. */
    FLUID,

    /** Disarmed by a simulation fault. */
    SIM_FAULT,

    /** Explicitly forced disarm. */
    FORCED,

    /** Disarmed by a hardware failure. */
    HARDWARE,

    /** Disarm paired with leaving turtle mode. */
    TURTLE_OFF,
}
