// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Set;
import net.fabricmc.fabric.impl.networking.LocalNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Configuration-phase payloads on the server side. */
public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {
    }

    /**
     * Unlike Fabric API, this registers a handler even when its payload type has no registered
     * codec.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                             ConfigurationPacketHandler<T> handler) {
        return LocalNetworking.SERVER_CONFIGURATION.putIfAbsent(type.id(), handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPacketHandler<T> unregisterGlobalReceiver(Identifier id) {
        return (ConfigurationPacketHandler<T>) LocalNetworking.SERVER_CONFIGURATION.remove(id);
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(LocalNetworking.SERVER_CONFIGURATION.keySet());
    }

    /**
     * The listener is ignored: the answer comes from one shared client registry, whereas Fabric
     * API checks what the client on that connection can receive.
     */
    public static boolean canSend(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload.Type<?> type) {
        return LocalNetworking.clientCanReceiveConfiguration(type.id());
    }

    /** The payload types the client on this connection can receive. */
    public static Set<Identifier> getSendable(ServerConfigurationPacketListenerImpl listener) {
        return LocalNetworking.clientConfigurationChannels(listener);
    }

    public static void send(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        LocalNetworking.sendToClientConfiguration(listener, payload);
    }

    public static Packet<ClientCommonPacketListener> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerConfigurationPacketListenerImpl packetListener();

        PacketSender responseSender();
    }
}
