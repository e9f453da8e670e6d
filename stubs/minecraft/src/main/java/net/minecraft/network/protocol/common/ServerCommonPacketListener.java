// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's listener in every phase. */
public interface ServerCommonPacketListener extends PacketListener {
    default void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
    }

    default void handleClientInformation(ServerboundClientInformationPacket packet) {
    }

    /** Whether the other side announced it can receive this channel. */
    default boolean hasChannel(Identifier channel) {
        return false;
    }

    default boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }
}
