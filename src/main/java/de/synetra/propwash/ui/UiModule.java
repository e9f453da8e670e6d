package de.synetra.propwash.ui;

/**
 * Entry point of the UI module. The configurator lives on the client ({@code UiClient}).
 */
public final class UiModule {

    private UiModule() {}

    /**
     * Has no effect, and callers may invoke it any number of times.
     */
    public static void init() {
        // Nothing to register on the common side.
    }
}
