package de.synetra.propwash.trick;

/**
 * Entry point of the trick module.
 */
public final class TrickModule {

    private TrickModule() {
    }

    /**
     * Has no effect, so calling it more than once changes nothing.
     */
    public static void init() {
        // Nothing to register yet.
    }
}
