package de.synetra.propwash.interact;

/**
 * Why carried cargo was released.
 */
public enum CargoReleaseReason {
    /**
     * Order matters: byOrdinal resolves stored ordinals.
     */
    COMMAND,
    CRASH,
    DISARMED,
    REMOVED;

    /** Resolves a stored ordinal, falling back to {@link #COMMAND} for unknown ones. */
    public static CargoReleaseReason byOrdinal(int ordinal) {
        CargoReleaseReason[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : COMMAND;
    }
}
