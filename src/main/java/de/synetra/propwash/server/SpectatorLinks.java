package de.synetra.propwash.server;

import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/** Which spectator is watching which drone, and how far they can see around it. */
public final class SpectatorLinks {
	/**
	 * Players are matched by object identity. A reconnecting player is a new object, and the old
	 * entry is dropped in apply once it reports disconnected.
	 */
	private static final Map<ServerPlayer, Watch> WATCHING = new IdentityHashMap<>();

	private SpectatorLinks() {
	}

	/** Starts or resumes watching a drone. Switching to another drone keeps the anchored state. */
	public static void watch(ServerPlayer player, QuadcopterEntity drone) {
		Watch current = WATCHING.get(player);
		// Watching the same drone again resumes the entry and keeps its move throttling.
		if (current != null && current.drone == drone) {
			current.released = false;
			return;
		}

		Watch next = new Watch(drone);
		// Carrying the anchored flag lets apply remove the existing anchor even if the new drone
		// turns out to be unusable.
		next.anchored = current != null && current.anchored;
		WATCHING.put(player, next);
	}

	/** Marks the spectator's view as released; it is dropped on the next {@link #apply}. */
	public static void unwatch(ServerPlayer player) {
		Watch watch = WATCHING.get(player);
		if (watch != null) {
			// Only marked here; apply still needs the entry to remove the anchor and queue a move.
			watch.released = true;
		}
	}

	/** The drone the spectator is watching, or null when they are not watching any. */
	public static @Nullable QuadcopterEntity watched(ServerPlayer player) {
		Watch watch = WATCHING.get(player);
		return watch == null || watch.released ? null : watch.drone;
	}

	/** Whether the spectator's view is anchored at the watched drone. */
	public static boolean anchored(ServerPlayer player) {
		Watch watch = WATCHING.get(player);
		return watch != null && !watch.released && watch.anchored;
	}

	/** How far the spectator can see. Zero while they are not watching any drone. */
	public static int viewDistance(ServerPlayer player) {
		Watch watch = WATCHING.get(player);
		return watch == null || watch.released ? 0 : watch.viewDistance;
	}

	public static int size() {
		return WATCHING.size();
	}

	/**
	 * Refreshes anchors and tickets for every spectator and drops the ones that can no longer watch. A player is
	 * added to {@code moves} when first anchored, when the drone changes section, or at most every five ticks.
	 */
	static void apply(TicketLedger tickets, Set<ServerPlayer> moves, int tick) {
		if (WATCHING.isEmpty()) {
			return;
		}

		// Entries are removed after the loop, since removing them during iteration would break the
		// iterator.
		List<ServerPlayer> done = new ArrayList<>();
		for (Map.Entry<ServerPlayer, Watch> entry : WATCHING.entrySet()) {
			ServerPlayer player = entry.getKey();
			Watch watch = entry.getValue();
			QuadcopterEntity drone = watch.drone;
			boolean usable = !watch.released
					&& !player.hasDisconnected()
					&& !player.isRemoved()
					&& !drone.isRemoved()
					&& drone.level() == player.level()
					&& drone.level() instanceof ServerLevel;
			if (!usable) {
				// Drop the anchor so the player's own view takes over again.
				if (watch.anchored) {
					ViewAnchors.remove(player);
					moves.add(player);
				}

				done.add(player);
				continue;
			}

			ServerLevel level = (ServerLevel) drone.level();
			PilotLink link = pilotLink(drone);
			int wanted = ServerRules.droneViewDistance(player);

			// An anchored pilot link caps the spectator's view distance.
			int distance = link != null && link.anchored()
					? Math.min(wanted, Math.max(StreamBudget.MIN_VIEW_DISTANCE, link.viewDistance()))
					: wanted;

			ChunkPos droneChunk = drone.chunkPosition();
			ViewAnchors.set(player, drone, distance, droneChunk);
			// Floored the same way ViewAnchors.set floors the anchor's distance.
			watch.viewDistance = Math.max(StreamBudget.MIN_VIEW_DISTANCE, distance);

			// Tickets around the drone are only held when generation is allowed.
			boolean generates = link != null ? link.generatesChunks() : ServerRules.mayGenerateChunks(player);
			if (generates) {
				tickets.want(level, ServerModule.DRONE_VIEW_TICKET.get(), droneChunk, StreamBudget.viewTicketRadius(watch.viewDistance));
				tickets.want(level, ServerModule.DRONE_TICKET.get(), droneChunk, StreamBudget.TICKET_MARGIN);
			}

			// Held at the spectator's own chunk whether or not generation is allowed.
			tickets.want(player.level(), ServerModule.PILOT_TICKET.get(), player.chunkPosition(), StreamBudget.TICKET_MARGIN);

			// Skip the move while the drone stays in the same section, for up to five ticks.
			long section = SectionPos.of(drone).asLong();
			// A new watch starts with the lastSection marker, so its first pass is normally
			// treated as a section change.
			if (watch.anchored && section == watch.lastSection && tick - watch.lastMoveTick < 5) {
				continue;
			}

			watch.anchored = true;
			watch.lastSection = section;
			watch.lastMoveTick = tick;
			moves.add(player);
		}

		for (ServerPlayer player : done) {
			WATCHING.remove(player);
		}
	}

	/** Forgets the spectator and their anchor when the player leaves. */
	static void onPlayerLeave(ServerPlayer player) {
		// The anchor is removed only for players who were watching.
		if (WATCHING.remove(player) != null) {
			ViewAnchors.remove(player);
		}
	}

	static void clear() {
		WATCHING.clear();
	}

	/** The pilot link tied to the watched drone, or null when there is none or it points elsewhere. */
	private static @Nullable PilotLink pilotLink(QuadcopterEntity drone) {
		Optional<UUID> pilot = drone.pilot();
		if (pilot.isEmpty()) {
			return null;
		}

		PilotLink link = RangeManager.link(pilot.get()).orElse(null);
		// The link must point to this very drone instance, not just any drone of the same pilot.
		return link != null && link.drone() == drone ? link : null;
	}

	private static final class Watch {
		private final QuadcopterEntity drone;
		private boolean released;
		private boolean anchored;
		private int viewDistance;

		/** No section and no move recorded yet. */
		private long lastSection = Long.MIN_VALUE;
		private int lastMoveTick = Integer.MIN_VALUE;

		private Watch(QuadcopterEntity drone) {
			this.drone = drone;
		}
	}
}
