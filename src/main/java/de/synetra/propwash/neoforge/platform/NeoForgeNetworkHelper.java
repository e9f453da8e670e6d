/*
 * Implements the loader-neutral network interface on NeoForge. Sending goes through
 * PacketDistributor. The send check asks the player's connection whether the payload's channel is
 * known. A raw clientbound packet is built by wrapping the payload.
 */
package de.synetra.propwash.neoforge.platform;

import de.synetra.propwash.platform.INetworkHelper;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Payloads unter NeoForge: über den PacketDistributor und die Kanäle der Verbindung. */
public final class NeoForgeNetworkHelper implements INetworkHelper {

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // A player without a connection counts as unable to receive, so hasChannel is never called
        // on null.
        return player.connection != null && player.connection.hasChannel(type);
    }

    @Override
    public Packet<? super ClientGamePacketListener> clientboundPacket(CustomPacketPayload payload) {
        // Wraps the payload without sending it; the caller decides where the packet goes.
        return new ClientboundCustomPayloadPacket(payload);
    }
}
