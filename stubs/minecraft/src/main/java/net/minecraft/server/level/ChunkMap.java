// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.phys.Vec3;

/**
 * The server's chunk storage (the stand-in keeps no chunks on disk) and what each player is sent:
 * the chunks within their view distance around their center chunk, and the entities in range there
 * (each one added on the player's client, then its changed synced data and equipment, its movement every update
 * interval of its type or when it needs a sync, and its removal).
 */
public class ChunkMap {
    private final ChunkScanAccess scanner = (pos, visitor) -> java.util.concurrent.CompletableFuture.completedFuture(null);
    private final ServerLevel level;
    private final Map<ServerPlayer, LongSet> sentChunks = new HashMap<>();
    private final Map<ServerPlayer, Set<Entity>> trackedEntities = new HashMap<>();
    int serverViewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public ChunkScanAccess chunkScanner() {
        return scanner;
    }

    /**
     * Recomputes the chunks sent to the player around their center chunk; nothing is loaded here.
     * The player's client is sent each loaded chunk it starts to track (one not loaded holds no blocks).
     */
    void move(ServerPlayer player) {
        ChunkPos center = player.chunkPosition();
        int distance = getPlayerViewDistance(player);
        LongSet chunks = new LongOpenHashSet();
        LongSet before = sentChunks.getOrDefault(player, LongSets.EMPTY_SET);
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                long pos = ChunkPos.asLong(center.x() + dx, center.z() + dz);
                chunks.add(pos);
                if (player.connection == null || before.contains(pos)) {
                    continue;
                }
                LevelChunk chunk = level.getChunkSource().getChunkNow(center.x() + dx, center.z() + dz);
                if (chunk != null) {
                    player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk));
                }
            }
        }
        sentChunks.put(player, chunks);
    }

    /** The client's requested view distance, at least 2 and at most the server's. */
    int getPlayerViewDistance(ServerPlayer player) {
        return Math.clamp(player.requestedViewDistance(), 2, serverViewDistance);
    }

    /**
     * Each tick every player's chunks follow them, then the entities each player tracks are updated
     * and the player's client is sent what changed (players without a connection have no client).
     */
    void tick() {
        sentChunks.keySet().removeIf(player -> player.isRemoved() || player.level() != level);
        trackedEntities.keySet().retainAll(sentChunks.keySet());
        Map<Entity, List<SynchedEntityData.DataValue<?>>> changed = new HashMap<>();
        Map<Entity, List<Pair<EquipmentSlot, ItemStack>>> changedEquipment = new HashMap<>();
        Set<Entity> moved = new HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            if (dirty != null) changed.put(entity, dirty);
            if (entity instanceof LivingEntity living) changedEquipment.put(entity, living.collectEquipmentChanges());
            if (entity.needsSync || entity.tickCount % entity.getType().updateInterval() == 0) moved.add(entity);
            entity.needsSync = false;
        }
        for (ServerPlayer player : level.players()) {
            move(player);
            Set<Entity> before = trackedEntities.getOrDefault(player, Set.of());
            Set<Entity> tracked = new HashSet<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity != player && tracks(player, entity)) tracked.add(entity);
            }
            trackedEntities.put(player, tracked);
            if (player.connection == null) continue;
            for (Entity entity : before) {
                if (!tracked.contains(entity)) player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
            for (Entity entity : tracked) {
                boolean added = !before.contains(entity);
                if (added) {
                    player.connection.send(new ClientboundAddEntityPacket(entity));
                } else if (moved.contains(entity)) {
                    player.connection.send(new ClientboundEntityPositionSyncPacket(entity));
                }
                List<SynchedEntityData.DataValue<?>> values = added ? entity.getEntityData().getNonDefaultValues() : changed.get(entity);
                if (values != null && !values.isEmpty()) {
                    player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), values));
                }
                if (entity instanceof LivingEntity living) {
                    List<Pair<EquipmentSlot, ItemStack>> worn = added
                            ? Arrays.stream(EquipmentSlot.values()).filter(slot -> !living.getItemBySlot(slot).isEmpty())
                                    .map(slot -> Pair.of(slot, living.getItemBySlot(slot).copy())).toList()
                            : changedEquipment.get(entity);
                    if (!worn.isEmpty()) player.connection.send(new ClientboundSetEquipmentPacket(entity.getId(), worn));
                }
            }
        }
    }

    /** An entity is tracked when its chunk is sent to the player and it is within the view distance of the player, at any height. */
    boolean tracks(ServerPlayer player, Entity entity) {
        Vec3 from = player.position();
        double range = getPlayerViewDistance(player) * 16.0;
        ChunkPos chunk = entity.chunkPosition();
        return from.subtract(entity.position()).horizontalDistanceSqr() <= range * range && isChunkTracked(player, chunk.x(), chunk.z());
    }

    public boolean isChunkTracked(ServerPlayer player, int x, int z) {
        LongSet chunks = sentChunks.get(player);
        return chunks != null && chunks.contains(ChunkPos.asLong(x, z));
    }

    public boolean isTracking(ServerPlayer player, Entity entity) {
        return trackedEntities.getOrDefault(player, Set.of()).contains(entity);
    }
}
