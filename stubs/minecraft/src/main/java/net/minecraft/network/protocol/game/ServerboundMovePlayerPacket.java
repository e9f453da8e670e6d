// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client reports its player's facing and whether the sneak key is held, and its position when {@code hasPos}. */
public record ServerboundMovePlayerPacket(boolean hasPos, double x, double y, double z, float yRot, float xRot,
                                          boolean onGround, boolean shiftKeyDown) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
