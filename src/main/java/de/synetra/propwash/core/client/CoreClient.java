package de.synetra.propwash.core.client;

/**
 * Client entry point of the core module.
 */
public final class CoreClient {
    /**
     * Static holder only; never instantiated.
     */
    private CoreClient() {}

    /**
     * Has no registrations; safe to call more than once.
     */
    public static void init() {
        // Nothing to register.
    }
}
