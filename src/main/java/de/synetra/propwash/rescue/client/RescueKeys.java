package de.synetra.propwash.rescue.client;

import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;

/**
 * Keybinds of the rescue system.
 */
public final class RescueKeys {

    /** Toggles the autopilot. */
    public static final KeyMapping RESCUE = ClientRegistrar.keyMapping("rescue", 13);

    /** Sets the home point. */
    public static final KeyMapping SET_HOME = ClientRegistrar.keyMapping("set_home", 54);

    public static final KeyMapping RESET = ClientRegistrar.keyMapping("reset", 42);

    /**
     * Static holder only; the mappings are built during class initialization, which bootstrap()
     * triggers.
     */
    private RescueKeys() {
    }

    /** Forces the class init, constructing the mappings. */
    public static void bootstrap() {
    }
}
