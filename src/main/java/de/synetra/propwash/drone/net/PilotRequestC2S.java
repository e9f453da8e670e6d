package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: Anfrage, das Steuern einer Drohne zu beginnen oder zu beenden.
 *
 * @param entityId die Drohne
 * @param start    true: Steuern beginnen; false: beenden.
 */
public record PilotRequestC2S(int entityId, boolean start) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PilotRequestC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_pilot_request"));

    /**
     * Wire order is the VarInt entity id, then one boolean. The same type carries both start and
     * stop.
     */
    public static final StreamCodec<ByteBuf, PilotRequestC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PilotRequestC2S::entityId,
            ByteBufCodecs.BOOL, PilotRequestC2S::start,
            PilotRequestC2S::new);

    @Override
    public CustomPacketPayload.Type<PilotRequestC2S> type() {
        return TYPE;
    }
}
