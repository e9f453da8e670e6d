package de.synetra.propwash.zone;

import de.synetra.propwash.core.event.ServerBus;

/**
 * Die serverseitige Seite der Zonen, in einem Rutsch geschaltet:
 * {@link ZoneServer} (Paketwege, Berechtigung, Nachrichten, Versand) und der
 * Befehl aus {@link ZoneCommands}. Mehrfache Aufrufe wirken nur einmal.
 */
public final class ZoneModule {

	private static boolean initialized;

	private ZoneModule() {}

	public static void init() {
		// Without this flag a second call would add another command listener and register the
		// command twice.
		if (initialized) {
			return;
		}
		initialized = true;
		ZoneServer.init();
		ServerBus.REGISTER_COMMANDS.register((dispatcher, context, selection) -> ZoneCommands.register(dispatcher));
	}
}
