package de.synetra.propwash.sim;

/**
 * Selects which PID terms the attenuation acts on.
 */
public enum TpaMode {
    /** Attenuate the D term. */
    D,
    /** Attenuate P and D together. */
    PD
}
