package de.synetra.propwash.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Serializable reference to a part: category plus stable key.
 *
 * @param category part category
 * @param key      stable key of the part within its category
 */
public record PartRef(PartCategory category, String key) {

    /** Codec for part references. */
    public static final Codec<PartRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            PartCategory.CODEC.fieldOf("category").forGetter(PartRef::category),
            Codec.STRING.fieldOf("key").forGetter(PartRef::key)
    ).apply(i, PartRef::new));

    /** Stream codec for wire payloads. */
    public static final StreamCodec<ByteBuf, PartRef> STREAM_CODEC = StreamCodec.composite(
            PartCategory.STREAM_CODEC, PartRef::category,
            ByteBufCodecs.stringUtf8(128), PartRef::key,
            PartRef::new
    );

    /**
     * Reference to the given part.
     *
     * @param part part
     * @return reference
     */
    public static PartRef of(PartInfo part) {
        // The category comes from the part's runtime type. A null part throws
        // NullPointerException.
        return new PartRef(PartCategory.of(part), part.key());
    }

    /**
     * Resolves the reference via the part index.
     *
     * @return part, or empty when the key is unknown or of another category
     */
    public Optional<PartInfo> resolve() {
        return category.resolve(key);
    }

    /**
     * Resolves the reference via {@link PartIndex#resolveOrMissing}.
     *
     * @return part
     */
    public Optional<PartInfo> resolveOrMissing() {
        return PartIndex.resolveOrMissing(category.kind(), key, null);
    }

    /**
     * Resolves the reference if it designates a part of the given type.
     *
     * @param type type of the expected part
     * @param <E>  type of the expected part
     * @return part, or empty when the key is unknown or of another type
     */
    public <E extends PartInfo> Optional<E> resolve(Class<E> type) {
        // Empty both when the reference does not resolve and when the part is not of the given
        // type.
        return resolve().filter(type::isInstance).map(type::cast);
    }
}
