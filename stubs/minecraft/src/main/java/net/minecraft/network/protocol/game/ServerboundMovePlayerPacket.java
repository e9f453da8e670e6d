// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client reports its player's position. */
public record ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
