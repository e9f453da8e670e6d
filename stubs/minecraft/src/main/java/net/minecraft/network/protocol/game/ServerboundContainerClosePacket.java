// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client closed the screen of its open menu. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
