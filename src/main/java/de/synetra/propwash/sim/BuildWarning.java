package de.synetra.propwash.sim;

/**
 * Problems a {@link BuildAnalysis} can detect for a drone build.
 */
public enum BuildWarning {
    /** The build cannot sustain a hover. */
    CANNOT_HOVER,
    /** Thrust-to-weight below 2:1. */
    UNDERPOWERED,
    /** Motors too sluggish (time constant above 60 ms). */
    SLUGGISH_MOTORS,
    /** Cell voltage sags below the cell cutoff at full throttle. */
    HEAVY_SAG,
    /** ESCs hit their current limit at full throttle. */
    ESC_CURRENT_LIMITED,
    /** Full-throttle draw exceeds 1.3x the pack's continuous rating. */
    BATTERY_OVERLOAD,
    /** Sustained full-throttle motor temperature exceeds the derate threshold. */
    MOTOR_THERMAL,
    /** Propellers occupy more than 30 % of the FPV camera's view. */
    PROPS_IN_VIEW,
    /** ESCs are over-volted by the pack. */
    ESC_OVERVOLTAGE
}
