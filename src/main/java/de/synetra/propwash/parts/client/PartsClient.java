package de.synetra.propwash.parts.client;

/**
 * Client side of the drone parts module. Nothing needs setting up here at the moment.
 */
public final class PartsClient {
    /**
     * Private constructor: the class only has static members.
     */
    private PartsClient() {
    }

    /**
     * Empty body: calling it currently has no effect.
     */
    public static void init() {
    }
}
