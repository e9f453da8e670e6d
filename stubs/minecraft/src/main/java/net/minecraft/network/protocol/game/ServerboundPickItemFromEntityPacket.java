// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's pick key on the entity it points at. */
public record ServerboundPickItemFromEntityPacket(int entityId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handlePickItemFromEntity(this);
    }
}
