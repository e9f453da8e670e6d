// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Set;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Play-phase payloads on the client side. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                             PlayPayloadHandler<T> handler) {
        // Unlike Fabric API, which throws if the payload type was not first registered in its
        // payload type registry, this stub takes any id; an id already taken still gives false.
        return LocalNetworking.CLIENT_PLAY.putIfAbsent(type.id(), handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> PlayPayloadHandler<T> unregisterGlobalReceiver(Identifier id) {
        return (PlayPayloadHandler<T>) LocalNetworking.CLIENT_PLAY.remove(id);
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(LocalNetworking.CLIENT_PLAY.keySet());
    }

    /** Whether the server can receive the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return LocalNetworking.serverCanReceivePlay(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        LocalNetworking.sendToServerPlay(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
