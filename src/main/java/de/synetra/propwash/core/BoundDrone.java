/*
 * Binds a drone UUID to a nickname, a frame and a video system, and provides a JSON codec and a
 * network stream codec for that binding. Both codecs build values through the compact constructor,
 * so decoded values and values built in code follow the same rules. The video system is written as
 * its lowercase name in JSON but as its ordinal on the wire. Reordering VideoSystem constants
 * therefore changes the network form but leaves saved JSON readable.
 */
package de.synetra.propwash.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.build.VideoSystem;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Bindung an eine Drohne: verbindet eine Drohnen-ID mit Spitzname, Rahmen und Videosystem.
 */
public record BoundDrone(UUID drone, String name, FrameType frame, VideoSystem video) {

    /** Maximale Länge eines Spitznamens, in Zeichen. */
    public static final int MAX_NAME_LENGTH = 48;

    /** Videosystem als JSON-String (kleingeschriebener Enum-Name). */
    public static final Codec<VideoSystem> VIDEO_SYSTEM_CODEC = Codec.STRING.comapFlatMap(
            BoundDrone::parseSystem, system -> system.name().toLowerCase(Locale.ROOT));

    /** Videosystem als VarInt-Ordinalzahl. */
    public static final StreamCodec<ByteBuf, VideoSystem> VIDEO_SYSTEM_STREAM = ByteBufCodecs.VAR_INT.map(ordinal -> {
                // Ordinals are read as plain VarInts, so any int can arrive from the buffer.
                VideoSystem[] values = VideoSystem.values();
                // Out-of-range ordinals become a DecoderException instead of an
                // ArrayIndexOutOfBoundsException. With three constants, for example, ordinals 0 to
                // 2 decode and 3 or -1 fail.
                if (ordinal < 0 || ordinal >= values.length) {
                    throw new DecoderException("Unbekanntes Videosystem: " + ordinal);
                }
                return values[ordinal];
            }, Enum::ordinal);

    /**
     * "name" may be absent and then decodes as "". Codec.string(0, MAX_NAME_LENGTH) reports a
     * stored name longer than 48 characters as a decode error rather than trimming it.
     */
    public static final Codec<BoundDrone> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("drone").forGetter(BoundDrone::drone),
            Codec.string(0, MAX_NAME_LENGTH).optionalFieldOf("name", "").forGetter(BoundDrone::name),
            DroneBuildCodecs.FRAME.fieldOf("frame").forGetter(BoundDrone::frame),
            VIDEO_SYSTEM_CODEC.fieldOf("video").forGetter(BoundDrone::video)
    ).apply(i, BoundDrone::new));

    /**
     * Field order here is the wire order: UUID, name, frame key, video ordinal. The encoder and
     * decoder must keep it identical.
     */
    public static final StreamCodec<ByteBuf, BoundDrone> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BoundDrone::drone,
            ByteBufCodecs.stringUtf8(MAX_NAME_LENGTH), BoundDrone::name,
            DroneBuildCodecs.FRAME_STREAM, BoundDrone::frame,
            VIDEO_SYSTEM_STREAM, BoundDrone::video,
            BoundDrone::new);

    /**
     * Drone, frame and video must be non-null. The name is normalised rather than rejected, so a
     * null or oversized name never throws.
     */
    public BoundDrone {
        Objects.requireNonNull(drone, "drone");
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(video, "video");
        // fehlender Name wird leer, zu lange Namen werden gekürzt
        name = trimName(name);
    }

    /** Begrenzt einen Namen auf {@link #MAX_NAME_LENGTH} Zeichen. */
    public static String trimName(String name) {
        // Turning null into "" lets displayName call isEmpty without a null check.
        if (name == null) return "";
        // A 60-character name keeps only its first 48 characters. Names of 48 characters or fewer
        // are returned as the same instance.
        return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
    }

    /** Anzeigename: der Spitzname oder, ohne ihn, der Kurzname des Rahmens. */
    public Component displayName() {
        // A nickname always wins. Only an empty name falls back to the frame's short name from
        // PartNames.
        if (!name.isEmpty()) return Component.literal(name);
        return PartNames.frameShort(frame);
    }

    /**
     * Inverse of the encoder lambda in VIDEO_SYSTEM_CODEC: it scans the constants and compares
     * their Locale.ROOT lowercase names.
     */
    private static DataResult<VideoSystem> parseSystem(String name) {
        for (VideoSystem system : VideoSystem.values()) {
            // Matching is exact and case-sensitive, so an uppercase spelling of a valid name finds
            // nothing.
            if (system.name().toLowerCase(Locale.ROOT).equals(name)) {
                return DataResult.success(system);
            }
        }
        // Unknown names become a DataResult error instead of an exception, so callers of the JSON
        // codec see a normal decode failure.
        return DataResult.error(() -> "Unbekanntes Videosystem: " + name);
    }
}
