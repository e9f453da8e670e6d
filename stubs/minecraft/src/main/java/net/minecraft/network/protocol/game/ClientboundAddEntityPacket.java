// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** Tells the client of an entity it now sees: its type, id, position, motion and rotation. */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, Vec3 position, Vec3 movement,
                                         float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getType(), entity.position(), entity.getDeltaMovement(),
                entity.getYRot(), entity.getXRot());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
