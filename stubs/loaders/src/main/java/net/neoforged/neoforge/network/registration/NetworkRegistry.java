// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered payload types per phase and direction, and the in-process connection between one
 * server and one client: payloads are written with their codec, read back and handed to the
 * other side's handler; in play, on that side's main thread at its next tick. A host calls
 * beginConfiguration, then joinPlay.
 */
public final class NetworkRegistry {
    public static final Direction<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new Direction<>("clientbound configuration");
    public static final Direction<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new Direction<>("serverbound configuration");
    public static final Direction<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new Direction<>("clientbound play");
    public static final Direction<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new Direction<>("serverbound play");

    private static volatile ServerConfigurationPacketListenerImpl configurationListener;
    private static volatile ServerPlayer player;

    private NetworkRegistry() {
    }

    /** One direction of one phase: payload types with codec, handler and version. */
    public static final class Direction<B extends FriendlyByteBuf> {
        private final String name;
        private final Map<Identifier, Entry<B>> entries = new ConcurrentHashMap<>();

        private Direction(String name) {
            this.name = name;
        }

        public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec,
                                                             IPayloadHandler<T> handler, String version) {
            Entry<B> existing = entries.get(type.id());
            if (existing != null && existing.handler() != null && handler != null) {
                throw new IllegalStateException("Payload " + type.id() + " is already registered (" + name + ")");
            }
            entries.put(type.id(), new Entry<>(codec, handler != null ? handler : existing == null ? null : existing.handler(), version));
        }

        /** Sets the handler of a registered type (used for client handlers registered later). */
        public <T extends CustomPacketPayload> void setHandler(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
            Entry<B> existing = entries.get(type.id());
            if (existing == null) throw new IllegalStateException("Payload " + type.id() + " is not registered (" + name + ")");
            entries.put(type.id(), new Entry<>(existing.codec(), handler, existing.version()));
        }

        public boolean contains(Identifier id) {
            return entries.containsKey(id);
        }

        public boolean hasHandler(Identifier id) {
            Entry<B> entry = entries.get(id);
            return entry != null && entry.handler() != null;
        }

        public Set<Identifier> ids() {
            return Set.copyOf(entries.keySet());
        }

        /** Writes the payload with its codec, reads it back and hands it to the handler, if any, through {@code receiver}. */
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, B buffer, IPayloadContext context, Executor receiver) {
            Entry<B> entry = entries.get(payload.type().id());
            if (entry == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered (" + name + ")");
            StreamCodec<B, CustomPacketPayload> codec = (StreamCodec<B, CustomPacketPayload>) entry.codec();
            // Encoding and decoding in the same call is the whole transport in this stub. NeoForge
            // instead writes the buffer to the network connection and decodes it on the receiving
            // side.
            codec.encode(buffer, payload);
            CustomPacketPayload decoded = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            }
            IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) entry.handler();
            if (handler != null) receiver.execute(() -> handler.handle(decoded, context));
        }

        @Override
        public String toString() {
            return "NetworkRegistry[" + name + "]";
        }
    }

    public record Entry<B>(StreamCodec<? super B, ? extends CustomPacketPayload> codec, IPayloadHandler<?> handler, String version) {
    }

    // ---- connection ----

    /**
     * Starts configuration: a client that lacks a payload the server registered, for configuration
     * or play (all are required; none is registered optional), is refused.
     */
    public static void beginConfiguration(ServerConfigurationPacketListenerImpl listener) {
        configurationListener = listener;
        player = null;
        // Only the presence of each channel is checked here. The version strings stored with the
        // entries are never compared, so NeoForge's refusal of a client whose payload versions do
        // not match has no counterpart in this stub.
        List<String> missing = Stream.concat(CLIENTBOUND_CONFIGURATION.ids().stream(), CLIENTBOUND_PLAY.ids().stream())
                .filter(id -> !listener.hasChannel(id)).map(Identifier::toString).sorted().toList();
        if (!missing.isEmpty()) {
            listener.disconnect(Component.literal("The server requires channels this client does not have: " + String.join(", ", missing)));
        }
    }

    public static void joinPlay(ServerPlayer serverPlayer) {
        configurationListener = null;
        player = serverPlayer;
    }

    public static void disconnect(Component reason) {
        configurationListener = null;
        player = null;
    }

    /** Hands a packet from a configuration task (or play) to the client. */
    public static void deliverToClient(Packet<?> packet) {
        // Unlike a real connection, which carries every kind of packet, this stub accepts only
        // custom payload packets and throws for any other.
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) {
            throw new IllegalArgumentException("Only custom payload packets pass the local connection: " + packet);
        }
        if (configurationListener != null) sendToClientConfiguration(custom.payload());
        else if (player != null) sendToClientPlay(player, custom.payload());
        else throw new IllegalStateException("No client is connected");
    }

    /** Only the connected player has a client; what is sent to another player goes nowhere. */
    public static void sendToClientPlay(ServerPlayer target, CustomPacketPayload payload) {
        if (target != player) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), target.level().registryAccess());
        CLIENTBOUND_PLAY.deliver(payload, buffer, context(null, () -> Minecraft.getInstance().player, NetworkRegistry::sendToServerPlay),
                Minecraft.getInstance()::tell);
    }

    public static void sendToClientConfiguration(CustomPacketPayload payload) {
        CLIENTBOUND_CONFIGURATION.deliver(payload, new FriendlyByteBuf(Unpooled.buffer()),
                context(null, () -> null, NetworkRegistry::sendToServerConfiguration), Runnable::run);
    }

    public static void sendToServerPlay(CustomPacketPayload payload) {
        ServerPlayer target = player;
        if (target == null) throw new IllegalStateException("Cannot send play payloads while not in game");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), target.level().registryAccess());
        SERVERBOUND_PLAY.deliver(payload, buffer, context(target.connection, () -> target, reply -> sendToClientPlay(target, reply)),
                target.getServer()::tell);
    }

    public static void sendToServerConfiguration(CustomPacketPayload payload) {
        ServerConfigurationPacketListenerImpl listener = configurationListener;
        if (listener == null) throw new IllegalStateException("Cannot send configuration payloads outside configuration");
        SERVERBOUND_CONFIGURATION.deliver(payload, new FriendlyByteBuf(Unpooled.buffer()),
                context(listener, () -> null, NetworkRegistry::sendToClientConfiguration), Runnable::run);
    }

    private static IPayloadContext context(Object listener, Supplier<? extends Player> player,
                                           Consumer<CustomPacketPayload> replies) {
        return new IPayloadContext() {
            @Override
            public Object listener() {
                return listener;
            }

            @Override
            public Player player() {
                return player.get();
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                replies.accept(payload);
            }

            @Override
            public void disconnect(Component reason) {
                if (listener instanceof ServerConfigurationPacketListenerImpl configuration) configuration.disconnect(reason);
                NetworkRegistry.disconnect(reason);
            }

            @Override
            public void finishCurrentTask(ConfigurationTask.Type type) {
                if (!(listener instanceof ServerConfigurationPacketListenerImpl configuration)) {
                    throw new UnsupportedOperationException("Tasks can only be finished on the server during configuration");
                }
                configuration.completeTask(type);
            }
        };
    }
}
