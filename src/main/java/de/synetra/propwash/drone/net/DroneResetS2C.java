package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → Client: setzt die Drohne auf eine Pose des Servers zurück und beginnt die
 * Reset-Epoche {@code epoch}. {@code home} markiert eine Rückkehr zum Heimpunkt.
 */
public record DroneResetS2C(int entityId, int epoch, double x, double y, double z,
        float qx, float qy, float qz, float qw, boolean home) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneResetS2C> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_reset"));

    /**
     * Hand-written codec; write and read must keep the same field order.
     */
    public static final StreamCodec<ByteBuf, DroneResetS2C> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf), DroneResetS2C::read);

    private void write(ByteBuf buf) {
        VarInt.write(buf, entityId);
        VarInt.write(buf, epoch);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(qx);
        buf.writeFloat(qy);
        buf.writeFloat(qz);
        buf.writeFloat(qw);
        buf.writeBoolean(home);
    }

    private static DroneResetS2C read(ByteBuf buf) {
        return new DroneResetS2C(VarInt.read(buf), VarInt.read(buf),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readBoolean());
    }

    @Override
    public CustomPacketPayload.Type<DroneResetS2C> type() {
        return TYPE;
    }
}
