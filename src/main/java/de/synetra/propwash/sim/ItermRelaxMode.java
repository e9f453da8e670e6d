package de.synetra.propwash.sim;

/** I-term relax axis selection. */
public enum ItermRelaxMode {
    /**
     * Constants run from fewest to most axes; reordering changes their ordinal values.
     */
    OFF,
    /** Roll and pitch only. */
    RP,
    /** All three axes. */
    RPY
}
