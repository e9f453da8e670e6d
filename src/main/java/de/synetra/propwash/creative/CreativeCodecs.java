/*
 * Serializes CreativeSpec as two string-keyed maps: base part keys by PartKind key, and parameter
 * values by parameter key. baseKeys turns the PartKind map into strings for encoding, and kinds
 * turns them back, dropping any key PartKind does not recognise. The persistent codec uses lenient
 * optional fields, so a missing or malformed map reads as empty instead of failing the whole spec.
 * The stream codec bounds what a peer can send: at most one base entry per base kind and at most
 * 96 values.
 */
package de.synetra.propwash.creative;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.api.part.PartKind;

import io.netty.buffer.ByteBuf;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Codec and stream codec of {@link CreativeSpec}. */
public final class CreativeCodecs {
    private CreativeCodecs() {}

    /**
     * Maximum length of a kind key string in the stream codec; part keys and parameter keys allow
     * 128.
     */
    private static final int KIND_KEY_LENGTH = 16;

    public static final Codec<CreativeSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .lenientOptionalFieldOf("base", Map.of())
                    .forGetter(CreativeCodecs::baseKeys),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                    .lenientOptionalFieldOf("values", Map.of())
                    .forGetter(CreativeSpec::values)
    ).apply(instance, (base, values) -> new CreativeSpec(kinds(base), values)));

    /**
     * The map size limits cap decoding: base entries at most CreativeSpec.BASE_KINDS.size(), value
     * entries at most 96.
     */
    public static final StreamCodec<ByteBuf, CreativeSpec> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new,
                    ByteBufCodecs.stringUtf8(KIND_KEY_LENGTH),
                    ByteBufCodecs.stringUtf8(128),
                    CreativeSpec.BASE_KINDS.size()),
            CreativeCodecs::baseKeys,
            ByteBufCodecs.map(HashMap::new,
                    ByteBufCodecs.stringUtf8(128),
                    ByteBufCodecs.DOUBLE,
                    96),
            CreativeSpec::values,
            (base, values) -> new CreativeSpec(kinds(base), values));

    /** Base parts keyed by their kind's string key. */
    public static Map<String, String> baseKeys(CreativeSpec spec) {
        // LinkedHashMap keeps the iteration order of spec.base() in the encoded map.
        Map<String, String> keys = new LinkedHashMap<>();
        for (Map.Entry<PartKind, String> entry : spec.base().entrySet()) {
            keys.put(entry.getKey().key(), entry.getValue());
        }
        return keys;
    }

    /** Base parts by kind; unknown kind keys are skipped. */
    public static Map<PartKind, String> kinds(Map<String, String> keys) {
        // EnumMap orders entries by PartKind declaration, whatever order the decoded map had.
        EnumMap<PartKind, String> base = new EnumMap<>(PartKind.class);
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            // An unrecognised kind key is dropped without an error, so the entry simply disappears
            // from the decoded spec.
            PartKind.byKey(entry.getKey()).ifPresent(kind -> base.put(kind, entry.getValue()));
        }
        return base;
    }
}
