package de.synetra.propwash.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds chunk tickets for pilots and drones. Tickets wanted since the last commit are placed or refreshed on
 * {@link #commit}; placed tickets that are no longer wanted are removed.
 */
final class TicketLedger {
	/** Ticket timeout, in ticks. */
	static final long TIMEOUT_TICKS = 40L;

	/** How often a held ticket is placed again, in ticks. */
	static final int REFRESH_INTERVAL = 20;

	/**
	 * Maps each placed ticket to the tick it was last placed.
	 */
	private final Map<Key, Integer> placed = new HashMap<>();
	private final Set<Key> wanted = new HashSet<>();

	/** Registers a ticket to be held from the next {@link #commit}. Negative radii hold nothing. */
	void want(ServerLevel level, TicketType type, ChunkPos pos, int radius) {
		if (radius < 0) {
			return;
		}

		wanted.add(new Key(level, type, pos.pack(), radius));
	}

	void commit(int tick) {
		for (Key key : wanted) {
			Integer last = placed.get(key);
			// REFRESH_INTERVAL is half of TIMEOUT_TICKS, so a held ticket is placed again before
			// it can time out.
			if (last != null && tick - last < REFRESH_INTERVAL) {
				continue;
			}

			key.level().getChunkSource().addTicketWithRadius(key.type(), ChunkPos.unpack(key.chunk()), key.radius());
			placed.put(key, tick);
		}

		Iterator<Map.Entry<Key, Integer>> iterator = placed.entrySet().iterator();
		while (iterator.hasNext()) {
			Key key = iterator.next().getKey();
			// Radius is part of the key, so a changed radius places a new ticket and removes the
			// old one here.
			if (!wanted.contains(key)) {
				key.level().getChunkSource().removeTicketWithRadius(key.type(), ChunkPos.unpack(key.chunk()), key.radius());
				iterator.remove();
			}
		}

		// Wants last a single commit; callers must call want again before every commit.
		wanted.clear();
	}

	/** Forgets every ticket of a level without removing them from it. */
	void forgetLevel(ServerLevel level) {
		// Nothing is removed from the level itself; only the ledger's own records are dropped.
		placed.keySet().removeIf(key -> key.level() == level);
		wanted.removeIf(key -> key.level() == level);
	}

	void clear() {
		placed.clear();
		wanted.clear();
	}

	int size() {
		return placed.size();
	}

	int count(TicketType type) {
		int count = 0;
		for (Key key : placed.keySet()) {
			if (key.type() == type) {
				count++;
			}
		}

		return count;
	}

	private record Key(ServerLevel level, TicketType type, long chunk, int radius) {
		@Override
		public boolean equals(Object other) {
			// Level and type are compared by identity.
			return other instanceof Key key
					&& key.level == level && key.type == type && key.chunk == chunk && key.radius == radius;
		}

		@Override
		public int hashCode() {
			// Uses identity hashes to stay consistent with the identity equals above.
			return 31 * (31 * System.identityHashCode(level) + System.identityHashCode(type)) + Long.hashCode(chunk) * 17 + radius;
		}
	}
}
