package de.synetra.propwash.video.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: start spectating a drone, or stop.
 *
 * @param drone the drone to watch, or empty to stop ({@link #STOP} sends this)
 */
public record SpectateC2S(Optional<UUID> drone) implements CustomPacketPayload {

    /** Stop spectating. */
    public static final SpectateC2S STOP = new SpectateC2S(Optional.empty());

    public static final Type<SpectateC2S> TYPE = new Type<>(Constants.id("video_spectate"));

    /**
     * An empty drone encodes as an absent optional, which is exactly what STOP sends.
     */
    public static final StreamCodec<ByteBuf, SpectateC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC),
            SpectateC2S::drone,
            SpectateC2S::new);

    public static SpectateC2S watch(UUID drone) {
        // Optional.of throws on a null drone, so stopping goes through STOP instead.
        return new SpectateC2S(Optional.of(drone));
    }

    @Override
    public Type<SpectateC2S> type() {
        return TYPE;
    }
}
