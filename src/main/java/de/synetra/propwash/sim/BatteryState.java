package de.synetra.propwash.sim;

/**
 * Battery warning state.
 */
public enum BatteryState {
    /**
     * Levels run from OK to EMPTY in rising severity.
     */
    OK, LOW, CRITICAL, EMPTY
}
