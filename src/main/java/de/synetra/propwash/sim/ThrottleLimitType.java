package de.synetra.propwash.sim;

public enum ThrottleLimitType {
    /**
     * Passes the shaped curve through unchanged; a null type is treated the same way.
     */
    OFF,
    /** Scale the whole output range by the limit. */
    SCALE,
    /** Cap the output at the limit. */
    CLIP
}
