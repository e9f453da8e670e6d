package de.synetra.propwash.server;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Steuert Drohnenreichweite, die Tickets und das Nachladen.
 *
 * Die Regeln in {@link AnchorRules} entscheiden nur; dieser Verwalter verbindet sie
 * mit den Tickets im {@link TicketLedger} und behält den Zustand je Pilotenkopplung.
 */
public final class RangeManager {

	/**
	 * While a link stays anchored, the pilot's chunks are recomputed at least this often in ticks,
	 * even if the drone stays in one section.
	 */
	static final int MOVE_INTERVAL = 5;

	/**
	 * A link is dropped once its drone has been missing from its level for more than this many
	 * ticks in a row. Any tick where it is present resets the count to 0.
	 */
	static final int MAX_HIDDEN_TICKS = 200;

	/**
	 * Keyed by pilot UUID, so each pilot has at most one link. Links are visited in the order they
	 * were created, so the order of the wanted list in onTick stays the same from tick to tick.
	 */
	private static final Map<UUID, PilotLink> LINKS = new LinkedHashMap<>();

	/**
	 * Keyed by level identity. An entry is created lazily by computeIfAbsent and is removed only
	 * on unload or reset.
	 */
	private static final Map<ServerLevel, GeneratedChunks> GENERATED = new IdentityHashMap<>();

	private static final TicketLedger TICKETS = new TicketLedger();

	/**
	 * Players whose chunk view is recomputed at the end of the tick. Being a set, it moves each
	 * player at most once per tick.
	 */
	private static final Set<ServerPlayer> MOVES = Collections.newSetFromMap(new IdentityHashMap<>());

	private static int tick;

	private RangeManager() {
	}

	/**
	 * Hängt die Beobachter an die Ereignisse an.
	 */
	static void init() {
		QuadcopterEntity.PILOT_CHANGED.register(RangeManager::onPilotChanged);
		ServerBus.TICK_END.register(RangeManager::onTick);
		ServerBus.PLAYER_LEAVE.register(RangeManager::onPlayerLeave);
		ServerBus.LEVEL_UNLOAD.register(RangeManager::onLevelUnload);
		// All static state is cleared, so the next server started in the same process begins
		// empty.
		ServerBus.STOPPED.register(server -> reset());
	}

	/** Aktive Pilotenkopplungen, unveränderlich. */
	public static Collection<PilotLink> links() {
		return Collections.unmodifiableCollection(LINKS.values());
	}

	public static Optional<PilotLink> link(UUID pilot) {
		return Optional.ofNullable(LINKS.get(pilot));
	}

	public static int ticketCount() {
		return TICKETS.size();
	}

	/** Anzahl noch nicht erledigter Chunkprüfungen über alle Welten. */
	public static int pendingChunkChecks() {
		int pending = 0;
		for (GeneratedChunks chunks : GENERATED.values()) {
			pending += chunks.pending();
		}
		return pending;
	}

	/** Frischer Blick auf die gespeicherte Welt. */
	public static CompletableFuture<Boolean> storedAsGenerated(ServerLevel level, ChunkPos pos) {
		return GeneratedChunks.scanStored(level, pos);
	}

	/**
	 * Ein Chunk ist fertig generiert. Merkt ihn sich, sofern die Welt bereits
	 * verfolgt wird.
	 */
	public static void onChunkFull(ServerLevel level, ChunkPos pos) {
		GeneratedChunks chunks = GENERATED.get(level);
		if (chunks != null) {
			// Levels that are not tracked ignore this. Tracking begins only once a query calls
			// computeIfAbsent.
			chunks.markGenerated(pos.pack());
		}
	}

	public static boolean generatedAround(ServerLevel level, int chunkX, int chunkZ) {
		// This query starts tracking the level, so isIdle stays false until the level is unloaded
		// or reset is called.
		GeneratedChunks chunks = GENERATED.computeIfAbsent(level, GeneratedChunks::new);
		return GeneratedArea.scan(chunks, chunkX, chunkZ, 2).generatedWithin(2);
	}

