package de.synetra.propwash.zone;

import de.synetra.propwash.Constants;
import de.synetra.propwash.apiimpl.ImportRateLimit;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.PhysicsRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Serverseite der Zonen: Versand an Spieler (beim Beitritt, sonst bei
 * Änderung, Wechsel der Dimension oder geänderter Berechtigung, die
 * periodisch geprüft wird), Paketweg für Editor-Befehle, Berechtigung,
 * Begrenzung der Ablehnungshinweise und Nachrichten.
 */
public final class ZoneServer {

	/** Nachrichtenschlüssel; Argumente: Urheber und Zonenname. */
	public static final String CREATED = "propwash.zone.msg.created";
	public static final String CHANGED = "propwash.zone.msg.changed";
	public static final String DELETED = "propwash.zone.msg.deleted";

	/** Hinweis bei fehlender Berechtigung. */
	public static final String DENIED = "propwash.zone.msg.denied";

	/** Präfix der Gründe: {@code propwash.zone.problem.<grund>}. */
	public static final String PROBLEM = "propwash.zone.problem.";

	/** Abstand in Ticks, in dem die Berechtigung ohnehin neu geprüft wird. */
	private static final int EDITABLE_CHECK_TICKS = 20;

	/** Ablehnungshinweise, die ein Spieler pro {@link #DENIAL_WINDOW_TICKS} Ticks
	 * erhalten kann. */
	private static final int DENIALS_PER_WINDOW = 2;

	private static final long DENIAL_WINDOW_TICKS = 100L;

	/** Was ein Spieler zuletzt erhalten hat. */
	private record Sent(int version, String dimension, boolean editable) {
	}

	/**
	 * Keyed by player UUID. Removing an entry forces a full send on the next sync.
	 */
	private static final Map<UUID, Sent> SENT = new HashMap<>();

	/** Begrenzt Ablehnungshinweise und Log-Warnungen je Spieler. */
	private static ImportRateLimit denials = new ImportRateLimit(DENIALS_PER_WINDOW, DENIAL_WINDOW_TICKS);

	private static volatile @Nullable MinecraftServer running;

	private static boolean initialized;

	private ZoneServer() {
	}

