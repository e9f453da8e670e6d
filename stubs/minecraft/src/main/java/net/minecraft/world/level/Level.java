// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A level: block states in chunks, block entities, entities and time. Unloaded chunks read as air;
 * writing a block loads (creates) its chunk.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final int MAX_LEVEL_SIZE = 30000000;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean isClientSide;
    protected final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F, 0.4F));
    private long gameTime;
    private float rainLevel;
    private float thunderLevel;

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, dimension == NETHER ? DimensionType.NETHER : dimension == END ? DimensionType.END : DimensionType.OVERWORLD,
                isClientSide);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getSeaLevel() {
        // Sea level is fixed at 63 here. The game reads it from the world's generator settings.
        return 63;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    // --- time and weather ---

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Advances game time by one tick. */
    protected void advanceTime() {
        gameTime++;
    }

    public float getRainLevel(float partialTick) {
        // partialTick is ignored in this stub. The game interpolates between the previous tick's
        // rain level and the current one.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gets the same single biome here. The game looks up the biome stored for
        // that position's chunk.
        return biome;
    }

    // --- chunks and blocks ---

    @Override
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkSource().getChunk(x, z, status, load);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    public boolean isLoaded(BlockPos pos) {
        return isInValidBounds(pos) && hasChunkAt(pos);
    }

    public boolean isInValidBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos);
    }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!isInValidBounds(pos)) return Blocks.VOID_AIR.defaultBlockState();
        // Unloaded chunks read as air here and are not loaded. The game's getBlockState loads or
        // generates the chunk first.
        LevelChunk chunk = getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Writes the state, keeps the block entity in step, and notifies as the flags ask. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // recursionLeft is never used here, and no neighbour shape updates, lighting or comparator
        // output updates follow the write. The game runs shape updates while recursionLeft is
        // above zero, and it notifies comparators for blocks with an analog output.
        if (!isInValidBounds(pos)) return false;
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunkAt(at);
        BlockState old = chunk.setBlockState(at, state, flags);
        if (old == null) return false;
        boolean sameBlock = old.getBlock() == state.getBlock();
        BlockEntity existing = chunk.getBlockEntity(at);
        if (existing != null && (!sameBlock || !state.hasBlockEntity())) {
            existing.preRemoveSideEffects(at, old);
            chunk.removeBlockEntity(at);
        } else if (existing != null) {
            existing.setBlockState(state);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockEntity(at) == null) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) chunk.setBlockEntity(created);
        }
        if (!isClientSide && (flags & Block.UPDATE_MOVE_BY_PISTON) == 0) {
            if (!sameBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
                old.affectNeighborsAfterRemoval(server, at, false);
            }
            state.onPlace(this, at, old, false);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(at, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(at, old.getBlock());
        }
        onBlockStateChange(at, old, state);
        return true;
    }

    /** Hook for subclasses; called after a state changed. */
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        levelEvent(null, 2001, pos, Block.getId(state));
        if (drop) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean changed = setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
        if (changed) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(breaker, state));
        return changed;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        if (!isInValidBounds(pos)) return null;
        // Unloaded chunks give null here. The game's getBlockEntity loads the chunk when it is
        // called on the server thread.
        LevelChunk chunk = getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isInValidBounds(pos)) getChunkAt(pos).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (isInValidBounds(pos) && hasChunkAt(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) getChunkAt(pos).markUnsaved();
    }

    /** Tells clients about a block change; the plain level has nobody to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block, null);
    }

    /** Lets every neighbour react to a change at pos. */
    public void updateNeighborsAt(BlockPos pos, Block block, @Nullable Orientation orientation) {
        // Neighbours are visited in Direction.values() order here. The game's neighbour updater
        // uses the order west, east, down, up, north, south.
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            if (hasChunkAt(neighbour)) {
                getBlockState(neighbour).handleNeighborChanged(this, neighbour, block, orientation, false);
            }
        }
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // This stub notifies all six neighbours. The game updates only horizontal neighbours that
        // are comparators, or comparators one block further behind a solid block.
        updateNeighborsAt(pos, block, null);
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    // --- ticks scheduled for later; a plain level runs them at once on the server ---

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /**
     * Both scheduleTick overloads have empty bodies, so nothing is queued. The game runs the
     * scheduled tick after delay game ticks.
     */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    // --- sounds and events: the plain level plays nothing ---

    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        playSeededSound(except, x, y, z, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSeededSound(except, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source) {
        playSound(except, x, y, z, sound, source, 1.0F, 1.0F);
    }

    public void playSound(@Nullable Entity except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * The body is empty, so no sound reaches anyone. In the game the server level sends the sound
     * to nearby players.
     */
    public void playSeededSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound,
                                SoundSource source, float volume, float pitch, long seed) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    public void playLocalSound(Entity source, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    @Override
    public void levelEvent(@Nullable Entity except, int type, BlockPos pos, int data) {
    }

    /**
     * The body is empty. In the game, game events reach listeners in range, such as sculk sensors.
     */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    // --- entities ---

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        // A second entity with a UUID already in use replaces the first one here. The game's
        // entity manager rejects it, and addFreshEntity returns false.
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes an entity out of this level (it keeps its removal reason). */
    public void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    public @Nullable Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** All entities currently in the level (live ones only). */
    public Iterable<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.isRemoved()) live.add(entity);
        }
        return live;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity.isRemoved() || !entity.getBoundingBox().intersects(box)) continue;
            T cast = type.tryCast(entity);
            if (cast != null && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof Player player && !player.isRemoved()) found.add(player);
        }
        return found;
    }

    /** Ticks every live entity once, then forgets removed ones. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(entitiesById.values())) {
            // Passengers are skipped, and nothing in this loop ticks them. The game ticks each
            // passenger right after its vehicle.
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.tick();
        }
        entitiesById.values().removeIf(Entity::isRemoved);
        entitiesByUuid.values().removeIf(Entity::isRemoved);
    }

    /** Runs the ticker of every block entity in loaded chunks. */
    protected void tickBlockEntities() {
        for (LevelChunk chunk : getChunkSource().loadedChunks()) {
            for (BlockPos pos : List.copyOf(chunk.getBlockEntitiesPos())) {
                BlockEntity blockEntity = chunk.getBlockEntity(pos);
                if (blockEntity == null || blockEntity.isRemoved()) continue;
                tickBlockEntity(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state,
                    (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }

    @Override
    public void close() {
        getChunkSource().close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
