package de.synetra.propwash.guide.scene;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Ein Block: {@code id} ist die Registry-ID, {@code properties} die Zustands-Eigenschaften als Name → Wert. */
public record BlockSpec(String id, Map<String, String> properties) {
    public BlockSpec {
        Objects.requireNonNull(id, "id");
        // Map.copyOf makes the map immutable, rejects null keys, null values and a null map, and
        // does not keep insertion order.
        properties = Map.copyOf(properties);
    }

    public static BlockSpec of(String id) {
        return new BlockSpec(id, Map.of());
    }

    public BlockSpec with(String property, String value) {
        // The map is copied because properties is immutable. The constructor copies it again, so
        // the order of this map is not kept either.
        Map<String, String> copy = new LinkedHashMap<>(properties);
        copy.put(property, value);
        return new BlockSpec(id, copy);
    }
}
