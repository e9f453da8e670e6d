package de.synetra.propwash.blackbox.client;

import de.synetra.propwash.blackbox.BlackboxConfig;
import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.ui.client.config.ConfigTabs;

/**
 * Client entry point for the blackbox module. {@link #init()} loads the config, registers the
 * keybind and wires the per-frame driver and the disconnect handler to the client bus.
 *
 * <p>Capture follows the attached {@code DroneSim} and is flushed whenever the connection or the
 * drone goes away.
 */
public final class BlackboxClient {

    public static final JsonConfig<BlackboxConfig> CONFIG =
            JsonConfig.create("blackbox", BlackboxConfig.class, BlackboxConfig::new, BlackboxConfig::sanitize);

    private static boolean initialized;

    private BlackboxClient() {
    }

    /**
     * Idempotent: a second call returns at once, so the frame and disconnect handlers are never
     * registered twice.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        CONFIG.load();
        // Loads BlackboxKeys so its keybind is registered here, during init.
        BlackboxKeys.bootstrap();
        ClientBus.FRAME_START.register(BlackboxSession.INSTANCE::onFrame);
        ClientBus.DISCONNECT.register(BlackboxSession.INSTANCE::onDisconnect);
        ConfigTabs.register(BlackboxTab::new);
    }
}
