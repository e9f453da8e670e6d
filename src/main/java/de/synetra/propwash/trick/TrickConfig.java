package de.synetra.propwash.trick;

/**
 * A pilot's trick settings: how trick intelligence is engaged.
 */
public final class TrickConfig {

    /** Whether intelligence is on. Defaults to auto — on for freestyle frames. */
    public TrickMode mode = TrickMode.AUTO;

    /** Fills in anything missing after deserialization. */
    public static void sanitize(TrickConfig config) {
        // A null mode would make TrickMode.enabledFor throw, so it falls back to the field's
        // default.
        if (config.mode == null) {
            config.mode = TrickMode.AUTO;
        }
    }

    /** A detached copy, so the settings can be edited without touching the live set. */
    public TrickConfig copy() {
        TrickConfig copy = new TrickConfig();
        // Enum constants are shared singletons, so copying the reference fully detaches the copy.
        copy.mode = mode;
        return copy;
    }
}
