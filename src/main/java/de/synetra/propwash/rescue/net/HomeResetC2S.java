/*
 * Client-to-server payload asking for the identified entity's home point to be reset. It carries
 * only that entity's network id, encoded as a single VarInt.
 */
package de.synetra.propwash.rescue.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HomeResetC2S(int entityId) implements CustomPacketPayload {

    public static final Type<HomeResetC2S> TYPE = new Type<>(Constants.id("home_reset"));

    public static final StreamCodec<ByteBuf, HomeResetC2S> CODEC = CustomPacketPayload.codec(
            HomeResetC2S::write,
            HomeResetC2S::read
    );

    private void write(ByteBuf buf) {
        // The entity id is the whole body, so write and read must stay symmetric with this single
        // VarInt.
        VarInt.write(buf, this.entityId);
    }

    private static HomeResetC2S read(ByteBuf buf) {
        return new HomeResetC2S(VarInt.read(buf));
    }

    @Override
    public Type<HomeResetC2S> type() {
        return TYPE;
    }
}
