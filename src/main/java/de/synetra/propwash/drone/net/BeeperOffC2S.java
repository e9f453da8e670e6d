/*
 * Defines the client-to-server payload that asks the server to silence the beeper of one drone. It
 * carries only the entity id, which is encoded as a single variable-length integer.
 */
package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: der Pilot schaltet den Signalton der Drohne
 * {@code entityId} ab.
 */
public record BeeperOffC2S(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BeeperOffC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_beeper_off"));

    /**
     * The composite codec writes and reads the id as a VarInt, so small ids take fewer bytes.
     */
    public static final StreamCodec<ByteBuf, BeeperOffC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BeeperOffC2S::entityId,
            BeeperOffC2S::new);

    @Override
    public CustomPacketPayload.Type<BeeperOffC2S> type() {
        return TYPE;
    }
}
