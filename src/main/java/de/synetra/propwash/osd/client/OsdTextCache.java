package de.synetra.propwash.osd.client;

import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdCoverage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Retains combined coverage shapes for OSD text and rect sets in small LRU
 * maps, so repeated text costs a map hit after its first computation. New
 * text shapes are limited per frame by a budget.
 */
final class OsdTextCache {
    static final int FRAME_BUDGET = 16;

    private static final int TEXT_CAPACITY = 512;

    private static final int RECT_CAPACITY = 128;

    /** Steps per unit of the grid edges are quantized to. */
    private static final float EDGE_STEPS = 1024.0f;

    /**
     * A combined coverage shape: outline quads followed by fill quads, four
     * floats each, with the text top and the integer bounds of the fill and of
     * all quads.
     */
    record Shape(float[] quads, int outlineCount, int fillCount, int top, int[] fillBounds, int[] allBounds) {
        static Shape of(OsdCoverage.Shapes shapes, int top) {
            int outline = shapes.outlineCount();
            int fill = shapes.fillCount();
            float[] quads = new float[(outline + fill) * 4];
            System.arraycopy(shapes.outline(), 0, quads, 0, outline * 4);
            System.arraycopy(shapes.fill(), 0, quads, outline * 4, fill * 4);
            return new Shape(quads, outline, fill, top,
                    bounds(quads, outline, outline + fill),
                    bounds(quads, 0, outline + fill));
        }

        private static int[] bounds(float[] quads, int from, int to) {
            // An empty range gives all-zero bounds.
            if (to <= from) return new int[4];
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (int i = from; i < to; i++) {
                minX = Math.min(minX, quads[i * 4]);
                minY = Math.min(minY, quads[i * 4 + 1]);
                maxX = Math.max(maxX, quads[i * 4 + 2]);
                maxY = Math.max(maxY, quads[i * 4 + 3]);
            }
            int bx = (int) Math.floor(minX);
            int by = (int) Math.floor(minY);
            // Width and height are at least 1. For example, minX 2.3 and maxX 5.1 give x 2 and
            // width 6 - 2 = 4.
            return new int[]{bx, by, Math.max(1, (int) Math.ceil(maxX) - bx), Math.max(1, (int) Math.ceil(maxY) - by)};
        }

        boolean isEmpty() {
            return outlineCount == 0 && fillCount == 0;
        }
    }

    /**
     * This sentinel is stored in the text map so unsupported text is never laid out again. Lookups
     * detect it by identity and turn it into null.
     */
    private static final Shape UNSUPPORTED = Shape.of(OsdCoverage.Shapes.NONE, 0);

    private final OsdGlyphs glyphs;
    private final int budget;

    private record TextKey(String text, OsdConfig.Outline outline, float edge) {}

    /** A lookup wraps the caller's array without copying; only a miss
     * snapshots it into the map. */
    private static final class RectKey {
        private final int[] values;
        private final int length;
        private final OsdConfig.Outline outline;
        private final float edge;
        private final int hash;

        RectKey(int[] values, int length, OsdConfig.Outline outline, float edge) {
            this.values = values;
            this.length = length;
            this.outline = outline;
            this.edge = edge;
            // The hash and equality cover only the first length ints. A probe that wraps a larger
            // caller array therefore matches the trimmed copy stored in the map.
            int h = outline.hashCode() * 31 + Float.hashCode(edge);
            for (int i = 0; i < length; i++) h = h * 31 + values[i];
            this.hash = h;
        }

        RectKey copy() {
            return new RectKey(Arrays.copyOf(values, length), length, outline, edge);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof RectKey key
                    && key.hash == hash && key.length == length && key.outline == outline
                    && Float.compare(key.edge, edge) == 0
                    && Arrays.equals(key.values, 0, key.length, values, 0, length);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private final Map<TextKey, Shape> texts = lru(TEXT_CAPACITY);
    private final Map<RectKey, Shape> rects = lru(RECT_CAPACITY);

    private int generation;
    private int spent;

    private int clears;
    private int computed;
    private int unsupported;
    private int deferred;

    OsdTextCache(OsdGlyphs glyphs, int budget) {
        this.glyphs = glyphs;
        this.budget = budget;
        // Starting at the current generation keeps the first sync from clearing.
        this.generation = glyphs.generation();
    }

    private static <K> Map<K, Shape> lru(int capacity) {
        // Access order makes get() refresh an entry. Once size passes capacity, the least recently
        // used entry is dropped.
        return new LinkedHashMap<>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Shape> eldest) {
                return size() > capacity;
            }
        };
    }

    /** Snap an edge value to the 1/1024-step grid so that nearby values share
     * a cache key. */
    static float quantizeEdge(float edge) {
        // For example, 0.30017 * 1024 = 307.37 rounds to 307, and 307 / 1024 is about 0.2998.
        return Math.round(edge * EDGE_STEPS) / EDGE_STEPS;
    }

    /** Reset the per-frame rasterization budget. */
    void nextFrame() {
        spent = 0;
    }

    /**
     * Cached coverage shape for {@code text}, or {@code null} when none is
     * available (glyphs not ready, this frame's budget spent, no layout, or
     * the text is unsupported).
     */
    @Nullable
    Shape text(String text, OsdConfig.Outline outline, float edge, ToIntFunction<String> width) {
        // Syncing before the lookup drops shapes built from an older glyph generation.
        sync();
        TextKey key = new TextKey(text, outline, edge);
        Shape cached = texts.get(key);
        // A cached shape or sentinel costs no budget.
        if (cached != null) return cached == UNSUPPORTED ? null : cached;
        if (!glyphs.ready()) return null;
        if (spent >= budget) {
            deferred++;
            return null; // retry next frame
        }

        OsdGlyphs.Bitmap bitmap = glyphs.layout(text, width);
        // A null layout is neither cached nor counted against the budget, so it is retried on a
        // later call.
        if (bitmap == null) return null;
        // The budget counts every layout, including unsupported ones.
        spent++;
        if (bitmap == OsdGlyphs.UNSUPPORTED) {
            unsupported++;
            texts.put(key, UNSUPPORTED);
            return null;
        }
        Shape shape = Shape.of(OsdCoverage.mask(bitmap.mask(), bitmap.width(), bitmap.height(), outline, edge),
                bitmap.top());
        computed++;
        texts.put(key, shape);
        return shape;
    }

    /** Cached coverage shape for packed rect quads, four ints per rect. */
    Shape rects(int[] values, int count, OsdConfig.Outline outline, float edge) {
        // The count is clamped to the whole rects the array holds. With count 5 and a 16-int
        // array, 4 rects (16 ints) are used. Rects have no budget and never return null.
        RectKey probe = new RectKey(values, Math.min(count, values.length / 4) * 4, outline, edge);
        Shape cached = rects.get(probe);
        if (cached != null) return cached;

        Shape shape = Shape.of(OsdCoverage.rects(values, probe.length / 4, outline, edge), 0);
        // The probe aliases the caller's array, which the caller may overwrite later, so the key
        // is copied before it goes into the map.
        rects.put(probe.copy(), shape);
        return shape;
    }

    private void sync() {
        int current = glyphs.generation();
        if (current != generation) {
            generation = current;
            // Only clears of a non-empty map are counted.
            if (!texts.isEmpty()) {
                texts.clear();
                clears++;
            }
        }
    }

    int clears() {
        return clears;
    }

    int computed() {
        return computed;
    }

    int unsupported() {
        return unsupported;
    }

    int deferred() {
        return deferred;
    }

    int size() {
        return texts.size();
    }
}
