// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.players;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The players on the server, the operator list, and view distances. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();
    private final Map<UUID, PermissionLevel> ops = new LinkedHashMap<>();
    protected final int maxPlayers;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Adds a player who finished joining: gives it a connection and its permissions; every player's
     * client is sent its profile, and its client the profiles of all players, then its own inventory.
     */
    public void placeNewPlayer(ServerPlayer player) {
        if (player.connection == null) {
            new ServerGamePacketListenerImpl(server, player);
        }
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.setPermissions(getPermissions(player.nameAndId()));
        broadcastAll(new ClientboundPlayerInfoUpdatePacket(List.of(player.getGameProfile())));
        player.connection.send(new ClientboundPlayerInfoUpdatePacket(players.stream().map(Player::getGameProfile).toList()));
        player.initInventoryMenu();
    }

    /**
     * This only forgets the player; the game's remove also saves the player's data and sends the
     * other clients a packet that removes its profile.
     */
    public void remove(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    /**
     * This does nothing in the stub; the game's PlayerList.tick does periodic work, such as
     * sending players' latency updates.
     */
    public void tick() {
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    public void op(NameAndId player) {
        op(player, PermissionLevel.OWNERS);
    }

    public void op(NameAndId player, PermissionLevel level) {
        // Ops live only in this map; the game's op list is also written to its ops file.
        ops.put(player.id(), level);
        refreshPermissions(player);
    }

    /** The operator level of the player; the singleplayer owner counts as owner. */
    public PermissionSet getPermissions(NameAndId player) {
        PermissionLevel level = ops.get(player.id());
        if (level == null && server.isSingleplayerOwner(player)) {
            level = PermissionLevel.OWNERS;
        }
        return level == null ? LevelBasedPermissionSet.ALL : LevelBasedPermissionSet.forLevel(level);
    }

    private void refreshPermissions(NameAndId id) {
        ServerPlayer player = getPlayer(id.id());
        if (player != null) {
            player.setPermissions(getPermissions(id));
        }
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) {
            if (player.level().dimension() == dimension) {
                player.connection.send(packet);
            }
        }
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
            remove(player);
        }
    }
}
