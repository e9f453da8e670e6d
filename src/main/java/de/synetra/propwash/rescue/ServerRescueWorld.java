package de.synetra.propwash.rescue;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * {@link RescueWorld} bound to a {@link ServerLevel}. The adapter is
 * reusable: {@link #bind} switches levels, the block cursor stays
 * allocation-free.
 *
 * <p>Two deliberately opposite reactions to an unavailable column:
 * <ul>
 *   <li>{@link #solid} reports <b>solid</b>, so nothing flies into
 *       unknown terrain.</li>
 *   <li>{@link #surfaceY} reports the {@link #UNKNOWN_SURFACE}
 *       sentinel, so unknown columns are never taken as ground level.</li>
 * </ul>
 *
 * <p><b>Chunk gate.</b> Chunks are only read when the {@link ChunkGate}
 * allows them (or they are the exempt chunk); verdicts are cached until the
 * next rebind or exemption change. Chunks are resolved with
 * {@code getChunkNow}, which never loads one, and block state comes from
 * the chunk itself.
 */
final class ServerRescueWorld implements RescueWorld {

    /** Gate verdict cache values; 0 means not yet asked. */
    private static final byte ALLOWED = 1;
    /**
     * 0 is the map's default for missing keys, so a lookup miss reads as "not yet asked".
     */
    private static final byte DENIED = 2;

    private final ChunkGate gate;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final Long2ByteOpenHashMap gates = new Long2ByteOpenHashMap();

    private @Nullable ServerLevel level;
    private @Nullable LevelChunk chunk;
    /**
     * No block coordinate shifts to Integer.MIN_VALUE, so it safely marks "no chunk cached" and
     * "no exemption".
     */
    private int chunkX = Integer.MIN_VALUE;
    private int chunkZ = Integer.MIN_VALUE;
    private int exemptX = Integer.MIN_VALUE;
    private int exemptZ = Integer.MIN_VALUE;

    ServerRescueWorld(ChunkGate gate) {
        this.gate = gate;
    }

    /** Rebinds the reusable adapter. The cursor survives; the chunk and
     *  gate caches do not. */
    ServerRescueWorld bind(ServerLevel level) {
        if (this.level != level) {
            this.level = level;
        }
        this.chunk = null;
        this.chunkX = Integer.MIN_VALUE;
        this.chunkZ = Integer.MIN_VALUE;
        // Gate verdicts belong to one level and are dropped on every bind.
        this.gates.clear();
        return this;
    }

    void exempt(int x, int z) {
        this.exemptX = x;
        this.exemptZ = z;
        // A previously denied chunk may now be the exempt one, so cached verdicts and the cached
        // chunk are dropped.
        this.gates.clear();
        this.chunk = null;
        this.chunkX = Integer.MIN_VALUE;
        this.chunkZ = Integer.MIN_VALUE;
    }

    void release() {
        this.level = null;
        this.chunk = null;
        this.gates.clear();
    }

    /** Whether the chunk may be read: bound level plus the chunk gate,
     *  with the exempt chunk always allowed. */
    boolean allowed(int chunkX, int chunkZ) {
        var level = this.level;
        if (level == null) return false;
        long key = ChunkPos.pack(chunkX, chunkZ);
        byte verdict = this.gates.get(key);
        if (verdict == 0) {
            boolean exempt = chunkX == this.exemptX && chunkZ == this.exemptZ;
            boolean ok = exempt || this.gate.allowed(level, chunkX, chunkZ);
            verdict = ok ? ALLOWED : DENIED;
            this.gates.put(key, verdict);
        }
        return verdict == ALLOWED;
    }

    private @Nullable LevelChunk chunkAt(int x, int z) {
        var level = this.level;
        if (level == null) return null;
        // Arithmetic shift floors negatives: x = -1 lies in chunk -1.
        int cx = x >> 4;
        int cz = z >> 4;
        if (cx != this.chunkX || cz != this.chunkZ) {
            this.chunkX = cx;
            this.chunkZ = cz;
            // A denied or unloaded chunk is cached as null too, so further queries in it neither
            // ask the gate nor the chunk source again.
            this.chunk = this.allowed(cx, cz) ? level.getChunkSource().getChunkNow(cx, cz) : null;
        }
        return this.chunk;
    }

    @Override
    public boolean solid(int x, int y, int z) {
        var level = this.level;
        if (level == null) return true;   // unbound adapter: any query is off-limits
        if (y < level.getMinY()) return true;     // below the world counts as solid
        if (y > level.getMaxY()) return false;    // above the world is open sky
        var c = this.chunkAt(x, z);
        if (c == null) return true;               // the honest "not known"
        this.cursor.set(x, y, z);
        var state = c.getBlockState(this.cursor);
        if (state.isAir()) return false;
        // Any non-empty collision shape counts as solid, partial blocks included.
        return !state.getCollisionShape(level, this.cursor).isEmpty();
    }

    @Override
    public int surfaceY(int x, int z) {
        var c = this.chunkAt(x, z);
        if (c == null) return RescueWorld.UNKNOWN_SURFACE;
        // one above the motion-blocking heightmap entry
        return c.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
    }

    @Override
    public Ground ground(int x, int y, int z) {
        var level = this.level;
        if (level == null) return Ground.UNKNOWN;  // unbound: no verdict owed
        if (y < level.getMinY()) return Ground.SOLID;
        if (y > level.getMaxY()) return Ground.NONE;
        var c = this.chunkAt(x, z);
        if (c == null) return Ground.UNKNOWN;      // resolved by the same gate
        this.cursor.set(x, y, z);
        return RescueBlocks.classify(level, this.cursor, c.getBlockState(this.cursor));
    }

    @Override
    public int minY() {
        var level = this.level;
        // An unbound adapter reports 0 for both bounds.
        return level == null ? 0 : level.getMinY();
    }

    @Override
    public int maxY() {
        var level = this.level;
        return level == null ? 0 : level.getMaxY();
    }

    /** Decides which chunks the adapter may read. */
    @FunctionalInterface
    interface ChunkGate {
        boolean allowed(ServerLevel level, int chunkX, int chunkZ);
    }
}
