// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

/**
 * The server's chunks. Tickets are recorded per chunk; adding one loads (creates) the chunks in its
 * radius. Timed tickets expire when {@link #tick} counts them down.
 */
public class ServerChunkCache extends ChunkSource {
    public static final int FULL_CHUNK_LEVEL = 33;

    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Ticket ticket = new Ticket(type, FULL_CHUNK_LEVEL - radius);
        tickets.computeIfAbsent(pos.toLong(), k -> new ArrayList<>()).add(ticket);
        if (type.doesLoad()) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    getChunk(pos.x() + dx, pos.z() + dz, true);
                }
            }
        }
    }

    /** Removes one ticket of this type and radius at the position, if there is one. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        List<Ticket> list = tickets.get(pos.toLong());
        if (list == null) return;
        int level = FULL_CHUNK_LEVEL - radius;
        for (Iterator<Ticket> it = list.iterator(); it.hasNext(); ) {
            Ticket ticket = it.next();
            if (ticket.getType() == type && ticket.getTicketLevel() == level) {
                it.remove();
                break;
            }
        }
        if (list.isEmpty()) tickets.remove(pos.toLong());
    }

    /** Counts timed tickets down and drops the expired ones. */
    public void tick() {
        for (Iterator<Map.Entry<Long, List<Ticket>>> it = tickets.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, List<Ticket>> entry = it.next();
            entry.getValue().removeIf(Ticket::decreaseTicksLeft);
            if (entry.getValue().isEmpty()) it.remove();
        }
        chunkMap.tick();
    }

    /** A player moved; the plain cache keeps its chunk loaded and recomputes the chunks sent to them. */
    public void move(ServerPlayer player) {
        ChunkPos pos = player.chunkPosition();
        getChunk(pos.x(), pos.z(), true);
        chunkMap.move(player);
    }

    /** Sends the packet to every other player close enough to see the entity, when the filter allows. */
    public void sendToTrackingPlayersFiltered(Entity entity, Packet<?> packet, Predicate<ServerPlayer> filter) {
        double range = viewDistance * 16.0;
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.distanceToSqr(entity) <= range * range && filter.test(player)) {
                player.connection.send(packet);
            }
        }
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        chunkMap.serverViewDistance = viewDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }
}
