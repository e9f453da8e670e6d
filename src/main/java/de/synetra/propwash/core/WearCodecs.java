/*
 * Serializes PartWear in two forms: a sparse persistent codec and a compact network codec. The
 * persistent codec stores frame (the arms), motors and props as four-value lists and stack, video
 * and battery as single conditions. Any group left out decodes as pristine (1.0), and single
 * conditions are quantized on decode. The stream codec writes one flag, then 15 shorts in a fixed
 * order: four arms, stack, four motors, four props, video, battery. Decode must read that exact
 * order back.
 */
package de.synetra.propwash.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.build.PartWear;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;

/** Codecs and stream codecs for {@link PartWear}. */
public final class WearCodecs {
    private WearCodecs() {}

    /** A single part condition, quantized when decoded. */
    public static final Codec<Float> CONDITION = Codec.FLOAT.xmap(PartWear::quantize, value -> value);

    /**
     * Default for an omitted position group: four conditions of 1.0, the same pristine value the
     * single fields default to.
     */
    private static final List<Float> FULL = List.of(1.0F, 1.0F, 1.0F, 1.0F);

    /**
     * checkPositions runs in both directions, so decoding and encoding each fail on any list not
     * exactly four long; a list of three values yields an error result, not a padded list.
     */
    private static final Codec<List<Float>> POSITIONS = CONDITION.listOf().flatXmap(
            WearCodecs::checkPositions, WearCodecs::checkPositions);

    /** Sparse: omitted groups default to pristine. */
    public static final Codec<PartWear> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            POSITIONS.optionalFieldOf("frame", FULL).forGetter(w -> list(w.arms())),
            CONDITION.optionalFieldOf("stack", 1.0F).forGetter(PartWear::stack),
            POSITIONS.optionalFieldOf("motors", FULL).forGetter(w -> list(w.motors())),
            POSITIONS.optionalFieldOf("props", FULL).forGetter(w -> list(w.props())),
            CONDITION.optionalFieldOf("video", 1.0F).forGetter(PartWear::video),
            CONDITION.optionalFieldOf("battery", 1.0F).forGetter(PartWear::battery)
    ).apply(instance, (frame, stack, motors, props, video, battery) ->
            PartWear.of(array(frame), stack, array(motors), array(props), video, battery)));

    /* A pristine wear is a single false flag; otherwise the flag is true and each of the
    15 conditions follows as a short of steps. */
    public static final StreamCodec<ByteBuf, PartWear> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PartWear decode(ByteBuf buffer) {
            if (!buffer.readBoolean()) {
                return PartWear.PRISTINE;
            }
            // 15 = 4 arms + 1 stack + 4 motors + 4 props + 1 video + 1 battery, matching the
            // writes in encode.
            float[] values = new float[15];
            for (int i = 0; i < values.length; i++) {
                values[i] = PartWear.fromSteps(buffer.readShort());
            }
            float[] arms = new float[4];
            float[] motors = new float[4];
            float[] props = new float[4];
            System.arraycopy(values, 0, arms, 0, 4);
            // Offset 5 because index 4 holds the stack condition; motors occupy 5..8 and props
            // 9..12.
            System.arraycopy(values, 5, motors, 0, 4);
            System.arraycopy(values, 9, props, 0, 4);
            // Indexes 13 and 14 are video and battery, the last two values encode writes.
            return PartWear.of(arms, values[4], motors, props, values[13], values[14]);
        }

        @Override
        public void encode(ByteBuf buffer, PartWear wear) {
            // A new wear costs one byte on the wire and decodes to PartWear.PRISTINE without
            // reading any shorts.
            if (wear.isNew()) {
                buffer.writeBoolean(false);
                return;
            }
            buffer.writeBoolean(true);
            for (float condition : wear.arms()) {
                writeCondition(buffer, condition);
            }
            writeCondition(buffer, wear.stack());
            for (float condition : wear.motors()) {
                writeCondition(buffer, condition);
            }
            for (float condition : wear.props()) {
                writeCondition(buffer, condition);
            }
            writeCondition(buffer, wear.video());
            writeCondition(buffer, wear.battery());
        }
    };

    private static void writeCondition(ByteBuf buffer, float condition) {
        // The float-to-short conversion and its precision are PartWear's; decode reverses it with
        // fromSteps.
        buffer.writeShort(PartWear.toSteps(condition));
    }

    private static DataResult<List<Float>> checkPositions(List<Float> values) {
        if (values.size() != 4) {
            return DataResult.error(() -> "Erwartet 4 Werte, bekommen " + values.size());
        }
        return DataResult.success(values);
    }

    private static List<Float> list(float[] values) {
        List<Float> list = new ArrayList<>(values.length);
        for (float value : values) {
            list.add(value);
        }
        // List.copyOf gives an unmodifiable list for the encoder.
        return List.copyOf(list);
    }

    private static float[] array(List<Float> values) {
        // The array takes the list's size, which checkPositions has already fixed at four.
        float[] array = new float[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }
}
