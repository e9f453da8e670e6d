// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tells the client where an entity is, how it moves and whether it stands on the ground. */
public record ClientboundEntityPositionSyncPacket(int id, Vec3 position, Vec3 movement, float yRot, float xRot,
                                                  boolean onGround) implements Packet<ClientGamePacketListener> {
    public ClientboundEntityPositionSyncPacket(Entity entity) {
        this(entity.getId(), entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(),
                entity.onGround());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityPositionSync(this);
    }
}