	/** Zustand des Ringes um den angegebenen Chunk. */
	public static GeneratedArea.Status generatedStatus(ServerLevel level, int chunkX, int chunkZ, int radius) {
		GeneratedChunks chunks = GENERATED.computeIfAbsent(level, GeneratedChunks::new);
		return GeneratedArea.scan(chunks, chunkX, chunkZ, radius).within(radius);
	}

	/**
	 * Hält einen Bereich simuliert, ohne dafür eine Pilotenkopplung zu brauchen.
	 */
	public static void keepSimulated(ServerLevel level, ChunkPos center) {
		TICKETS.want(level, ServerModule.DRONE_TICKET.get(), center, 2);
	}

	/**
	 * Wahr, wenn weder Kopplungen, Tickets, Sichtanker, verfolgte Welten noch
	 * Zuschauerkopplungen bestehen.
	 */
	public static boolean isIdle() {
		return LINKS.isEmpty() && TICKETS.size() == 0 && ViewAnchors.size() == 0
				&& GENERATED.isEmpty() && SpectatorLinks.size() == 0;
	}

	/**
	 * The old link is removed only if it belongs to this drone. A pilot who has already switched
	 * to another drone keeps that link.
	 */
	private static void onPilotChanged(QuadcopterEntity drone, Optional<UUID> previous, Optional<UUID> current) {
		if (previous.isPresent()) {
			PilotLink old = LINKS.get(previous.get());
			if (old != null && old.drone == drone) {
				LINKS.remove(previous.get());
				detach(old);
			}
		}
		if (current.isPresent()) {
			// Hatte der neue Pilot schon eine Kopplung, ersetzt die neue sie.
			PilotLink replaced = LINKS.remove(current.get());
			if (replaced != null) {
				detach(replaced);
			}
			LINKS.put(current.get(), new PilotLink(current.get(), drone));
		}
	}

	private static void onPlayerLeave(ServerPlayer player) {
		PilotLink link = LINKS.remove(player.getUUID());
		if (link != null) {
			// The pilot is cleared first, so unanchor neither touches ViewAnchors nor queues a
			// move for the leaving player. Detach is not used, so no packets go to the leaving
			// player either.
			link.pilot = null;
			unanchor(link);
		}
		ViewAnchors.remove(player);
		SpectatorLinks.onPlayerLeave(player);
		MOVES.remove(player);
	}

	/**
	 * Eine Welt wird entladen. Die Tickets dieser Welt verfallen mit ihr, die der
	 * übrigen nicht.
	 */
	private static void onLevelUnload(ServerLevel level) {
		// IDs are collected first because removing from LINKS while iterating its values would
		// throw.
		List<UUID> gone = new ArrayList<>();
		for (PilotLink link : LINKS.values()) {
			if (link.drone.level() == level) {
				gone.add(link.pilotId);
			}
		}
		for (UUID id : gone) {
			PilotLink link = LINKS.remove(id);
			if (link != null) {
				detach(link);
			}
		}
		TICKETS.forgetLevel(level);
		GENERATED.remove(level);
	}

	/** Setzt allen Zustand zurück. */
	static void reset() {
		LINKS.clear();
		GENERATED.clear();
		TICKETS.clear();
		MOVES.clear();
		ViewAnchors.clear();
		SpectatorLinks.clear();
		tick = 0;
	}

