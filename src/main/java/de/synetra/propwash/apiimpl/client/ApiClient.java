package de.synetra.propwash.apiimpl.client;

import de.synetra.propwash.api.build.ImportStatus;
import de.synetra.propwash.apiimpl.ImportPayloads;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.network.client.ClientNet;

/**
 * Client-seitige Installation der Erweiterungsfläche.
 *
 * <p>Registriert den Import-Rückkanal: das Ergebnis trifft als Paket ein und
 * wird hier an die wartende Anfrage übergeben. Außerdem laufen wartende Anfragen
 * über ein Zeitlimit aus, und ein Verbindungsabbruch löst alle wartenden ein,
 * statt sie ewig hängen zu lassen.
 */
public final class ApiClient {
	/** Doppelt installieren würde jeden Antworttyp doppelt registrieren. */
	private static boolean initialized;

	private ApiClient() {}

	/**
	 * Installiert die Empfänger und die Rückkanal-Ticks.
	 */
	public static synchronized void init() {
		// The check and the flag share one lock, so two threads calling init at the same time
		// still register each listener once.
		if (initialized) {
			return;
		}
		initialized = true;
		// Every import result packet goes to the pending table; a result whose id is no longer
		// open is dropped there.
		ClientNet.handle(ImportPayloads.ImportResultS2C.TYPE, (payload, ctx) -> ClientApiImpl.onResult(payload));
		// Das Zeitlimit zählt Ticks, nicht Zeit - so bleibt es vom System-Takt unabhängig.
		ClientBus.TICK_END.register((ClientBus.ClientListener) mc -> ClientApiImpl.PENDING.tick());
		// Ohne Verbindung kommt keine Antwort mehr; statt sie ewig warten zu lassen,
		// wird jeder wartende Future mit NO_TARGET aufgelöst.
		ClientBus.DISCONNECT.register((ClientBus.ClientListener) mc -> ClientApiImpl.PENDING.failAll(ImportStatus.NO_TARGET));
	}
}
