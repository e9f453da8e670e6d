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
import net.minecraft.server.level.ServerPlayer;

/** Play-phase payloads on the server side. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** False if a receiver for the type was already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                             PlayPayloadHandler<T> handler) {
        return LocalNetworking.SERVER_PLAY.putIfAbsent(type.id(), handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> PlayPayloadHandler<T> unregisterGlobalReceiver(Identifier id) {
        return (PlayPayloadHandler<T>) LocalNetworking.SERVER_PLAY.remove(id);
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(LocalNetworking.SERVER_PLAY.keySet());
    }

    /** Whether the player's client can receive the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The player argument plays no part in the answer. It depends only on the shared local
        // codec and receiver registries, whereas Fabric API checks the channels that this player's
        // client announced.
        return LocalNetworking.clientCanReceivePlay(player, type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        LocalNetworking.sendToClientPlay(player, payload);
    }

    public static Packet<ClientCommonPacketListener> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
