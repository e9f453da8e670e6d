// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import org.jspecify.annotations.Nullable;

/**
 * The in-process connection between one server and one client: payloads are written with their
 * registered stream codec, read back, and handed to the other side's receiver; in play, on that
 * side's main thread at its next tick. A host connects the sides with beginConfiguration, then joinPlay.
 */
public final class LocalNetworking {
    public static final Map<Identifier, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_PLAY = new ConcurrentHashMap<>();
    public static final Map<Identifier, ServerConfigurationNetworking.ConfigurationPacketHandler<?>> SERVER_CONFIGURATION = new ConcurrentHashMap<>();
    public static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_PLAY = new ConcurrentHashMap<>();
    public static final Map<Identifier, ClientConfigurationNetworking.ConfigurationPayloadHandler<?>> CLIENT_CONFIGURATION = new ConcurrentHashMap<>();

    private static volatile MinecraftServer server;
    private static volatile ServerConfigurationPacketListenerImpl configurationListener;
    private static volatile ServerPlayer player;

    private LocalNetworking() {
    }

    /** Starts the configuration phase: fires BEFORE_CONFIGURE, then CONFIGURE. */
    public static void beginConfiguration(MinecraftServer server, ServerConfigurationPacketListenerImpl listener) {
        LocalNetworking.server = server;
        LocalNetworking.configurationListener = listener;
        LocalNetworking.player = null;
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(listener, server);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(listener, server);
    }

    /** Ends configuration; from now on play payloads pass between this player and the client. */
    public static void joinPlay(ServerPlayer player) {
        LocalNetworking.configurationListener = null;
        LocalNetworking.player = player;
        LocalNetworking.server = player.getServer();
    }

    /**
     * The reason is ignored and no connection is closed; this only clears the local state.
     * Afterwards, play sends to the old player go nowhere and serverbound sends throw, whereas a
     * Fabric API disconnect kicks the connection with the reason.
     */
    public static void disconnect(Component reason) {
        configurationListener = null;
        player = null;
    }

