// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** The client used a hand on the entity it points at, at {@code location} relative to the entity. */
public record ServerboundInteractPacket(int entityId, InteractionHand hand, Vec3 location) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}
