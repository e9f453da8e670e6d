/*
 * Client-to-server payload reporting an entity's rescue status. It carries the active flag, the
 * home coordinates and the rescue settings: follow-pilot, altitude, speed, descent rate, obstacle
 * avoidance, clearance and minimum distance. Every field is written in declaration order, and read
 * consumes them in that same order.
 */
package de.synetra.propwash.rescue.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RescueStatusC2S(int entityId, boolean active, double homeX, double homeY, double homeZ,
                              boolean followPilot, float altitude, float speed, float descentRate,
                              boolean obstacleAvoidance, float clearance, float minDistance) implements CustomPacketPayload {

    public static final Type<RescueStatusC2S> TYPE = new Type<>(Constants.id("rescue_status"));

    public static final StreamCodec<ByteBuf, RescueStatusC2S> CODEC = CustomPacketPayload.codec(
            RescueStatusC2S::write,
            RescueStatusC2S::read
    );

    /**
     * Builds an inactive report with every flag false and every number zero. Only the entity id is
     * meaningful.
     */
    public static RescueStatusC2S inactive(int entityId) {
        return new RescueStatusC2S(entityId, false, 0, 0, 0, false, 0, 0, 0, false, 0, 0);
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, this.entityId);
        buf.writeBoolean(this.active);
        // Home coordinates go out as full doubles, while the tuning values below are narrowed to
        // floats.
        buf.writeDouble(this.homeX);
        buf.writeDouble(this.homeY);
        buf.writeDouble(this.homeZ);
        buf.writeBoolean(this.followPilot);
        buf.writeFloat(this.altitude);
        buf.writeFloat(this.speed);
        buf.writeFloat(this.descentRate);
        buf.writeBoolean(this.obstacleAvoidance);
        buf.writeFloat(this.clearance);
        buf.writeFloat(this.minDistance);
    }

    private static RescueStatusC2S read(ByteBuf buf) {
        // Reads must mirror write exactly. Adding or reordering a field on one side without the
        // other shifts every later value.
        return new RescueStatusC2S(VarInt.read(buf),
                buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readBoolean(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<RescueStatusC2S> type() {
        return TYPE;
    }
}
