package de.synetra.propwash.server;

import de.synetra.propwash.Constants;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Zustand geladener und bereits geprüfter Chunks für genau eine Dimension.
 * Nicht geladene Chunks werden über einen NBT-Scan ihres Status-Felds
 * klassifiziert.
 *
 * Die Zustände sind unsynchronisiert; Scan-Ergebnisse kommen über eine
 * nebenläufige Queue zurück und werden in {@link #tick} übernommen.
 */
final class GeneratedChunks implements GeneratedArea.Lookup {

	/**
	 * UNKNOWN must stay 0. It is the map's default return for absent keys, so unseen chunks read
	 * as UNKNOWN.
	 */
	private static final byte UNKNOWN = 0;
	private static final byte GENERATED = 1;
	private static final byte MISSING = 2;
	private static final byte QUEUED = 3;
	/** Obergrenze des Caches; darüber wird er geleert und neu aufgebaut. */
	private static final int MAX_CACHED = 262_144;

	/** Ticks, nach denen fehlende Chunks vergessen und neu geprüft werden. */
	private static final int FORGET_MISSING_INTERVAL = 600;

	private final ServerLevel level;
	private final Long2ByteOpenHashMap states = new Long2ByteOpenHashMap();
	private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
	private final ConcurrentLinkedQueue<Result> results = new ConcurrentLinkedQueue<>();
	private int inFlight;
	private int version;
	private int ticksSinceForget;

	GeneratedChunks(ServerLevel level) {
		this.level = level;
	}

	@Override
	public GeneratedArea.Status status(int chunkX, int chunkZ) {
		// A chunk held loaded counts as generated without a cache entry or a scan.
		if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
			return GeneratedArea.Status.GENERATED;
		}
		long key = ChunkPos.pack(chunkX, chunkZ);
		byte state = states.get(key);
		if (state == GENERATED) {
			return GeneratedArea.Status.GENERATED;
		}
		if (state == MISSING) {
			return GeneratedArea.Status.MISSING;
		}
		// Only the first query queues the key. A QUEUED key returns UNKNOWN without being queued
		// again.
		if (state == UNKNOWN) {
			states.put(key, QUEUED);
			queue.enqueue(key);
		}
		return GeneratedArea.Status.UNKNOWN;
	}

	int version() {
		return version;
	}

	int pending() {
		return queue.size() + inFlight;
	}

	/** Aktuelle Zahl bekannter Chunk-Zustände. */
	int cached() {
		return states.size();
	}

	/** Übernimmt fertige Scans und startet bis zu {@code scanBudget} neue. */
	void tick(int scanBudget) {
		boolean changed = false;
		Result result;
		// Every started scan delivers exactly one result, also on failure, which keeps inFlight
		// balanced.
		while ((result = results.poll()) != null) {
			inFlight--;
			// Ein zwischenzeitlich als erzeugt markierter Chunk bleibt erzeugt.
			if (states.get(result.key) != GENERATED) {
				states.put(result.key, result.generated ? GENERATED : MISSING);
				changed = true;
			}
		}
		if (changed) {
			version++;
		}

		// Every 600 ticks (30 s at 20 ticks per second) MISSING entries are dropped and queried
		// again.
		if (++ticksSinceForget >= FORGET_MISSING_INTERVAL) {
			ticksSinceForget = 0;
			forgetMissing();
		}
		// The map is cleared only when no scan is outstanding, so no later result lands in the
		// fresh map. Dropping the queue avoids scans for keys that now read as UNKNOWN.
		if (states.size() > MAX_CACHED && inFlight == 0) {
			states.clear();
			queue.clear();
			version++;
		}

		int started = 0;
		while (started < scanBudget && !queue.isEmpty()) {
			long key = queue.dequeueLong();
			// Skips keys whose state changed since queueing, e.g. marked generated or removed by a
			// clear. Skipped keys do not use up the budget.
			if (states.get(key) != QUEUED) {
				continue;
			}
			startScan(key);
			started++;
		}
	}

	void markGenerated(long key) {
		byte state = states.get(key);
		// Absent keys stay absent. A QUEUED key marked here is then skipped in tick(), or its scan
		// result is ignored.
		if (state == MISSING || state == QUEUED) {
			states.put(key, GENERATED);
			version++;
		}
	}

	/** Vergisst fehlende Chunks, damit sie erneut geprüft werden. */
	private void forgetMissing() {
		boolean changed = states.long2ByteEntrySet().removeIf(entry -> entry.getByteValue() == MISSING);
		if (changed) {
			version++;
		}
	}

	private void startScan(long key) {
		inFlight++;
		scanStored(level, ChunkPos.unpack(key))
			.whenComplete((generated, throwable) -> results.add(new Result(
				key,
				throwable == null && Boolean.TRUE.equals(generated)
			)));
	}

	static CompletableFuture<Boolean> scanStored(ServerLevel level, ChunkPos pos) {
		CollectFields collector = new CollectFields(new FieldSelector(StringTag.TYPE, "Status"));
		try {
			return level.getChunkSource().chunkMap.chunkScanner().scanChunk(pos, collector)
				.handle((ignored, throwable) -> throwable != null || !(collector.getResult() instanceof CompoundTag tag)
					? false
					: SerializableChunkData.getChunkStatusFromTag(tag).isOrAfter(ChunkStatus.FULL));
		} catch (RuntimeException e) {
			// Scheitert der Scan, gilt der Chunk als nicht erzeugt.
			Constants.LOG.warn("Chunk-Prüfung für {} fehlgeschlagen: {}", pos, e.toString());
			// A synchronous failure also returns a completed future, so startScan still receives a
			// result.
			return CompletableFuture.completedFuture(false);
		}
	}

	private record Result(long key, boolean generated) {}
}
