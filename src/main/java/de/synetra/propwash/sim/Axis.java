package de.synetra.propwash.sim;

/** Roll / pitch / yaw. */
public enum Axis {
    /**
     * Declared in roll, pitch, yaw order, which fixes their ordinal values.
     */
    ROLL,
    PITCH,
    YAW
}
