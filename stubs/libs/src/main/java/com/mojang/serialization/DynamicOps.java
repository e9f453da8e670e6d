// Stand-in for DataFixerUpper, written from the mod's calls: plain codecs that really encode and decode.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * One encoded format (JSON, NBT...): how to build and read numbers, strings, lists and maps.
 * Implementations supply the nine abstract methods; everything else has a plain default.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    default DataResult<List<T>> getList(T input) {
        return getStream(input).map(Stream::toList);
    }

    default T createByteList(ByteBuffer input) {
        List<T> values = new ArrayList<>();
        ByteBuffer copy = input.duplicate();
        while (copy.hasRemaining()) values.add(createByte(copy.get()));
        return createList(values.stream());
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            ByteBuffer buffer = ByteBuffer.allocate(list.size());
            for (T element : list) {
                Optional<Number> n = getNumberValue(element).result();
                if (n.isEmpty()) return DataResult.error(() -> "Some elements are not bytes: " + input);
                buffer.put(n.get().byteValue());
            }
            return DataResult.success(buffer.flip());
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    /** Appends a value to a list (an empty input counts as an empty list). */
    default DataResult<T> mergeToList(T list, T value) {
        // DataFixerUpper leaves this single-value form abstract for each format to supply, but
        // this stub gives every format a default that forwards to the list form below.
        return mergeToList(list, List.of(value));
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        if (list == null || list.equals(empty())) return DataResult.success(createList(values.stream()));
        return getStream(list).map(s -> createList(Stream.concat(s, values.stream())));
    }

    /** Adds one entry to a map (an empty input counts as an empty map). */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        // This is also abstract in DataFixerUpper, but this stub forwards it to the list form,
        // where a later entry with the same key name replaces an earlier one.
        return mergeToMap(map, List.of(Pair.of(key, value)));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        return mergeToMap(map, values.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())).toList());
    }

    default DataResult<T> mergeToMap(T map, List<Pair<T, T>> values) {
        if (map == null || map.equals(empty())) return DataResult.success(createMap(values.stream()));
        return getMapValues(map).map(existing -> {
            Map<String, Pair<T, T>> merged = new LinkedHashMap<>();
            existing.forEach(p -> merged.put(keyName(p.getFirst()), p));
            values.forEach(p -> merged.put(keyName(p.getFirst()), p));
            return createMap(merged.values().stream());
        });
    }

    private String keyName(T key) {
        return getStringValue(key).result().orElseGet(() -> String.valueOf(key));
    }

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (prefix == null || prefix.equals(empty())) return DataResult.success(value);
        return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
    }

    /**
     * DataFixerUpper declares remove abstract, but this default rebuilds the map without entries
     * whose key reads as the given name and returns a non-map input unchanged.
     */
    default T remove(T input, String key) {
        return getMapValues(input)
                .map(entries -> createMap(entries.filter(p -> !key.equals(keyName(p.getFirst())))))
                .result().orElse(input);
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    default T update(T input, String key, Function<T, T> function) {
        return get(input, key).map(v -> set(input, key, function.apply(v))).result().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default boolean compressMaps() {
        return false;
    }

    /** Rebuilds a value of this format in another format. */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // DataFixerUpper leaves convertTo abstract, and each format, JsonOps included, supplies
        // its own. Here one generic walk serves every format, and it has no boolean case, so a
        // JSON true comes out through createInt as 1, not through createBoolean as in the
        // library's JsonOps.
        if (input == null || input.equals(empty())) return outOps.empty();
        Optional<Stream<Pair<T, T>>> map = getMapValues(input).result();
        if (map.isPresent()) return outOps.createMap(map.get()
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        Optional<Stream<T>> list = getStream(input).result();
        if (list.isPresent()) return outOps.createList(list.get().map(e -> convertTo(outOps, e)));
        Optional<String> string = getStringValue(input).result();
        if (string.isPresent()) return outOps.createString(string.get());
        Optional<Number> number = getNumberValue(input).result();
        if (number.isPresent()) {
            Number n = number.get();
            if (n instanceof Byte b) return outOps.createByte(b);
            if (n instanceof Short s) return outOps.createShort(s);
            if (n instanceof Integer i) return outOps.createInt(i);
            if (n instanceof Long l) return outOps.createLong(l);
            if (n instanceof Float f) return outOps.createFloat(f);
            if (n instanceof Double d) return outOps.createDouble(d);
            return outOps.createNumeric(n);
        }
        return outOps.empty();
    }
}
