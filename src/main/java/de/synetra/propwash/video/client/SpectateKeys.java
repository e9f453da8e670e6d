/*
 * Registers one key mapping under NAME with DEFAULT_KEY as a static field; calling the empty
 * bootstrap forces class initialization and so the registration.
 */
package de.synetra.propwash.video.client;

import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;

/**
 * The spectator's key to cycle channels while watching.
 */
public final class SpectateKeys {
    public static final String NAME = "video_spectate";
    public static final int DEFAULT_KEY = 64;

    public static final KeyMapping CYCLE =
            ClientRegistrar.keyMapping(NAME, DEFAULT_KEY);

    private SpectateKeys() {
    }

    public static void bootstrap() {
    }
}
