package de.synetra.propwash.api.flight;

/**
 * Stabilisierungsmodus des Flugcontrollers.
 */
public enum StabilizationMode {

  ACRO,

  ANGLE,

  HORIZON
}
