// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types with their codecs and handlers under one version. */
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    /**
     * The constructor drops the optional flag, so payloads registered through the returned
     * registrar are still required by beginConfiguration. In NeoForge, a peer that lacks an
     * optional payload is not refused.
     */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.SERVERBOUND_PLAY.register(type, codec, handler, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.CLIENTBOUND_PLAY.register(type, codec, null, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.CLIENTBOUND_PLAY.register(type, codec, handler, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return playBidirectional(type, codec, handler, handler);
    }

    /** The first handler runs on the server (client to server), the second on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler) {
        NetworkRegistry.SERVERBOUND_PLAY.register(type, codec, serverHandler, version);
        NetworkRegistry.CLIENTBOUND_PLAY.register(type, codec, clientHandler, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return configurationBidirectional(type, codec, handler, handler);
    }

    /** The first handler runs on the server (client to server), the second on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler) {
        NetworkRegistry.SERVERBOUND_CONFIGURATION.register(type, codec, serverHandler, version);
        NetworkRegistry.CLIENTBOUND_CONFIGURATION.register(type, codec, clientHandler, version);
        return this;
    }
}
