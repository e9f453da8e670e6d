package de.synetra.propwash.api.build;

/** Ziel eines Imports. */
public enum ImportTarget {
    /**
     * Accepts any non-empty layer combination.
     */
    WORKBENCH,
    /**
     * Never accepts PARTS.
     */
    HELD_DRONE,
    /**
     * Always requires PARTS.
     */
    NEW_DRONE
}
