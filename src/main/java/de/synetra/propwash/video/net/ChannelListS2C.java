/*
 * Carries the server's reply to a client asking for drone video channels: a flag saying whether
 * listing is allowed, and one entry per drone with its system, channel, pilot and names. Both
 * constructors bound the payload by the same limits the codec enforces. The list is cut to
 * MAX_ENTRIES, and each text field is clipped to MAX_NAME. Decoding also runs through these
 * constructors, so received packets follow the same rules as built ones.
 */
package de.synetra.propwash.video.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.VideoSystem;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the list of drone video channels, capped at {@link #MAX_ENTRIES} entries.
 */
public record ChannelListS2C(boolean allowed, List<Entry> entries) implements CustomPacketPayload {

    /**
     * Used both to truncate in the constructor and as the codec's list size limit, so both must
     * stay equal.
     */
    public static final int MAX_ENTRIES = 64;
    public static final int MAX_NAME = 48;

    /** Allowed, with no entries. */
    public static final ChannelListS2C EMPTY = new ChannelListS2C(true, List.of());

    public static final Type<ChannelListS2C> TYPE = new Type<>(Constants.id("video_channel_list"));

    /**
     * Wire layout is the allowed flag, then a size-limited list of entries. Field order here is
     * the wire order on both ends.
     */
    public static final StreamCodec<ByteBuf, ChannelListS2C> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL,
            ChannelListS2C::allowed,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)),
            ChannelListS2C::entries,
            ChannelListS2C::new);

    public ChannelListS2C {
        // For example, 70 entries keep the first 64. List.copyOf rejects a null element, and a
        // null list fails on size(), so neither can reach the codec.
        entries = List.copyOf(entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries);
    }

    @Override
    public Type<ChannelListS2C> type() {
        return TYPE;
    }

    /**
     * One drone's channel. The text fields are clipped to {@link #MAX_NAME} characters; null
     * becomes empty.
     */
    public record Entry(UUID drone, int entityId, VideoSystem system, int channel, boolean manual,
                        Optional<UUID> pilot, String pilotName, String droneName, String frame) {

        /** Out-of-range ordinals are clamped to the nearest video system. */
        private static final StreamCodec<ByteBuf, VideoSystem> SYSTEM = ByteBufCodecs.idMapper(
                i -> VideoSystem.values()[Math.max(0, Math.min(VideoSystem.values().length - 1, i))],
                VideoSystem::ordinal);

        /**
         * Each accessor is paired with the codec before it, and the pairs are read in this order.
         * The optional pilot writes a presence flag before the UUID. Decoding ends in Entry::new,
         * so received names are clipped too.
         */
        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC,
                Entry::drone,
                ByteBufCodecs.VAR_INT,
                Entry::entityId,
                SYSTEM,
                Entry::system,
                ByteBufCodecs.VAR_INT,
                Entry::channel,
                ByteBufCodecs.BOOL,
                Entry::manual,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC),
                Entry::pilot,
                ByteBufCodecs.stringUtf8(MAX_NAME),
                Entry::pilotName,
                ByteBufCodecs.stringUtf8(MAX_NAME),
                Entry::droneName,
                ByteBufCodecs.stringUtf8(MAX_NAME),
                Entry::frame,
                Entry::new);

        public Entry {
            pilotName = clip(pilotName);
            droneName = clip(droneName);
            frame = clip(frame);
        }

        /**
         * For example, null becomes an empty string, a 50-character name keeps its first 48
         * characters, and a shorter name is returned as it is.
         */
        private static String clip(String text) {
            if (text == null) return "";
            return text.length() > MAX_NAME ? text.substring(0, MAX_NAME) : text;
        }
    }
}
