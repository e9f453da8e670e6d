// Stand-in for DataFixerUpper, written from the mod's calls: plain codecs that really encode and decode.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** A read-only view of an encoded map, looked up by string keys. */
public interface MapLike<T> {
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();

    /** A view over the entries of a map, keyed by their string form in the given ops. */
    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        Map<String, T> byName = new LinkedHashMap<>();
        for (Map.Entry<T, T> e : map.entrySet()) {
            ops.getStringValue(e.getKey()).result().ifPresent(k -> byName.put(k, e.getValue()));
        }
        return new MapLike<>() {
            @Override
            public T get(T key) {
                T direct = map.get(key);
                return direct != null ? direct : ops.getStringValue(key).result().map(byName::get).orElse(null);
            }

            @Override
            public T get(String key) {
                return byName.get(key);
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike[" + map + "]";
            }
        };
    }
}