	/** Löst alles, was eine Kopplung an Wirkung hält. */
	private static void detach(PilotLink link) {
		// This runs while link.pilot is still set, so the view anchor is removed and a chunk move
		// is queued for the pilot.
		unanchor(link);
		ServerPlayer pilot = link.pilot;
		// Den Ruhezustand nur melden, wenn der Pilot noch verbunden ist und ihn nicht schon kennt.
		if (pilot != null && !pilot.hasDisconnected() && !link.lastStatus.equals(RangeStatusS2C.IDLE)) {
			PropwashNet.sendToPlayer(pilot, RangeStatusS2C.IDLE);
		}
		if (pilot != null && !pilot.hasDisconnected() && !link.lastEdge.equals(GenerationEdgeS2C.OFF)) {
			PropwashNet.sendToPlayer(pilot, GenerationEdgeS2C.OFF);
		}
		link.lastStatus = RangeStatusS2C.IDLE;
		link.lastEdge = GenerationEdgeS2C.OFF;
		link.cover = List.of();
		link.stableCover = null;
	}

	/**
	 * Nimmt die Verankerung zurück. Sichtanker und Vorausladung dieser Kopplung
	 * entfallen, und die Chunks des Spielers werden neu berechnet.
	 */
	private static void unanchor(PilotLink link) {
		// Calling this again is harmless: an unanchored link returns at once.
		if (!link.anchored) {
			return;
		}
		link.anchored = false;
		link.viewTicket = null;
		link.lookahead = null;
		link.lookaheadChunks = 0;
		link.anchorCenter = null;
		ServerPlayer pilot = link.pilot;
		if (pilot != null) {
			ViewAnchors.remove(pilot);
			MOVES.add(pilot);
		}
	}

	private static void flushMoves() {
		if (MOVES.isEmpty()) {
			return;
		}
		// The moves run from a copy, and the set is emptied before they start. Anything added
		// meanwhile waits for the next tick.
		List<ServerPlayer> players = new ArrayList<>(MOVES);
		MOVES.clear();
		for (ServerPlayer player : players) {
			// Removed or disconnected players are skipped, but their entries are still discarded.
			if (!player.isRemoved() && !player.hasDisconnected()) {
				player.level().getChunkSource().move(player);
			}
		}
	}

	/**
	 * Order matters: chunk checks, validate, evaluate every link, share the budget, apply every
	 * link, spectators, commit, release, and finally flush the moves.
	 */
	private static void onTick(MinecraftServer server) {
		tick++;
		ServerRulesConfig config = ServerRulesConfig.get();
		for (GeneratedChunks chunks : GENERATED.values()) {
			chunks.tick(config.chunkChecksPerTick);
		}
		// With no links, spectator tickets are still wanted and committed every tick.
		if (LINKS.isEmpty()) {
			SpectatorLinks.apply(TICKETS, MOVES, tick);
			TICKETS.commit(tick);
			flushMoves();
			return;
		}
		validate(server);
		List<PilotLink> toAnchor = new ArrayList<>();
		List<PilotLink> toRelease = new ArrayList<>();
		for (PilotLink link : LINKS.values()) {
			evaluate(link);
			if (link.decision == AnchorRules.Decision.ANCHOR) {
				toAnchor.add(link);
			} else if (link.decision.releases()) {
				toRelease.add(link);
			}
		}
		int[] wanted = new int[toAnchor.size()];
		for (int i = 0; i < wanted.length; i++) {
			wanted[i] = toAnchor.get(i).wantedViewDistance;
		}
		// granted[i] belongs to toAnchor.get(i). Only anchoring links share maxStreamedChunks.
		int[] granted = StreamBudget.allocate(wanted, config.maxStreamedChunks);
		for (int i = 0; i < granted.length; i++) {
			toAnchor.get(i).viewDistance = granted[i];
		}
		for (PilotLink link : LINKS.values()) {
			apply(link);
		}
		SpectatorLinks.apply(TICKETS, MOVES, tick);
		// Erst nach allen Zusagen dieses Ticks werden die Tickets übernommen.
		TICKETS.commit(tick);
		// Releases come after the commit, because release removes entries from LINKS, which the
		// loops above iterate.
		for (PilotLink link : toRelease) {
			release(link);
		}
		flushMoves();
	}

