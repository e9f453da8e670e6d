package de.synetra.propwash.server;

import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Per-player anchors that move a player's view to a drone. */
public final class ViewAnchors {
	/**
	 * Keyed by player object identity.
	 */
	private static final Map<ServerPlayer, Anchor> ANCHORS = new IdentityHashMap<>();

	private ViewAnchors() {
	}

	/** The chunk the player's view is centered on. Returns the original center while no anchor applies. */
	public static ChunkPos center(ServerPlayer player, ChunkPos original) {
		Anchor anchor = active(player);
		return anchor != null ? anchor.center() : original;
	}

	/** The position the player's view is tracked from. Returns the original position while no anchor applies. */
	public static Vec3 position(ServerPlayer player, Vec3 original) {
		Anchor anchor = active(player);
		return anchor != null ? anchor.drone().position() : original;
	}

	/** The view distance, capped by the anchor's own view distance. */
	public static int viewDistance(ServerPlayer player, int original) {
		Anchor anchor = active(player);
		// An anchor can only lower the view distance, never raise it.
		return anchor != null ? Math.min(original, anchor.viewDistance()) : original;
	}

	public static boolean isAnchored(ServerPlayer player) {
		return active(player) != null;
	}

	/** The drone the player's view is anchored at, or null. */
	public static @Nullable QuadcopterEntity anchorDrone(ServerPlayer player) {
		Anchor anchor = active(player);
		return anchor != null ? anchor.drone() : null;
	}

	public static int size() {
		return ANCHORS.size();
	}

	static void set(ServerPlayer player, QuadcopterEntity drone, int viewDistance, ChunkPos center) {
		Anchor current = ANCHORS.get(player);
		// Floored to the minimum, so an anchor never holds a distance below 2.
		int distance = Math.max(StreamBudget.MIN_VIEW_DISTANCE, viewDistance);
		// Anchors are immutable, so one is replaced only when the drone, distance or center
		// changed.
		if (current == null || current.drone() != drone || current.viewDistance() != distance || !current.center().equals(center)) {
			ANCHORS.put(player, new Anchor(drone, distance, center));
		}
	}

	static boolean remove(ServerPlayer player) {
		return ANCHORS.remove(player) != null;
	}

	static void clear() {
		ANCHORS.clear();
	}

	private static @Nullable Anchor active(ServerPlayer player) {
		// Returns early when no player is anchored.
		if (ANCHORS.isEmpty()) {
			return null;
		}

		Anchor anchor = ANCHORS.get(player);
		// An anchor whose drone is removed or in another level is ignored but stays stored until
		// remove or clear.
		return anchor != null && !anchor.drone().isRemoved() && anchor.drone().level() == player.level() ? anchor : null;
	}

	private record Anchor(QuadcopterEntity drone, int viewDistance, ChunkPos center) {
	}
}
