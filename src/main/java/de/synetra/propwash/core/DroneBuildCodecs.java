/*
 * Serialises drone builds by part key. Each part codec writes PartInfo.key and, when reading,
 * resolves the key back through PartIndex.resolveOrMissing under the PartKind that matches the
 * class. JSON codecs report failures as DataResult errors; stream codecs throw DecoderException
 * instead. Accessories travel as a map from mount to key. In JSON the creative data is optional.
 * On the wire it is appended only when the parts-only build answers isCreative() with true.
 */
package de.synetra.propwash.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.Accessories;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.creative.CreativeCodecs;
import de.synetra.propwash.creative.CreativeSpec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * Codecs des Baukastens. Bauteile werden über ihren Schlüssel serialisiert und
 * beim Lesen über den {@link PartIndex} aufgelöst.
 */
public final class DroneBuildCodecs {

    private DroneBuildCodecs() {
    }

    /** Obergrenze für Bauteil-Schlüssel. */
    public static final int MAX_KEY_LENGTH = 128;

    /**
     * stringResolver turns a null from resolve into a decode error, so an unknown frame key fails
     * the whole required field.
     */
    public static final Codec<FrameType> FRAME = byKey(FrameType.class);
    public static final Codec<StackType> STACK = byKey(StackType.class);
    public static final Codec<MotorType> MOTOR = byKey(MotorType.class);
    public static final Codec<PropType> PROP = byKey(PropType.class);
    public static final Codec<VideoType> VIDEO = byKey(VideoType.class);
    public static final Codec<BatteryType> BATTERY = byKey(BatteryType.class);
    public static final Codec<AccessoryType> ACCESSORY = byKey(AccessoryType.class);
    /**
     * Maps a missing mount to null so that stringResolver reports it as an error instead of
     * throwing.
     */
    public static final Codec<AccessoryMount> ACCESSORY_MOUNT = Codec.stringResolver(AccessoryMount::key, key ->
            AccessoryMount.byKey(key).orElse(null));

    /**
     * Stream variants cap keys at MAX_KEY_LENGTH characters and throw DecoderException for keys
     * that do not resolve.
     */
    public static final StreamCodec<ByteBuf, FrameType> FRAME_STREAM = streamByKey(FrameType.class);
    public static final StreamCodec<ByteBuf, StackType> STACK_STREAM = streamByKey(StackType.class);
    public static final StreamCodec<ByteBuf, MotorType> MOTOR_STREAM = streamByKey(MotorType.class);
    public static final StreamCodec<ByteBuf, PropType> PROP_STREAM = streamByKey(PropType.class);
    public static final StreamCodec<ByteBuf, VideoType> VIDEO_STREAM = streamByKey(VideoType.class);
    public static final StreamCodec<ByteBuf, BatteryType> BATTERY_STREAM = streamByKey(BatteryType.class);
    public static final StreamCodec<ByteBuf, AccessoryType> ACCESSORY_STREAM = streamByKey(AccessoryType.class);
    /**
     * Mount keys are capped at 16 characters on the wire, a tighter limit than part keys.
     */
    public static final StreamCodec<ByteBuf, AccessoryMount> ACCESSORY_MOUNT_STREAM = ByteBufCodecs
            .stringUtf8(16)
            .map(key -> AccessoryMount.byKey(key).orElseThrow(() -> new DecoderException("Unbekannte Halterung: " + key)),
                    AccessoryMount::key);

    /** Zubehör als Halterungen mit gesetzten Plätzen, leere Plätze fehlen im JSON. */
    public static final Codec<Accessories> ACCESSORIES = Codec.unboundedMap(ACCESSORY_MOUNT, Codec.STRING)
            .comapFlatMap(DroneBuildCodecs::accessories, DroneBuildCodecs::accessoryKeys);

    /**
     * At most one entry per mount is accepted, so the map size limit equals
     * AccessoryMount.values().length. The decoded map then goes through the same accessories check
     * as JSON.
     */
    public static final StreamCodec<ByteBuf, Accessories> ACCESSORIES_STREAM = ByteBufCodecs
            .map(HashMap::new, ACCESSORY_MOUNT_STREAM, ByteBufCodecs.stringUtf8(MAX_KEY_LENGTH),
                    AccessoryMount.values().length)
            .map(map -> {
                DataResult<Accessories> result = accessories(map);
                // When the error result carries no message, "?" stands in so the exception text is
                // never empty.
                return result.result().orElseThrow(() -> new DecoderException(
                        "Ungültiges Zubehör: " + result.error().map(DataResult.Error::message).orElse("?")));
            }, DroneBuildCodecs::accessoryKeys);

    /**
     * The six core parts are required fields, and any one unknown key fails the build. Creative
     * data is lenient like the accessories: a malformed "creative" entry becomes
     * CreativeSpec.EMPTY instead of failing the build.
     */
    public static final Codec<DroneBuild> CODEC = RecordCodecBuilder.create(i -> i.group(
                    FRAME.fieldOf("frame").forGetter(DroneBuild::frame),
                    STACK.fieldOf("stack").forGetter(DroneBuild::stack),
                    MOTOR.fieldOf("motor").forGetter(DroneBuild::motor),
                    PROP.fieldOf("prop").forGetter(DroneBuild::prop),
                    VIDEO.fieldOf("video").forGetter(DroneBuild::video),
                    BATTERY.fieldOf("battery").forGetter(DroneBuild::battery),
                    // optional, fehlende oder fehlerhafte Einträge werden zu NONE
                    ACCESSORIES.lenientOptionalFieldOf("accessories", Accessories.NONE).forGetter(DroneBuild::accessories),
                    CreativeCodecs.CODEC.lenientOptionalFieldOf("creative", CreativeSpec.EMPTY).forGetter(DroneBuild::creative))
            .apply(i, DroneBuild::new));

