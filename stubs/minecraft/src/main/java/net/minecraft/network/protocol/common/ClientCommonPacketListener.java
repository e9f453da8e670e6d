// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

/** The client's listener in every phase. */
public interface ClientCommonPacketListener extends PacketListener {
    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }
}
