/*
 * Client-to-server payload proposing a home point for an entity at given coordinates. It carries a
 * sequence number and an optional source. Fields are written as VarInts, raw doubles and one
 * source byte.
 */
package de.synetra.propwash.rescue.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.rescue.HomePoint;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

public record HomePointC2S(int entityId, int seq, double x, double y, double z,
                           HomePoint.@Nullable Source source) implements CustomPacketPayload {

    public static final Type<HomePointC2S> TYPE = new Type<>(Constants.id("home_point_set"));

    public static final StreamCodec<ByteBuf, HomePointC2S> CODEC = CustomPacketPayload.codec(
            HomePointC2S::write,
            HomePointC2S::read
    );

    private void write(ByteBuf buf) {
        VarInt.write(buf, this.entityId);
        VarInt.write(buf, this.seq);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        // A null source is encoded as -1; any other value is the enum ordinal.
        buf.writeByte(this.source == null ? -1 : this.source.ordinal());
    }

    private static HomePointC2S read(ByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads consume fields in
        // exactly the order write emitted them.
        return new HomePointC2S(VarInt.read(buf), VarInt.read(buf),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), HomePoint.Source.byOrdinal(buf.readByte()));
    }

    @Override
    public Type<HomePointC2S> type() {
        return TYPE;
    }
}
