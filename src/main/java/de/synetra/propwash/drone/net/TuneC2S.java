package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.FlightTune;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client to server: push new flight settings for a drone, identified by its entity id and
 * the hand flag.
 */
public record TuneC2S(int entityId, boolean offHand, FlightTune tune) implements CustomPacketPayload {

    /** Sentinel entity id: resolve the held item instead of a visible entity. */
    public static final int HELD_ITEM = -1;

    /**
     * Channel id of this payload. Client and server must register the same id.
     */
    public static final Type<TuneC2S> TYPE = new Type<>(Constants.id("drone_tune"));

    /**
     * Field order defines the wire format: entity id as VarInt, then the hand flag, then the tune.
     * Changing the order breaks every peer still using the old one.
     */
    public static final StreamCodec<ByteBuf, TuneC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TuneC2S::entityId,
            ByteBufCodecs.BOOL, TuneC2S::offHand,
            FlightTune.STREAM_CODEC, TuneC2S::tune,
            TuneC2S::new);

    @Override
    public Type<TuneC2S> type() {
        return TYPE;
    }
}
