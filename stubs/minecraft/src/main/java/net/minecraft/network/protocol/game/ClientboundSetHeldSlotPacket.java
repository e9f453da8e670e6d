// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The hotbar slot the server selected for the player. */
public record ClientboundSetHeldSlotPacket(int slot) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetHeldSlot(this);
    }
}