    /** Bauteile und Zubehör ohne Kreativdaten. */
    private static final StreamCodec<ByteBuf, DroneBuild> PARTS_STREAM = StreamCodec.composite(
            FRAME_STREAM, DroneBuild::frame,
            STACK_STREAM, DroneBuild::stack,
            MOTOR_STREAM, DroneBuild::motor,
            PROP_STREAM, DroneBuild::prop,
            VIDEO_STREAM, DroneBuild::video,
            BATTERY_STREAM, DroneBuild::battery,
            ACCESSORIES_STREAM, DroneBuild::accessories,
            DroneBuild::new);

    /**
     * Written by hand because creative data is conditional. The decoder reads the parts first and
     * only then decides whether creative bytes follow. This stays in step only if
     * value.isCreative() while encoding equals isCreative() of the parts-only build the decoder
     * produces.
     */
    public static final StreamCodec<ByteBuf, DroneBuild> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DroneBuild decode(ByteBuf buffer) {
            DroneBuild build = PARTS_STREAM.decode(buffer);
            // withCreative attaches the creative data read after the parts.
            return build.isCreative() ? build.withCreative(CreativeCodecs.STREAM_CODEC.decode(buffer)) : build;
        }

        @Override
        public void encode(ByteBuf buffer, DroneBuild value) {
            PARTS_STREAM.encode(buffer, value);
            if (value.isCreative()) {
                CreativeCodecs.STREAM_CODEC.encode(buffer, value.creative());
            }
        }
    };

    /**
     * Resolves each accessory key in the slot of its mount and keeps only AccessoryType results.
     * The first entry that does not resolve to an accessory ends the loop with an error naming
     * both key and mount. An IllegalArgumentException from the Accessories constructor is also
     * turned into an error result rather than propagating.
     */
    private static DataResult<Accessories> accessories(Map<AccessoryMount, String> keys) {
        EnumMap<AccessoryMount, AccessoryType> map = new EnumMap<>(AccessoryMount.class);
        for (Map.Entry<AccessoryMount, String> entry : keys.entrySet()) {
            Optional<AccessoryType> type = PartIndex.resolveOrMissing(PartKind.ACCESSORY, entry.getValue(), entry.getKey().slot())
                    .filter(AccessoryType.class::isInstance)
                    .map(AccessoryType.class::cast);
            if (type.isEmpty()) {
                return DataResult.error(() -> "Unbekanntes Zubehör " + entry.getValue()
                        + " an " + entry.getKey().key());
            }
            map.put(entry.getKey(), type.get());
        }
        try {
            return DataResult.success(new Accessories(map));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /**
     * LinkedHashMap preserves the iteration order of byMount, so the encoded order follows the
     * source map.
     */
    private static Map<AccessoryMount, String> accessoryKeys(Accessories accessories) {
        Map<AccessoryMount, String> keys = new LinkedHashMap<>();
        for (Map.Entry<AccessoryMount, AccessoryType> entry : accessories.byMount().entrySet()) {
            keys.put(entry.getKey(), entry.getValue().key());
        }
        return keys;
    }

    /**
     * Matches exact classes with ==, so a subclass of FrameType is not recognised and throws like
     * any other class.
     */
    public static PartKind kindOf(Class<? extends PartInfo> type) {
        if (type == FrameType.class) return PartKind.FRAME;
        if (type == StackType.class) return PartKind.STACK;
        if (type == MotorType.class) return PartKind.MOTOR;
        if (type == PropType.class) return PartKind.PROP;
        if (type == VideoType.class) return PartKind.VIDEO;
        if (type == BatteryType.class) return PartKind.BATTERY;
        if (type == AccessoryType.class) return PartKind.ACCESSORY;
        throw new IllegalArgumentException("Keine Bauteil-Klasse: " + type);
    }

    /**
     * Returns null when the key cannot be resolved. byKey and streamByKey translate that null into
     * their own failure form.
     */
    public static <E extends PartInfo> @Nullable E resolve(Class<E> type, String key) {
        return PartIndex.resolveOrMissing(type, kindOf(type), key).orElse(null);
    }

    public static <E extends PartInfo> Codec<E> byKey(Class<E> type) {
        return Codec.stringResolver(PartInfo::key, key -> resolve(type, key));
    }

    public static <E extends PartInfo> StreamCodec<ByteBuf, E> streamByKey(Class<E> type) {
        return ByteBufCodecs.stringUtf8(MAX_KEY_LENGTH).map(key -> {
            E part = resolve(type, key);
            if (part == null) {
                throw new DecoderException("Unbekanntes Bauteil: " + key);
            }
            return part;
        }, PartInfo::key);
    }
}
