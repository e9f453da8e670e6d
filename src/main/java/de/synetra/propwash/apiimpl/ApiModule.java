package de.synetra.propwash.apiimpl;

import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.network.PropwashNet;

/**
 * Eintritt der öffentlichen API: registriert die Netzwerkpakete für den Import
 * und die zugehörige Aufräumlogik. Wirkt nur beim ersten Aufruf.
 */
public final class ApiModule {

	/**
	 * Read and written only inside the synchronized init.
	 */
	private static boolean initialized;

	private ApiModule() {
	}

	/** Registriert Import-Pakete und den Listener für verlassende Spieler. */
	public static synchronized void init() {
		// A repeated call returns here, so packets and the leave listener are registered only
		// once.
		if (initialized) return;
		initialized = true;
		PropwashNet.registerC2S(ImportPayloads.ImportC2S.TYPE, ImportPayloads.ImportC2S.CODEC,
				ImportNet::onImport);
		PropwashNet.registerS2C(ImportPayloads.ImportResultS2C.TYPE, ImportPayloads.ImportResultS2C.CODEC);
		// Rate-Limit-Eintrag entfernen, wenn der Spieler geht
		ServerBus.PLAYER_LEAVE.register(player -> ImportNet.RATE.forget(player.getUUID()));
	}
}