	/**
	 * Verwirft, was nicht mehr stimmt. Ein Eintrag überlebt, solange sein Spieler
	 * online ist und die Drohne besteht und von ihm gesteuert wird; eine kurze
	 * Abwesenheit der Drohne aus ihrer Welt (bis MAX_HIDDEN_TICKS) genügt nicht für den Verlust.
	 */
	private static void validate(MinecraftServer server) {
		List<PilotLink> drop = new ArrayList<>();
		for (PilotLink link : LINKS.values()) {
			ServerPlayer pilot = server.getPlayerList().getPlayer(link.pilotId);
			// The online player object has changed. The stale instance's anchor is dropped
			// directly, without queueing a move for it.
			if (link.pilot != null && link.pilot != pilot) {
				ViewAnchors.remove(link.pilot);
				link.anchored = false;
				link.anchorCenter = null;
			}
			link.pilot = pilot;
			// The drone counts as present only if its level resolves its id to this exact
			// instance.
			boolean present = link.drone.level() instanceof ServerLevel level
					&& level.getEntity(link.drone.getId()) == link.drone;
			// For example, after 201 absent ticks in a row hiddenTicks is 201, which is over 200,
			// so the link is dropped.
			link.hiddenTicks = present ? 0 : link.hiddenTicks + 1;

			boolean alive = pilot != null && !link.drone.isRemoved()
					&& link.hiddenTicks <= MAX_HIDDEN_TICKS
					&& link.drone.pilot().filter(link.pilotId::equals).isPresent();
			if (!alive) {
				drop.add(link);
			}
		}
		for (PilotLink link : drop) {
			LINKS.remove(link.pilotId);
			detach(link);
		}
	}

	private static void evaluate(PilotLink link) {
		ServerPlayer pilot = link.pilot;
		QuadcopterEntity drone = link.drone;
		// With no pilot online, or with the drone outside a server level, the link is neither
		// anchored nor released this tick.
		if (pilot == null || !(drone.level() instanceof ServerLevel level)) {
			link.decision = AnchorRules.Decision.DETACHED;
			return;
		}
		boolean sameLevel = pilot.level() == level;
		boolean exempt = ServerRules.unlimitedRange(pilot);
		if (sameLevel) {
			link.motion.track(drone.getX(), drone.getZ());
		} else {
			// Über Dimensionsgrenzen lässt sich keine Bewegung ableiten.
			link.motion.reset();
		}
		link.generates = ServerRules.mayGenerateChunks(pilot);
		boolean limited = !link.generates;
		link.distance = sameLevel ? pilot.position().distanceTo(drone.position()) : Double.POSITIVE_INFINITY;
		// The scan ring below is max(6, 2) = 6 chunks with limited range. With unlimited range it
		// is the view-ticket radius, but at least 6.
		link.wantedViewDistance = ServerRules.droneViewDistance(pilot);
		// Mindestens sechs Chunks; bei unbegrenzter Reichweite der ganze gewünschte Sichtradius.
		int ringRadius = Math.max(6, exempt
				? StreamBudget.viewTicketRadius(link.wantedViewDistance)
				: 2);
		// Die Lage der Welt braucht nur, wer keine Chunks erzeugen darf; alle anderen
		// gelten als unbeschränkt.
		link.area = limited && sameLevel
				? scanArea(link, level, ringRadius)
				: GeneratedArea.unrestricted();
		AnchorRules.Situation situation = new AnchorRules.Situation(
				sameLevel,
				exempt,
				link.distance,
				ServerRules.limitedRange(pilot),
				limited,
				link.area,
				sameLevel && ServerRules.inForbiddenSpawnArea(pilot, drone));
		link.decision = AnchorRules.decide(situation);
	}

