/*
 * Answers voxel queries about solidity, surface height, ground type and vertical bounds for the
 * bound client level, reading only chunks the chunk source already holds through getChunkNow.
 * Until bind is called, and after release, solid returns false, ground returns UNKNOWN, surfaceY
 * returns Integer.MIN_VALUE and minY/maxY return 0. Every query shares one mutable cursor and a
 * one-chunk cache. Cells below the level's minimum Y count as solid and cells above its maximum as
 * empty.
 */
package de.synetra.propwash.rescue.client;

import de.synetra.propwash.rescue.Ground;
import de.synetra.propwash.rescue.RescueBlocks;
import de.synetra.propwash.rescue.RescueWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The {@link RescueWorld} view of a client level. Only reads chunks that are
 * already loaded and never triggers chunk loading; the last looked-up chunk is
 * cached.
 */
public final class LevelRescueWorld implements RescueWorld {

    /**
     * Each query sets this before reading a block state, so no position objects are allocated per
     * lookup.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private @Nullable Level level;
    private @Nullable LevelChunk chunk;     // last looked-up chunk
    /**
     * MIN_VALUE means nothing is cached; a chunk index from x >> 4 of an int never reaches it.
     */
    private int chunkX = Integer.MIN_VALUE, chunkZ = Integer.MIN_VALUE;

    public LevelRescueWorld bind(Level level) {
        // Binding the same level keeps the cache, while a different level clears it so chunks of
        // the old level are not read.
        if (this.level != level) {
            this.level = level;
            forgetChunk();
        }
        return this;
    }

    /** Drop the cached chunk. */
    public void forgetChunk() {
        chunk = null;
        chunkX = Integer.MIN_VALUE;
        chunkZ = Integer.MIN_VALUE;
    }

    public void release() {
        level = null;
        forgetChunk();
    }

    private @Nullable LevelChunk chunkAt(int x, int z) {
        final Level current = level;
        if (current == null) return null;
        // The shift divides by 16 rounding down: x = -1 gives chunk -1 and x = 17 gives chunk 1.
        final int cx = x >> 4, cz = z >> 4;
        // A null chunk is looked up again on the next call rather than being remembered as
        // unloaded.
        if (cx != chunkX || cz != chunkZ || chunk == null) {
            chunk = current.getChunkSource().getChunkNow(cx, cz);   // no load
            chunkX = cx;
            chunkZ = cz;
        }
        return chunk;
    }

    @Override
    public boolean solid(int x, int y, int z) {
        final Level current = level;
        if (current == null) return false;
        if (y < current.getMinY()) return true;                     // below the world counts as solid
        if (y > current.getMaxY()) return false;
        final LevelChunk c = chunkAt(x, z);
        if (c == null) return false;
        cursor.set(x, y, z);
        final BlockState state = c.getBlockState(cursor);
        if (state.isAir()) return false;
        // Non-air blocks with an empty collision shape count as passable.
        return !state.getCollisionShape(current, cursor).isEmpty();
    }

    @Override
    public int surfaceY(int x, int z) {
        final LevelChunk c = chunkAt(x, z);
        if (c == null) return Integer.MIN_VALUE;
        // x & 15 gives the column within the chunk, so -1 maps to 15.
        return c.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
    }

    @Override
    public Ground ground(int x, int y, int z) {
        final Level current = level;
        if (current == null) return Ground.UNKNOWN;
        if (y < current.getMinY()) return Ground.SOLID;
        if (y > current.getMaxY()) return Ground.NONE;
        final LevelChunk c = chunkAt(x, z);
        if (c == null) return Ground.UNKNOWN;
        cursor.set(x, y, z);
        return RescueBlocks.classify(current, cursor, c.getBlockState(cursor));
    }

    @Override
    public int minY() {
        final Level current = level;
        return current == null ? 0 : current.getMinY();
    }

    @Override
    public int maxY() {
        final Level current = level;
        return current == null ? 0 : current.getMaxY();
    }
}
