// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import java.util.List;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.jspecify.annotations.Nullable;

/** Extra values an item model can read: floats, flags, strings and colors. */
public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());
    /**
     * Colors decode here only as plain ints, unlike the game, whose codec for this field also
     * accepts a color written as a list of red, green and blue components.
     */
    public static final Codec<CustomModelData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.listOf().optionalFieldOf("floats", List.of()).forGetter(CustomModelData::floats),
            Codec.BOOL.listOf().optionalFieldOf("flags", List.of()).forGetter(CustomModelData::flags),
            Codec.STRING.listOf().optionalFieldOf("strings", List.of()).forGetter(CustomModelData::strings),
            Codec.INT.listOf().optionalFieldOf("colors", List.of()).forGetter(CustomModelData::colors)
    ).apply(i, CustomModelData::new));
    public static final StreamCodec<ByteBuf, CustomModelData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()), CustomModelData::floats,
            ByteBufCodecs.BOOL.apply(ByteBufCodecs.list()), CustomModelData::flags,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), CustomModelData::strings,
            ByteBufCodecs.INT.apply(ByteBufCodecs.list()), CustomModelData::colors,
            CustomModelData::new);

    public CustomModelData {
        floats = List.copyOf(floats);
        flags = List.copyOf(flags);
        strings = List.copyOf(strings);
        colors = List.copyOf(colors);
    }

    private static <T> @Nullable T at(List<T> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public @Nullable Float getFloat(int index) {
        return at(floats, index);
    }

    public @Nullable Boolean getBoolean(int index) {
        return at(flags, index);
    }

    public @Nullable String getString(int index) {
        return at(strings, index);
    }

    public @Nullable Integer getColor(int index) {
        return at(colors, index);
    }
}