	/**
	 * Liest die Lage des Rings um die Drohne. Neu geprüft wird nur bei anderem Chunk,
	 * neuem Stand der generierten Chunks, anderem Radius oder unvollständigem letztem Scan.
	 */
	private static GeneratedArea.Scan scanArea(PilotLink link, ServerLevel level, int radius) {
		GeneratedChunks chunks = GENERATED.computeIfAbsent(level, GeneratedChunks::new);
		ChunkPos home = link.drone.chunkPosition();
		long key = home.pack();
		// An incomplete scan is repeated every tick, even when chunk, version and radius are
		// unchanged.
		if (key != link.areaChunk || chunks.version() != link.areaVersion
				|| radius != link.areaRadius || !link.scannedArea.complete()) {
			link.scannedArea = GeneratedArea.scan(chunks, home.x(), home.z(), radius);
			link.areaChunk = key;
			link.areaVersion = chunks.version();
			link.areaRadius = radius;
		}
		return link.scannedArea;
	}

	private static void apply(PilotLink link) {
		ServerPlayer pilot = link.pilot;
		AnchorRules.Decision decision = link.decision;
		// The anchor state is left untouched here. Only the lookahead is cleared.
		if (pilot == null || !(link.drone.level() instanceof ServerLevel level)) {
			link.lookahead = null;
			return;
		}
		boolean limited = !link.generates;

		if (decision == AnchorRules.Decision.ANCHOR) {
			anchor(link, pilot);
		} else {
			unanchor(link);
		}

		ChunkPos home = link.drone.chunkPosition();

		// A negative radius means the current decision asks for no drone ticket.
		int keepRadius = AnchorRules.droneTicketRadius(decision, link.area, limited);
		if (keepRadius >= 0) {
			link.droneTicket = new PilotLink.Spot(level, home, keepRadius);
			TICKETS.want(level, ServerModule.DRONE_TICKET.get(), home, keepRadius);
		} else if (link.droneTicket != null && keepsLastTickets(decision, link.area)) {
			TICKETS.want(link.droneTicket.level(), ServerModule.DRONE_TICKET.get(),
					link.droneTicket.pos(), link.droneTicket.radius());
		} else {
			link.droneTicket = null;
		}

		// Sichttickets gibt es nur für verankerte Kopplungen.
		if (decision == AnchorRules.Decision.ANCHOR) {
			int ticketRadius = StreamBudget.viewTicketRadius(link.viewDistance);
			PilotLink.Spot sight = null;
			PilotLink.Cover cover = null;
			if (limited && !link.area.generatedWithin(ticketRadius)) {
				// Nicht alles im Sichtradius ist generiert: statt des vollen Quadrats
				// decken die Tickets nur generiertes Gelände ab.
				cover = new PilotLink.Cover(level,
						coverFor(link, level, home, ticketRadius));
			} else {
				int keep = AnchorRules.viewTicketRadius(decision, link.viewDistance, link.area, limited);
				if (keep >= 0) {
					sight = new PilotLink.Spot(level, home, keep);
				}
			}
			wantView(sight, cover);
			// Only a complete scan replaces the remembered stable tickets. Otherwise both the new
			// and the last stable ones are wanted this tick.
			if (link.area.complete()) {
				link.viewTicket = sight;
				link.stableCover = cover;
			} else {
				// Der Scan ist unvollständig: die zuletzt stabilen Sichttickets zusätzlich halten.
				wantView(link.viewTicket, link.stableCover);
			}
		} else {
			link.viewTicket = null;
			link.stableCover = null;
		}

		// Lookahead is only used for anchored links whose pilot may generate chunks.
		placeLookahead(link, level, decision == AnchorRules.Decision.ANCHOR && !limited);

		// Verankert: auch den Bereich um den Piloten selbst geladen halten.
		if (link.anchored) {
			TICKETS.want(pilot.level(), ServerModule.PILOT_TICKET.get(), pilot.chunkPosition(), 2);
		}

		sendStatus(link, pilot);
		// The edge overlay is only sent while the pilot is limited and in the drone's level.
		sendEdge(link, pilot, level, limited && pilot.level() == level);
	}

