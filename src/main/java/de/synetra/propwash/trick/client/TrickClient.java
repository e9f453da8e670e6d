package de.synetra.propwash.trick.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.trick.TrickConfig;
import de.synetra.propwash.ui.client.config.ConfigTabs;

/**
 * Client bootstrap — loads the trick config, hooks {@link TrickTracker} into the frame and
 * disconnect events, and registers the config tab.
 */
public final class TrickClient {
	/** Stored under the config name {@code tricks}. */
	public static final JsonConfig<TrickConfig> CONFIG =
			JsonConfig.create("tricks", TrickConfig.class, TrickConfig::new, TrickConfig::sanitize);

	private static boolean initialized;

	private TrickClient() {
	}

	/**
	 * Guarded by the flag, so repeated calls load the config and register the listeners and tab
	 * only once.
	 */
	public static synchronized void init() {
		if (initialized) return;
		initialized = true;
		// Loaded before the frame hook is registered, so the first onFrame already sees the stored
		// mode.
		CONFIG.load();
		ClientBus.FRAME_START.register(TrickTracker.INSTANCE::onFrame);
		ClientBus.DISCONNECT.register(TrickTracker.INSTANCE::onDisconnect);
		ConfigTabs.register(TrickConfigTab::new);
	}
}