    /** Hands a packet made by createClientboundPacket to the client (configuration or play). */
    public static void deliverToClient(Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) {
            throw new IllegalArgumentException("Only custom payload packets pass the local connection: " + packet);
        }
        ServerConfigurationPacketListenerImpl listener = configurationListener;
        if (listener != null) sendToClientConfiguration(listener, custom.payload());
        else if (player != null) sendToClientPlay(player, custom.payload());
        else throw new IllegalStateException("No client is connected");
    }

    // ---- channels ----

    public static boolean clientCanReceivePlay(ServerPlayer target, Identifier id) {
        // The target argument is unused, so every player gets the same answer. In Fabric API the
        // answer depends on the channels that player's client announced.
        return PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.contains(id) && CLIENT_PLAY.containsKey(id);
    }

    public static boolean serverCanReceivePlay(Identifier id) {
        return PayloadTypeRegistryImpl.SERVERBOUND_PLAY.contains(id) && SERVER_PLAY.containsKey(id);
    }

    public static boolean serverCanReceiveConfiguration(Identifier id) {
        return PayloadTypeRegistryImpl.SERVERBOUND_CONFIGURATION.contains(id) && SERVER_CONFIGURATION.containsKey(id);
    }

    public static boolean clientCanReceiveConfiguration(Identifier id) {
        return PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION.contains(id) && CLIENT_CONFIGURATION.containsKey(id);
    }

    /**
     * The listener argument is unused. The result lists every configuration channel that has both
     * a clientbound codec and a client receiver, not the set a real client announced in its
     * handshake.
     */
    public static Set<Identifier> clientConfigurationChannels(ServerConfigurationPacketListenerImpl listener) {
        return CLIENT_CONFIGURATION.keySet().stream()
                .filter(PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION::contains)
                .collect(Collectors.toUnmodifiableSet());
    }

    // ---- server to client ----

    /** Only the connected player has a client; what is sent to another player goes nowhere. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToClientPlay(ServerPlayer target, CustomPacketPayload payload) {
        if (target != player) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), target.level().registryAccess());
        CustomPacketPayload decoded = PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.roundTrip(payload, buffer);
        ClientPlayNetworking.PlayPayloadHandler handler = CLIENT_PLAY.get(decoded.type().id());
        if (handler == null) return;
        PacketSender sender = sender(LocalNetworking::sendToServerPlay, null);
        Minecraft.getInstance().tell(() -> handler.receive(decoded, new ClientPlayNetworking.Context() {
            @Override
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            @Override
            public LocalPlayer player() {
                return Minecraft.getInstance().player;
            }

            @Override
            public PacketSender responseSender() {
                return sender;
            }
        }));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToClientConfiguration(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        configurationListener = listener;
        CustomPacketPayload decoded = PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION
                .roundTrip(payload, new FriendlyByteBuf(Unpooled.buffer()));
        ClientConfigurationNetworking.ConfigurationPayloadHandler handler = CLIENT_CONFIGURATION.get(decoded.type().id());
        if (handler == null) return;
        PacketSender sender = sender(LocalNetworking::sendToServerConfiguration, null);
        handler.receive(decoded, new ClientConfigurationNetworking.Context() {
            @Override
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            @Override
            public PacketSender responseSender() {
                return sender;
            }
        });
    }

    /** A response sender; its disconnect also disconnects the configuration listener, when given. */
    private static PacketSender sender(Consumer<CustomPacketPayload> send, @Nullable ServerConfigurationPacketListenerImpl listener) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                send.accept(payload);
            }

            @Override
            public void disconnect(Component reason) {
                // In play, and for the client-side senders, listener is null, so a handler that
                // calls disconnect only clears the local state and nobody is kicked, unlike a
                // Fabric API PacketSender.
                if (listener != null) listener.disconnect(reason);
                LocalNetworking.disconnect(reason);
            }
        };
    }

    // ---- client to server ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToServerPlay(CustomPacketPayload payload) {
        ServerPlayer target = player;
        if (target == null) throw new IllegalStateException("Cannot send play payloads while not in game");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), target.level().registryAccess());
        CustomPacketPayload decoded = PayloadTypeRegistryImpl.SERVERBOUND_PLAY.roundTrip(payload, buffer);
        ServerPlayNetworking.PlayPayloadHandler handler = SERVER_PLAY.get(decoded.type().id());
        if (handler == null) return;
        MinecraftServer owner = target.getServer();
        PacketSender sender = sender(reply -> sendToClientPlay(target, reply), null);
        owner.tell(() -> handler.receive(decoded, new ServerPlayNetworking.Context() {
            @Override
            public MinecraftServer server() {
                return owner;
            }

            @Override
            public ServerPlayer player() {
                return target;
            }

            @Override
            public PacketSender responseSender() {
                return sender;
            }
        }));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToServerConfiguration(CustomPacketPayload payload) {
        ServerConfigurationPacketListenerImpl listener = configurationListener;
        if (listener == null) throw new IllegalStateException("Cannot send configuration payloads outside configuration");
        CustomPacketPayload decoded = PayloadTypeRegistryImpl.SERVERBOUND_CONFIGURATION
                .roundTrip(payload, new FriendlyByteBuf(Unpooled.buffer()));
        ServerConfigurationNetworking.ConfigurationPacketHandler handler = SERVER_CONFIGURATION.get(decoded.type().id());
        if (handler == null) return;
        MinecraftServer owner = server;
        PacketSender sender = sender(reply -> sendToClientConfiguration(listener, reply), listener);
        handler.receive(decoded, new ServerConfigurationNetworking.Context() {
            @Override
            public MinecraftServer server() {
                return owner;
            }

            @Override
            public ServerConfigurationPacketListenerImpl packetListener() {
                return listener;
            }

            @Override
            public PacketSender responseSender() {
                return sender;
            }
        });
    }
}