	static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		PropwashNet.registerS2C(ZonesS2C.TYPE, ZonesS2C.CODEC);
		PropwashNet.registerC2S(ZoneEditC2S.TYPE, ZoneEditC2S.CODEC, ZoneServer::onEdit);
		ServerBus.STARTED.register(server -> {
			// Cleared on start and on stop so per-player state from an earlier run cannot suppress
			// the first sync.
			SENT.clear();
			denials = new ImportRateLimit(DENIALS_PER_WINDOW, DENIAL_WINDOW_TICKS);
			running = server;
			ZoneNames.server(ZoneServer::nameOnServerThread);
		});
		ServerBus.STOPPED.register(server -> {
			SENT.clear();
			// Only the server that set running clears it, so a STOPPED event for another instance
			// leaves the current lookup in place.
			if (running == server) {
				running = null;
				ZoneNames.server(null);
			}
		});
		ServerBus.PLAYER_JOIN.register(player -> send(player, true));
		ServerBus.PLAYER_LEAVE.register(player -> {
			SENT.remove(player.getUUID());
			denials.forget(player.getUUID());
		});
		ServerBus.TICK_END.register(ZoneServer::sync);
	}

	/** Anzeigename einer Zone — nur auf dem Server-Thread, sonst {@code null}. */
	private static @Nullable String nameOnServerThread(final int id) {
		MinecraftServer server = running;
		// ZoneData is read only on the server thread. Other threads get null, and ZoneNames then
		// asks the client lookup.
		if (server == null || !server.isSameThread()) {
			return null;
		}
		Zone zone = ZoneData.get(server).get(id);
		return zone == null ? null : zone.name();
	}

	/** Die Dimension als Ablageschlüssel. */
	public static String dimension(final Level level) {
		return level.dimension().identifier().toString();
	}

	/** Zonen der Dimension — leer ohne Server. */
	public static List<Zone> zones(final Level level) {
		MinecraftServer server = level.getServer();
		return server == null ? List.of() : ZoneData.get(server).in(dimension(level));
	}

	/** Was an der Position gilt, samt der Welt, aus der es berechnet wurde. */
	public static ZoneResolution resolve(final Level level, final double x, final double y, final double z) {
		MinecraftServer server = level.getServer();
		PhysicsRules world = WorldRules.physics(server);
		if (server == null) {
			return ZoneResolution.world(world);
		}
		return ZoneResolver.resolve(ZoneData.get(server).in(dimension(level)), world, x, y, z);
	}

	/** Ob der Spieler Zonen bearbeiten darf. */
	public static boolean mayEdit(final ServerPlayer player) {
		return WorldRules.mayEdit(player);
	}

	/** Der vollständige Zonenstand der Dimension des Spielers. */
	public static ZonesS2C snapshotFor(final ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		String dimension = dimension(player.level());
		return new ZonesS2C(mayEdit(player), dimension,
				server == null ? List.of() : ZoneData.get(server).in(dimension));
	}

	/** Schickt den Zonenstand, wenn erzwungen oder wenn sich Version, Dimension
	 * oder Berechtigung geändert haben. Die Berechtigung wird je Spieler alle
	 * {@link #EDITABLE_CHECK_TICKS} Ticks geprüft, versetzt nach seiner UUID. */
	private static void send(final ServerPlayer player, final boolean always) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return;
		}
		ZoneData data = ZoneData.get(server);
		String dimension = dimension(player.level());
		Sent last = SENT.get(player.getUUID());
		// Without a forced send or a change of version or dimension, permission is recomputed on
		// only one tick in 20 per player, and floorMod spreads players across those ticks.
		// Example: a hashCode of -3 gives 17, so that player is checked when the tick count % 20
		// equals 17.
		boolean recheck = always || last == null
				|| last.version != data.version()
				|| !last.dimension.equals(dimension)
				|| server.getTickCount() % EDITABLE_CHECK_TICKS
						== Math.floorMod(player.getUUID().hashCode(), EDITABLE_CHECK_TICKS);
		if (!recheck) {
			return;
		}
		boolean editable = mayEdit(player);
		Sent next = new Sent(data.version(), dimension, editable);
		// A join always sends, even when nothing differs from the last state.
		if (!always && next.equals(last)) {
			return;
		}
		if (PropwashNet.sendToPlayer(player, new ZonesS2C(editable, dimension, data.in(dimension)))) {
			// SENT is updated only after a successful send, so a failed send is tried again on a
			// later sync.
			SENT.put(player.getUUID(), next);
		}
	}

	/** Gleicht alle Spieler ab; läuft am Ende jedes Server-Ticks und nach Änderungen. */
	public static void sync(final MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			send(player, false);
		}
	}

	private static void onEdit(final ZoneEditC2S payload, final ServerPayloadContext context) {
		edit(payload, context.player());
	}

	/** Ergebnis eines Befehls: die betroffene Zone oder ein Problemschlüssel. */
	public record Outcome(@Nullable Zone zone, @Nullable String problem) {

		public boolean ok() {
			return problem == null;
		}

		static Outcome failed(final String problem) {
			return new Outcome(null, problem);
		}
	}

	/**
	 * Führt einen Editor-Befehl für {@code player} aus, sofern er berechtigt ist.
	 * Probleme werden ihm direkt gemeldet.
	 */
	public static Outcome edit(final ZoneEditC2S payload, final ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			// With no server, the outcome reuses the key for an unknown zone.
			return Outcome.failed("unknown");
		}
		if (!mayEdit(player)) {
			// The rate limit covers the chat hint, the log line and the forced resend. The denied
			// outcome is returned either way.
			if (denials.tryAcquire(player.getUUID(), server.getTickCount())) {
				player.sendSystemMessage(Component.translatable(DENIED).withStyle(ChatFormatting.RED));
				Constants.LOG.warn("{} wollte eine Zone ohne Berechtigung ändern",
						player.getGameProfile().name());
				SENT.remove(player.getUUID()); // beim nächsten Abgleich neu senden
			}
			return Outcome.failed("denied");
		}
		Outcome finished = switch (payload.action()) {
			case SAVE -> {
				// id 0: neue Zone in der Dimension des Spielers
				Zone saved = payload.zone().id() == 0
						? payload.zone().withDimension(dimension(player.level()))
						: payload.zone();
				yield save(server, saved, player.getDisplayName(),
						player.getGameProfile().name());
			}
			case DELETE -> delete(server, payload.zone().id(), player.getDisplayName(),
					player.getGameProfile().name());
		};
		if (!finished.ok()) {
			player.sendSystemMessage(
					Component.translatable(PROBLEM + finished.problem()).withStyle(ChatFormatting.RED));
		}
		return finished;
	}

	/**
	 * Legt eine Zone an oder ändert sie; eine bestehende behält ihre Dimension.
	 * Ohne Änderung still, sonst gespeichert, an alle gemeldet und verteilt.
	 */
	public static Outcome save(final MinecraftServer server, final Zone zone,
			final Component by, final String byName) {
		ZoneData data = ZoneData.get(server);
		// Id 0 is never looked up: it always means a new zone.
		Zone stored = zone.id() == 0 ? null : data.get(zone.id());
		// Bestehende Zonen wechseln nie die Dimension
		Zone candidate = stored == null ? zone : zone.withDimension(stored.dimension());
		// The check runs against the zones of the target dimension. On an edit, the stored version
		// of the same zone is among them.
		String problem = ZoneCheck.problem(candidate, data.in(candidate.dimension()));
		if (problem != null) {
			return Outcome.failed(problem);
		}
		// An unchanged edit succeeds without saving, messaging or syncing.
		if (candidate.equals(stored)) {
			return new Outcome(stored, null);
		}
		Zone saved = data.put(candidate);
		Constants.LOG.info(stored == null ? "{} legt die Zone {} an ({}, {})" : "{} ändert die Zone {} ({}, {})",
				byName, saved.name(), saved.id(), saved.dimension());
		broadcast(server, Component.translatable(stored == null ? CREATED : CHANGED, by, saved.name()));
		// Syncing here lets players get the new version without waiting for the end-of-tick sync.
		sync(server);
		return new Outcome(saved, null);
	}

	/** Löscht eine Zone; eine unbekannte Id ergibt das Problem {@code unknown}. */
	public static Outcome delete(final MinecraftServer server, final int id, final Component by,
			final String byName) {
		Zone removed = ZoneData.get(server).remove(id);
		if (removed == null) {
			return Outcome.failed("unknown");
		}
		Constants.LOG.info("{} löscht die Zone {} ({}, {})", byName, removed.name(), removed.id(),
				removed.dimension());
		broadcast(server, Component.translatable(DELETED, by, removed.name()));
		sync(server);
		return new Outcome(removed, null);
	}

	/** Nachricht an alle Spieler, grau. */
	private static void broadcast(final MinecraftServer server, final Component message) {
		// Styled on a copy so the caller's component keeps its own style.
		Component styled = message.copy().withStyle(ChatFormatting.GRAY);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			player.sendSystemMessage(styled);
		}
	}
}
