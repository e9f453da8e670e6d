package de.synetra.propwash.sim;

/**
 * Reported in Telemetry.mode, which starts at ACRO.
 */
public enum StabMode {
    ACRO,
    /** Self-levelling mode. */
    ANGLE,
    /** Mix of acro and self-levelling. */
    HORIZON
}
