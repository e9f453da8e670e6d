/*
 * Reports to the client how a spectate request ended: a result code, the watched drone's UUID and
 * its entity id. Results that watch nothing are built through ended(), which fills in the NONE
 * UUID and entity id -1. The result travels as its enum ordinal, and unknown ordinals decode
 * leniently.
 */
package de.synetra.propwash.video.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the outcome of a {@link SpectateC2S} request.
 */
public record SpectateS2C(Result result, UUID drone, int entityId) implements CustomPacketPayload {

    /** Placeholder drone id for results that watch nothing. */
    public static final UUID NONE = new UUID(0L, 0L);

    public enum Result {
        STARTED,
        STOPPED,
        NOT_FOUND,
        RULE_OFF,
        NO_GOGGLES,
        WRONG_SYSTEM,
        PILOTING,
        SIGNAL_ENDED,
        OTHER_DIMENSION;

        /** Unknown ordinals read as {@link #STOPPED}. */
        public static Result byOrdinal(int ordinal) {
            Result[] all = values();
            // With nine constants, ordinals 0 to 8 map directly; -1 or 9 read as STOPPED instead
            // of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : STOPPED;
        }

        public String translationKey() {
            // PILOTING gives "propwash.video.spectate.result.piloting". Locale.ROOT keeps the
            // lowercasing the same under every default locale.
            return "propwash.video.spectate.result." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static final Type<SpectateS2C> TYPE = new Type<>(Constants.id("video_spectate_result"));

    /**
     * Writes the ordinal, so reordering or inserting constants changes what older peers decode.
     */
    private static final StreamCodec<ByteBuf, Result> RESULT = ByteBufCodecs.idMapper(Result::byOrdinal, Result::ordinal);

    public static final StreamCodec<ByteBuf, SpectateS2C> CODEC = StreamCodec.composite(
            RESULT,
            SpectateS2C::result,
            UUIDUtil.STREAM_CODEC,
            SpectateS2C::drone,
            ByteBufCodecs.VAR_INT,
            SpectateS2C::entityId,
            SpectateS2C::new);

    public static SpectateS2C ended(Result result) {
        return new SpectateS2C(result, NONE, -1);
    }

    @Override
    public Type<SpectateS2C> type() {
        return TYPE;
    }
}
