// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Something with a stable lower-case name used in saves and block states. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec that writes an enum constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        return fromValues(values);
    }

    static <E extends StringRepresentable> Codec<E> fromValues(Supplier<E[]> values) {
        E[] all = values.get();
        Map<String, E> byName = Arrays.stream(all)
                .collect(Collectors.toMap(StringRepresentable::getSerializedName, Function.identity(), (a, b) -> a));
        return Codec.STRING.comapFlatMap(name -> {
            E found = byName.get(name);
            return found != null ? DataResult.success(found) : DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