	/** Trägt die Sichttickets für einen Einzelbereich oder eine Abdeckung ein. */
	private static void wantView(PilotLink.@Nullable Spot sight, PilotLink.@Nullable Cover cover) {
		if (sight != null) {
			TICKETS.want(sight.level(), ServerModule.DRONE_VIEW_TICKET.get(), sight.pos(), sight.radius());
		}
		if (cover != null) {
			for (GeneratedCover.Square square : cover.squares()) {
				TICKETS.want(cover.level(), ServerModule.DRONE_VIEW_TICKET.get(),
						new ChunkPos(square.centerX(), square.centerZ()), square.radius());
			}
		}
	}

	private static List<GeneratedCover.Square> coverFor(PilotLink link, ServerLevel level, ChunkPos home, int radius) {
		GeneratedChunks chunks = GENERATED.computeIfAbsent(level, GeneratedChunks::new);
		long key = home.pack();
		// Unlike scanArea, there is no completeness check here. The cached cover is reused until
		// chunk, version or radius changes.
		if (key != link.coverChunk || chunks.version() != link.coverVersion || radius != link.coverRadius) {
			link.cover = GeneratedCover.cover(chunks, home.x(), home.z(), radius);
			link.coverChunk = key;
			link.coverVersion = chunks.version();
			link.coverRadius = radius;
		}
		return link.cover;
	}

	private static void sendEdge(PilotLink link, ServerPlayer pilot, ServerLevel level, boolean limited) {
		GenerationEdgeS2C message;
		if (limited) {
			GeneratedChunks chunks = GENERATED.computeIfAbsent(level, GeneratedChunks::new);
			ChunkPos home = link.drone.chunkPosition();
			long key = home.pack();
			// Nur neu berechnen, wenn sich Chunk oder Stand der generierten Chunks geändert haben.
			if (key != link.edgeChunk || chunks.version() != link.edgeVersion) {
				link.edge = EdgeMask.scan(chunks, home.x(), home.z());
				link.edgeChunk = key;
				link.edgeVersion = chunks.version();
			}
			message = GenerationEdgeS2C.of(link.edge);
		} else {
			link.edge = EdgeMask.NONE;
			// Resetting the key forces a fresh scan the next time the edge is needed.
			link.edgeChunk = Long.MIN_VALUE;
			message = GenerationEdgeS2C.OFF;
		}
		// A packet is sent only when the message differs from the last one sent.
		if (!message.equals(link.lastEdge)) {
			link.lastEdge = message;
			PropwashNet.sendToPlayer(pilot, message);
		}
	}

	private static void placeLookahead(PilotLink link, ServerLevel level, boolean wantedLookahead) {
		int wanted = wantedLookahead
				? Lookahead.aheadChunks(link.motion.speedPerSecond(), link.viewDistance) : 0;
		// The previous chunk count is passed in along with the new wish. The result is stored for
		// the next tick.
		int ahead = Lookahead.stable(link.lookaheadChunks, wanted);
		link.lookaheadChunks = ahead;
		int radius = Lookahead.radius(link.viewDistance, ahead);
		// A negative radius means no lookahead ticket this tick.
		if (radius < 0) {
			link.lookahead = null;
			return;
		}
		long want = Lookahead.center(link.drone.getX(), link.drone.getZ(),
				link.motion.velocityX(), link.motion.velocityZ(), ahead);
		PilotLink.Spot previous = link.lookahead;
		// The spot is replaced only on a change of level or radius, or when keepCenter rejects the
		// old center. Otherwise the old center is kept.
		if (previous == null || previous.level() != level || previous.radius() != radius
				|| !Lookahead.keepCenter(previous.pos().pack(), want)) {
			link.lookahead = new PilotLink.Spot(level, ChunkPos.unpack(want), radius);
		}
		PilotLink.Spot current = link.lookahead;
		TICKETS.want(current.level(), ServerModule.DRONE_LOOKAHEAD_TICKET.get(),
				current.pos(), current.radius());
	}

