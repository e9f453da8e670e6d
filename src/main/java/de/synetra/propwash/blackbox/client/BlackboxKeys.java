package de.synetra.propwash.blackbox.client;

import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;

/**
 * The blackbox keybind, which toggles recording while no radio switch is bound to the blackbox.
 */
public final class BlackboxKeys {

    /**
     * Registered when the class is initialised, which bootstrap() triggers.
     */
    public static final KeyMapping TOGGLE = ClientRegistrar.keyMapping(KeyDefaults.BLACKBOX.name(), KeyDefaults.BLACKBOX.key());

    private BlackboxKeys() {
    }

    /** Forces class initialisation so the keybind gets registered. */
    public static void bootstrap() {
    }
}
