/*
 * Client-to-server payload asking the open workbench to apply a whole paint. The codec writes the
 * container id as a var-int, then the paint in the compact stream form from PaintCodecs, and reads
 * them back in that order.
 */
package de.synetra.propwash.content.paint;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DronePaint;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-Anfrage, eine komplette Lackierung am Workbench anzuwenden. */
public record PaintC2S(int containerId, DronePaint paint) implements CustomPacketPayload {

    public static final Type<PaintC2S> TYPE = new Type<>(Constants.id("workbench_paint"));
    /**
     * The getter order given to composite must match the record's constructor order, since decoded
     * values are passed positionally to PaintC2S::new.
     */
    public static final StreamCodec<ByteBuf, PaintC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            PaintC2S::containerId,
            PaintCodecs.STREAM_CODEC,
            PaintC2S::paint,
            PaintC2S::new);

    @Override
    public Type<PaintC2S> type() {
        return TYPE;
    }
}
