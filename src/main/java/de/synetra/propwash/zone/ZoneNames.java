/*
 * Maps zone ids to display names through two replaceable lookups in volatile static fields, so
 * they can be set and read on different threads; ZoneServer sets the server lookup on start and
 * clears it on stop.
 */
package de.synetra.propwash.zone;

import java.util.Optional;
import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Anzeigenamen von Zonen-Ids: zuerst wird die Server-Nachschlagefunktion
 * gefragt, dann die des Clients. Ohne Treffer bleibt das Ergebnis leer.
 */
public final class ZoneNames {

	private static volatile @Nullable IntFunction<@Nullable String> server;
	private static volatile @Nullable IntFunction<@Nullable String> client;

	private ZoneNames() {
	}

	public static void server(@Nullable IntFunction<@Nullable String> lookup) {
		server = lookup;
	}

	public static void client(@Nullable IntFunction<@Nullable String> lookup) {
		client = lookup;
	}

	public static Optional<String> name(int zoneId) {
		// Each field is read once into a local, so a concurrent reset to null cannot strike
		// between check and call.
		IntFunction<@Nullable String> serverLookup = server;
		String name = serverLookup == null ? null : serverLookup.apply(zoneId);
		// A null from the server lookup, for example off the server thread, falls through to the
		// client lookup.
		if (name == null) {
			IntFunction<@Nullable String> clientLookup = client;
			name = clientLookup == null ? null : clientLookup.apply(zoneId);
		}
		return Optional.ofNullable(name);
	}
}
