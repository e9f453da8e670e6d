/*
 * Server-to-client payload that tells a drone to take a push: three f components, three p
 * components, a duration in seconds and two flags. The wire form is a VarInt drone id, one flag
 * byte, then seven floats. read must consume the floats in exactly the order write emits them.
 */
package de.synetra.propwash.accessory.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DronePushS2C(int droneId, boolean impulse, boolean frameRelative,
                           float fx, float fy, float fz, float px, float py, float pz,
                           float seconds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DronePushS2C> TYPE = new CustomPacketPayload.Type<>(Constants.id("drone_push"));
    public static final StreamCodec<ByteBuf, DronePushS2C> CODEC =
            CustomPacketPayload.codec(DronePushS2C::write, DronePushS2C::read);

    private void write(ByteBuf buf) {
        VarInt.write(buf, droneId);
        // Bit 0 carries impulse and bit 1 carries frameRelative, so both set gives 1 | 2 = 3.
        buf.writeByte((impulse ? 1 : 0) | (frameRelative ? 2 : 0));
        buf.writeFloat(fx);
        buf.writeFloat(fy);
        buf.writeFloat(fz);
        buf.writeFloat(px);
        buf.writeFloat(py);
        buf.writeFloat(pz);
        buf.writeFloat(seconds);
    }

    private static DronePushS2C read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int flags = buf.readUnsignedByte();
        // Only two bits are defined, so any value above 3 means a malformed packet and decoding
        // stops here.
        if (flags > 3) {
            throw new IllegalArgumentException("Ungültige Stoß-Art: " + flags);
        }
        // Java evaluates arguments left to right, so the seven readFloat calls fill fx, fy, fz,
        // px, py, pz and seconds in the same order write wrote them.
        return new DronePushS2C(droneId, (flags & 1) != 0, (flags & 2) != 0,
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<DronePushS2C> type() {
        return TYPE;
    }
}
