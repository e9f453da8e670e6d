package de.synetra.propwash.input;

/** Stored setup status for a device. Only new and incomplete devices want setup. */
public enum SetupStatus {
    NEW,
    INCOMPLETE,
    COMPLETED,
    NEVER;

    public boolean wantsSetup() {
        // COMPLETED and NEVER never prompt, and update resolves a waiting entry that reaches them.
        return this == NEW || this == INCOMPLETE;
    }
}
