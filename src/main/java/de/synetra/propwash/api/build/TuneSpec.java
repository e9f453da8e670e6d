/*
 * Holds tuning values as a sorted map from dotted keys to finite floats, with at most 256 entries.
 * The constructor validates and sorts every entry. The filtering methods use the group each key
 * maps to, and overlay combines two specs group by group through those filters.
 */
package de.synetra.propwash.api.build;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Spärliches, nach Schlüssel sortiertes Tuning-Dokument. */
public record TuneSpec(Map<String, Float> values) {
    public static final int MAX_ENTRIES = 256;
    public static final TuneSpec EMPTY = new TuneSpec(Map.of());

    public TuneSpec {
        TreeMap<String, Float> copy = new TreeMap<>();
        // A null map counts as empty. Each key must have 1–64 characters, and each value must be
        // non-null and finite.
        for (Map.Entry<String, Float> entry : Objects.requireNonNullElse(values, Map.<String, Float>of()).entrySet()) {
            String key = entry.getKey();
            Float value = entry.getValue();
            if (key == null || key.isEmpty() || key.length() > 64) {
                throw new IllegalArgumentException("Tuning-Schlüssel muss 1–64 Zeichen haben: " + key);
            }
            if (value == null || !Float.isFinite(value)) {
                throw new IllegalArgumentException("Tuning-Wert muss endlich sein: " + key);
            }
            copy.put(key, value);
        }
        // The size is checked after copying, so 257 valid entries still throw.
        if (copy.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Höchstens 256 Tuning-Werte");
        }
        values = Collections.unmodifiableMap(copy);
    }

    /** Tuning-Schlüssel für den Kamera-Uptilt. */
    public static final String CAMERA_UPTILT = "camera.uptiltDeg";

    /**
     * Keeps only the entries whose key maps to one of the given groups.
     */
    public TuneSpec only(Collection<TuneGroup> groups) {
        TreeMap<String, Float> copy = new TreeMap<>();
        for (Map.Entry<String, Float> entry : this.values.entrySet()) {
            if (groups.contains(TuneGroup.of(entry.getKey()))) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return new TuneSpec(copy);
    }

    /**
     * Keeps only the entries whose key maps to none of the given groups.
     */
    public TuneSpec without(Collection<TuneGroup> groups) {
        TreeMap<String, Float> copy = new TreeMap<>();
        for (Map.Entry<String, Float> entry : this.values.entrySet()) {
            if (!groups.contains(TuneGroup.of(entry.getKey()))) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return new TuneSpec(copy);
    }

    /**
     * Within the given groups, the imported entries replace this spec's entries completely. Keys
     * there that only this spec has are dropped, and keys outside the groups keep their current
     * values.
     */
    public TuneSpec overlay(TuneSpec imported, Collection<TuneGroup> groups) {
        TreeMap<String, Float> copy = new TreeMap<>(without(groups).values);
        // For example, with this spec {pid.roll.p=40, led.mode=2}, imported {pid.roll.p=45,
        // vtx.power=1} and FLIGHT, the result is {led.mode=2, pid.roll.p=45}.
        copy.putAll(imported.only(groups).values);
        // The constructor also throws if the merged entries exceed MAX_ENTRIES.
        return new TuneSpec(copy);
    }
}
