/*
 * Fluid kinds: NONE, WATER and LAVA.
 */
package de.synetra.propwash.sim;

public enum Fluid {
    NONE,
    WATER,
    LAVA
}