	/**
	 * Ob die letzten Drohnentickets gehalten werden, obwohl gerade kein Radius gilt:
	 * nur beim Verankern oder Begrenzen und nur, wenn im engen Ring nichts nachweislich fehlt.
	 */
	private static boolean keepsLastTickets(AnchorRules.Decision decision, GeneratedArea.Scan area) {
		return (decision == AnchorRules.Decision.ANCHOR || decision == AnchorRules.Decision.LIMITED)
				&& !area.missingWithin(2);
	}

	private static void anchor(PilotLink link, ServerPlayer pilot) {
		boolean wasAnchored = link.anchored;
		// Ist der Chunk der Drohne generiert, folgt der Anker ihr; sonst bleibt er,
		// wo er war, oder beginnt beim Piloten.
		if (link.area.generatedWithin(0)) {
			link.anchorCenter = link.drone.chunkPosition();
		} else if (link.anchorCenter == null) {
			link.anchorCenter = pilot.chunkPosition();
		}
		ViewAnchors.set(pilot, link.drone, link.viewDistance, link.anchorCenter);
		link.anchored = true;
		// Chunks des Piloten neu berechnen bei Beginn der Verankerung, Sektionswechsel
		// der Drohne oder spätestens alle MOVE_INTERVAL Ticks.
		long section = SectionPos.of(link.drone).asLong();
		// For example, with lastMoveTick at 100 and the drone still in the same section, the next
		// move is queued at tick 105.
		if (!wasAnchored || section != link.lastSection || tick - link.lastMoveTick >= MOVE_INTERVAL) {
			link.lastSection = section;
			link.lastMoveTick = tick;
			MOVES.add(pilot);
		}
	}

	private static void sendStatus(PilotLink link, ServerPlayer pilot) {
		// piloting is always true here. Only IDLE, sent on detach, reports false.
		RangeStatusS2C status = new RangeStatusS2C(
				true,
				link.anchored,
				ServerRules.maxPilotDistance(pilot),
				link.viewDistance());
		if (!status.equals(link.lastStatus)) {
			link.lastStatus = status;
			PropwashNet.sendToPlayer(pilot, status);
		}
	}

	private static void release(PilotLink link) {
		ServerPlayer pilot = link.pilot;
		AnchorRules.Decision decision = link.decision;
		// The link may have been replaced or removed earlier this tick, or the drone may already
		// have another pilot.
		if (LINKS.get(link.pilotId) != link || link.drone.pilot().filter(link.pilotId::equals).isEmpty()) {
			return;
		}
		// Den Grund bestimmen, solange die Entscheidung gilt; gemeldet wird nach dem Lösen.
		Component message = switch (decision) {
			case RELEASE_TOO_FAR -> Component.translatable("propwash.server.release.too_far",
					pilot != null ? Math.round(ServerRules.limitedRange(pilot)) : 0L);
			case RELEASE_UNEXPLORED -> Component.translatable("propwash.server.release.unexplored");
			case RELEASE_PROTECTED -> Component.translatable("propwash.server.release.spawn_protection");
			default -> null;
		};
		link.drone.setPilot(null);
		// setPilot may already have removed the link through PILOT_CHANGED, so this is checked
		// again before detaching.
		if (LINKS.get(link.pilotId) == link) {
			LINKS.remove(link.pilotId);
			detach(link);
		}
		// The message is sent only after detaching, and only for the three release reasons.
		if (pilot != null && message != null) {
			pilot.sendSystemMessage(message);
		}
		Constants.LOG.debug("Pilot {} von Drohne {} gelöst: {}",
				link.pilotId, link.drone.getId(), decision);
	}

}
