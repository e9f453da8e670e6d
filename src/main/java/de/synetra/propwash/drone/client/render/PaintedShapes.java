package de.synetra.propwash.drone.client.render;

import java.util.LinkedHashMap;
import java.util.Map;

/// Client-side cache of [Shape]s with one colour recoloured, keyed by shape, base colour and
/// target colour, so each combination is built only once.
public final class PaintedShapes {
    /// LRU bound on the number of cached shapes.
    public static final int MAX_CACHED = 512;

    /// Access-ordered LRU of recoloured shapes.
    private static final Map<Key, Shape> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Shape> eldest) {
            // Once an insert takes the size past 512, the least recently accessed entry is
            // dropped. Access order comes from the constructor's third argument.
            return size() > MAX_CACHED;
        }
    };

    private PaintedShapes() {
    }

    /// The shape with colour `baseRgb` recoloured to `rgb`, built on first use and cached. An empty
    /// shape comes back as-is.
    public static synchronized Shape recolor(Shape shape, int baseRgb, int rgb) {
        if (shape.isEmpty()) {
            return shape;
        }
        // Alpha bits are masked off, so colours that differ only in alpha share one entry.
        return CACHE.computeIfAbsent(
                new Key(shape, baseRgb & 0xFFFFFF, rgb & 0xFFFFFF),
                key -> shape.recolored(key.base(), key.rgb())
        );
    }

    /// Number of cached recoloured shapes.
    static synchronized int cached() {
        return CACHE.size();
    }

    private record Key(Shape shape, int base, int rgb) {
    }
}
