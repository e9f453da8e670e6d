package de.synetra.propwash.drone;

/**
 * The pilot mode.
 *
 * <p>Stored by {@link #ordinal()}; {@link #byOrdinal} decodes it, with an out-of-range value
 * falling back to {@link #NONE}.
 */
public enum PilotMode {
    /** Not piloting. */
    NONE,
    /** First-person view from the drone. */
    FPV,
    /** Flying by sight; the pilot's view follows the drone. */
    LINE_OF_SIGHT;

    public static PilotMode byOrdinal(int ordinal) {
        PilotMode[] values = values();
        // Negative or too-large ordinals decode to NONE. Reordering the constants changes what
        // stored values mean.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
