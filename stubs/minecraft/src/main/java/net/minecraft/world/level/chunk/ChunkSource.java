// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/** Holds the loaded chunks of a level; asking to load creates an empty chunk (no generator). */
public abstract class ChunkSource implements AutoCloseable {
    protected final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public abstract BlockGetter getLevel();

    protected Level level() {
        return (Level) getLevel();
    }

    public @Nullable LevelChunk getChunk(int x, int z, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null && load) {
            chunk = new LevelChunk(level(), new ChunkPos(x, z));
            chunks.put(key, chunk);
        }
        return chunk;
    }

    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunk(x, z, load);
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** Forgets a chunk; its block entities are marked removed. */
    public void drop(int x, int z) {
        LevelChunk chunk = chunks.remove(ChunkPos.asLong(x, z));
        if (chunk != null) {
            for (var pos : java.util.List.copyOf(chunk.getBlockEntitiesPos())) chunk.removeBlockEntity(pos);
        }
    }

    public Iterable<LevelChunk> loadedChunks() {
        return java.util.List.copyOf(chunks.values());
    }

    @Override
    public void close() {
    }
}
