/*
 * Offers only a static init that does nothing, and its private constructor prevents instances.
 */
package de.synetra.propwash.input;

public final class InputModule {
    private InputModule() {}

    public static void init() {}
}
