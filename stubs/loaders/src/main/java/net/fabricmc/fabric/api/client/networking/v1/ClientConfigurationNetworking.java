// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Set;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Configuration-phase payloads on the client side. */
public final class ClientConfigurationNetworking {
    private ClientConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                             ConfigurationPayloadHandler<T> handler) {
        // Unlike Fabric API, which throws if the payload type was not first registered in its
        // payload type registry, this stub takes any id; an id already taken still gives false.
        return LocalNetworking.CLIENT_CONFIGURATION.putIfAbsent(type.id(), handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPayloadHandler<T> unregisterGlobalReceiver(Identifier id) {
        return (ConfigurationPayloadHandler<T>) LocalNetworking.CLIENT_CONFIGURATION.remove(id);
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(LocalNetworking.CLIENT_CONFIGURATION.keySet());
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return LocalNetworking.serverCanReceiveConfiguration(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        LocalNetworking.sendToServerConfiguration(payload);
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }
}
