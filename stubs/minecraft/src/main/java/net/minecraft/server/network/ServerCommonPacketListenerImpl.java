// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** The server side of a connection: keeps what it sends, in order, until disconnected. */
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    private final GameProfile owner;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final Set<Identifier> clientChannels = new LinkedHashSet<>();
    private DisconnectionDetails disconnection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, GameProfile owner) {
        this.server = server;
        this.owner = owner;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The profile of the player on the other side. */
    public GameProfile getOwner() {
        return owner;
    }

    public void send(Packet<?> packet) {
        if (disconnection == null) {
            sent.add(packet);
        }
    }

    /** The packets sent so far, oldest first. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }

    /** Records the channels the client said it can receive. */
    public void setClientChannels(Set<Identifier> channels) {
        clientChannels.clear();
        clientChannels.addAll(channels);
    }

    public boolean hasChannel(Identifier channel) {
        return clientChannels.contains(channel);
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        if (disconnection == null) {
            disconnection = details;
            onDisconnect(details);
        }
    }

    public void onDisconnect(DisconnectionDetails details) {
    }

    public boolean isDisconnected() {
        return disconnection != null;
    }

    public DisconnectionDetails disconnection() {
        return disconnection;
    }
}
