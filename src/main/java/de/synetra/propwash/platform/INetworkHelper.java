package de.synetra.propwash.platform;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

/**
 * Custom packet plumbing, implemented per loader so common code only deals with Mojang's
 * payload API.
 */
public interface INetworkHelper {
    /** Sends a payload to one player. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Whether this server can deliver packets of the given type to this player. */
    boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);

    /** Wraps a payload as a clientbound packet. */
    Packet<? super ClientGamePacketListener> clientboundPacket(CustomPacketPayload payload);
}
