// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;

import org.jspecify.annotations.Nullable;

/** A level on the server: it ticks its entities, block entities, scheduled ticks and chunk tickets. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.structureManager = new StructureManager(this);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.structureManager = new StructureManager(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public boolean isPvpAllowed() {
        return getGameRules().get(GameRules.PVP);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** One game tick: time, chunk tickets, scheduled block ticks, entities, block entities. */
    public void tick(BooleanSupplier haveTime) {
        advanceTime();
        chunkSource.tick();
        long now = getGameTime();
        blockTicks.tick(now, (pos, block) -> {
            var state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, getRandom());
        });
        // Due fluid ticks are dropped and do nothing, whereas the game runs the fluid's tick at
        // that position.
        fluidTicks.tick(now, (pos, fluid) -> { });
        tickEntities();
        tickBlockEntities();
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos.immutable(), block, getGameTime() + delay);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.schedule(pos.immutable(), fluid, getGameTime() + delay);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) found.add(player);
        }
        return found;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (predicate.test(player)) found.add(player);
        }
        return found;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> type, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = type.tryCast(entity);
            if (cast != null && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    /** Looks the entity up here first, then in the server's other levels. */
    public @Nullable Entity getEntityInAnyDimension(UUID uuid) {
        Entity here = getEntity(uuid);
        if (here != null) return here;
        for (ServerLevel other : server.getAllLevels()) {
            if (other == this) continue;
            Entity found = other.getEntity(uuid);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether entities at the position tick: its chunk is loaded. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        // Only checks that the chunk is loaded, whereas the game needs the chunk to be at
        // entity-ticking status.
        return isLoaded(pos);
    }

    /** Particles are shown by clients only; returns how many players are near enough to see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        return sendParticles(particle, false, false, x, y, z, count, dx, dy, dz, speed);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
                                                        double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        int seen = 0;
        // Only counts the players in range; unlike the game, no particle packet is sent to them,
        // so no client shows the particles.
        double range = overrideLimiter ? 512.0 : 32.0;
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(x, y, z) < range * range) seen++;
        }
        return seen;
    }

    /** Tells each joined player whose client has the block's chunk its new state, then the block entity's data if it sends any. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The change is sent at once here, whereas the game queues it with the chunk's holder and
        // sends it with the next chunk broadcast.
        BlockEntity blockEntity = newState.hasBlockEntity() ? getBlockEntity(pos) : null;
        Packet<ClientGamePacketListener> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (chunkSource.chunkMap.isChunkTracked(player, SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))) {
                player.connection.send(new ClientboundBlockUpdatePacket(pos, newState));
                if (data != null) player.connection.send(data);
            }
        }
    }

    @Override
    public boolean mayInteract(Entity entity, BlockPos pos) {
        // Checks only the world border; the game also refuses a player whose position is under
        // spawn protection.
        return getWorldBorder().isWithinBounds(pos);
    }
}
