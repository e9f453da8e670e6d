package de.synetra.propwash.sim;

/** Altitude and position hold modes. */
public enum HoldMode { OFF, ALTHOLD, POSHOLD }
