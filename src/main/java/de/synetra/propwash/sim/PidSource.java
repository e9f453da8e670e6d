package de.synetra.propwash.sim;

/** See {@link PidProfile#source}. */
public enum PidSource {
    /**
     * Default for new profiles and the fallback for null in sanitize().
     */
    DERIVED,
    CUSTOM
}
