/*
 * Stores flight value overrides as a sorted, unmodifiable map from String to float. Every
 * construction path, including both codecs and the with and without methods, runs through the
 * compact constructor. The constructor checks the entry count, the key lengths and that every
 * value is finite, then copies into a TreeMap, so iteration and encoding order are sorted by key
 * regardless of the input map.
 */
package de.synetra.propwash.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Einstellbare Flugwerte: sparse Schlüssel-Float-Map, sortiert und unveränderlich.
 * Eine leere Map bedeutet, dass kein Wert überschrieben ist.
 */
public record FlightTune(Map<String, Float> values) {

    /** Obergrenze der Einträge. */
    public static final int MAX_ENTRIES = 256;

    /** Obergrenze der Schlüssellänge. */
    public static final int MAX_KEY_LENGTH = 64;

    /**
     * No overrides: has is false and get returns the fallback for every key.
     */
    public static final FlightTune EMPTY = new FlightTune(Map.of());

    /**
     * The JSON form is a plain object of key to float. Limit violations come back as DataResult
     * errors through parse.
     */
    public static final Codec<FlightTune> CODEC = Codec
            .unboundedMap(Codec.STRING, Codec.FLOAT)
            .comapFlatMap(FlightTune::parse, FlightTune::values);

    /**
     * The decoder already caps the map at 256 entries and 64-character keys before the constructor
     * sees it.
     */
    public static final StreamCodec<ByteBuf, FlightTune> STREAM_CODEC = ByteBufCodecs
            .map(HashMap::new, ByteBufCodecs.stringUtf8(MAX_KEY_LENGTH), ByteBufCodecs.FLOAT, MAX_ENTRIES)
            .map(FlightTune::new, FlightTune::values);

    public FlightTune {
        // The count is checked before any copying, so an oversized map is rejected without
        // iterating it.
        if (values.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("FlightTune mit " + values.size() + " Einträgen (max. " + MAX_ENTRIES + ")");
        }
        TreeMap<String, Float> sorted = new TreeMap<>();
        for (Map.Entry<String, Float> e : values.entrySet()) {
            String key = e.getKey();
            Float value = e.getValue();
            // Keys must be 1 to 64 characters. An empty key or a 65-character key throws.
            if (key == null || key.isEmpty() || key.length() > MAX_KEY_LENGTH) {
                throw new IllegalArgumentException("Ungültiger FlightTune-Schlüssel: " + key);
            }
            // NaN and both infinities are rejected, as is a null value in the input map.
            if (value == null || !Float.isFinite(value)) {
                throw new IllegalArgumentException("Ungültiger FlightTune-Wert für " + key + ": " + value);
            }
            sorted.put(key, value);
        }
        // Wrapping the private TreeMap means neither callers nor the codecs can change a tune
        // after construction.
        values = Collections.unmodifiableMap(sorted);
    }

    /** Ungültige Einträge werden als Fehler gemeldet, nie korrigiert. */
    public static DataResult<FlightTune> parse(Map<String, Float> values) {
        try {
            return DataResult.success(new FlightTune(values));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /** Ob der Schlüssel überschrieben wurde. */
    public boolean has(String key) {
        // Checks the key alone, so a key overridden with 0 still counts as set.
        return values.containsKey(key);
    }

    /** Eingetragener Wert oder Fallback. */
    public float get(String key, float fallback) {
        Float value = values.get(key);
        // A missing key yields the fallback; stored values are never null, so unboxing cannot
        // fail.
        return value != null ? value : fallback;
    }

    /** Neue Tune, die den Wert überschreibt. */
    public FlightTune with(String key, float value) {
        // Copies and revalidates. Replacing an existing key always succeeds with a finite value,
        // but adding a new key to a full 256-entry tune throws IllegalArgumentException.
        Map<String, Float> copy = new HashMap<>(values);
        copy.put(key, value);
        return new FlightTune(copy);
    }

    /** Neue Tune ohne den Eintrag, fehlt er, bleibt sie unverändert. */
    public FlightTune without(String key) {
        // Returns this same instance when nothing changes, so callers cannot rely on getting a
        // fresh object.
        if (!values.containsKey(key)) {
            return this;
        }
        Map<String, Float> copy = new HashMap<>(values);
        copy.remove(key);
        return new FlightTune(copy);
    }
}
