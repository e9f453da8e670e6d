// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads back over the connection a payload came from. */
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    void disconnect(Component reason);
}
