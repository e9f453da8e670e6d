// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Codecs the game adds on top of the serialization library. */
public final class ExtraCodecs {
    /**
     * Builds codecs from the library's float, int and string codecs through comapFlatMap, checking
     * count or range on decode and writing values back unchecked. For example, decoding [1, 2] as
     * VECTOR3F fails with "Expected 3 floats, got 2". LateBoundIdMapper fills two maps together in
     * put, so its codec can map in both directions.
     */
    public static final Codec<Vector3fc> VECTOR3F = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Vector3f(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Expected 3 floats, got " + list.size()),
            v -> List.of(v.x(), v.y(), v.z()));
    public static final Codec<Quaternionfc> QUATERNIONF = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 4 ? DataResult.success(new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)))
                    : DataResult.error(() -> "Expected 4 floats, got " + list.size()),
            q -> List.of(q.x(), q.y(), q.z(), q.w()));
    public static final Codec<Integer> NON_NEGATIVE_INT = Codec.INT.comapFlatMap(
            i -> i >= 0 ? DataResult.success(i) : DataResult.error(() -> "Value must be non-negative: " + i), i -> i);
    public static final Codec<Integer> POSITIVE_INT = Codec.INT.comapFlatMap(
            i -> i > 0 ? DataResult.success(i) : DataResult.error(() -> "Value must be positive: " + i), i -> i);
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING.comapFlatMap(
            s -> s.isEmpty() ? DataResult.error(() -> "Expected non-empty string") : DataResult.success(s), s -> s);

    private ExtraCodecs() {
    }

    /** Ids to values, filled in late (after the codecs using it were built). */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> idToValue = new HashMap<>();
        private final Map<V, I> valueToId = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            idToValue.put(id, value);
            valueToId.put(value, id);
            return this;
        }

        public V get(I id) {
            return idToValue.get(id);
        }

        public I getId(V value) {
            return valueToId.get(value);
        }

        public Set<I> keySet() {
            return idToValue.keySet();
        }

        /** A codec that writes a value as its id; looks the id up when used, so late entries work. */
        public Codec<V> codec(Codec<I> idCodec) {
            return idCodec.comapFlatMap(id -> {
                V value = idToValue.get(id);
                return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown id: " + id);
            }, value -> {
                I id = valueToId.get(value);
                if (id == null) {
                    throw new IllegalStateException("Unregistered value: " + value);
                }
                return id;
            });
        }
    }
}
