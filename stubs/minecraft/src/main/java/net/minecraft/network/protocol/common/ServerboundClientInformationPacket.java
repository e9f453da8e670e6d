// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ClientInformation;

/** The client's settings (language, view distance, main hand), as it reports them to the server. */
public record ServerboundClientInformationPacket(ClientInformation information) implements Packet<ServerCommonPacketListener> {
    @Override
    public void handle(ServerCommonPacketListener listener) {
        listener.handleClientInformation(this);
    }
}
