package de.synetra.propwash.creative.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.creative.CreativeCodecs;
import de.synetra.propwash.creative.CreativeSpec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: apply these spec values and this camera uptilt to the creative drone (or, for
 * {@code entityId == -1}, the held creative drone item).
 */
public record CreativeEditC2S(int entityId, boolean offHand, CreativeSpec spec, float uptilt)
        implements CustomPacketPayload {

    /**
     * {@code entityId} value meaning "the creative drone item in the chosen hand" instead of a
     * spawned drone entity.
     */
    public static final int HELD_ITEM = -1;

    /**
     * Registry id of this payload; the client and the server must register the same id for it to
     * be routed.
     */
    public static final Type<CreativeEditC2S> TYPE = new Type<>(Constants.id("creative_edit"));

    /**
     * Wire order is entityId as a var-int, then offHand, spec and uptilt. The writer and the
     * reader both follow this order, so reordering, adding or removing a field breaks
     * compatibility with an unchanged peer.
     */
    public static final StreamCodec<
            ByteBuf,
            CreativeEditC2S
    > CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            CreativeEditC2S::entityId,
            ByteBufCodecs.BOOL,
            CreativeEditC2S::offHand,
            CreativeCodecs.STREAM_CODEC,
            CreativeEditC2S::spec,
            ByteBufCodecs.FLOAT,
            CreativeEditC2S::uptilt,
            CreativeEditC2S::new
    );

    @Override
    public Type<CreativeEditC2S> type() {
        return TYPE;
    }
}
