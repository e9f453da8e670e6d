/*
 * Memoizes derived values per key in an access-ordered LinkedHashMap, whose removeEldestEntry
 * drops the least recently used entry once size exceeds the capacity. Every map access locks on
 * the map itself.
 */
package de.synetra.propwash.sim;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A small, synchronized, least-recently-used cache for derived values.
 */
public final class BoundedCache<K, V> {

    private final int capacity;
    private final LinkedHashMap<K, V> entries;

    public BoundedCache(int capacity) {
        // A capacity of zero or less is raised to 1.
        this.capacity = Math.max(1, capacity);
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > BoundedCache.this.capacity;
            }
        };
    }

    public V get(K key, Function<? super K, ? extends V> compute) {
        synchronized (entries) {
            V cached = entries.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // Compute runs outside the lock, so a slow compute doesn't block other callers; concurrent
        // misses on one key may each compute it.
        V value = compute.apply(key);
        synchronized (entries) {
            // The first value stored wins: a later racer returns that value and drops its own.
            V raced = entries.get(key);
            if (raced != null) {
                return raced;
            }
            entries.put(key, value);
            return value;
        }
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
