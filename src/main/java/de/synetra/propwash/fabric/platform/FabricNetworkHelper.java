/*
 * Sends the mod's custom payloads from the server to one player through Fabric API's server-side
 * play networking, with one delegating call per method. canSend lets a caller check first whether
 * that player's client has registered the payload type, and clientboundPacket wraps a payload in a
 * vanilla packet for code that sends packets itself.
 */
package de.synetra.propwash.fabric.platform;

import de.synetra.propwash.platform.INetworkHelper;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

/** Payloads unter Fabric: über die Networking-API der Fabric API. */
public final class FabricNetworkHelper implements INetworkHelper {

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public Packet<? super ClientGamePacketListener> clientboundPacket(CustomPacketPayload payload) {
        return ServerPlayNetworking.createClientboundPacket(payload);
    }
}
