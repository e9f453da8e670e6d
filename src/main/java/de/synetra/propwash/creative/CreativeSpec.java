/*
 * Holds a creative quad as a named base choice per part kind plus numeric overrides keyed by
 * string, and is the value CreativeShareCode encodes and decodes. The compact constructor filters
 * its input and copies it into an EnumMap and a TreeMap behind unmodifiable views. Every copy
 * method builds a new map and goes back through that constructor, so the same filtering holds for
 * derived specs. Both maps therefore iterate in a fixed order: part-kind order for bases, sorted
 * key order for overrides.
 */
package de.synetra.propwash.creative;

import de.synetra.propwash.api.part.PartKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.TreeMap;

/**
 * Vollstaendig numerische Spezifikation eines Kreativ-Quads: je Bauteilklasse der
 * gewaehlte Katalog-Key (benannte Grundlage) und eine lose Map aus Parameter-Key auf
 * Zahl (Overrides).
 * <p>
 * Die Record-Komponenten sind defensiv kopiert und unveraenderlich.
 */
public record CreativeSpec(Map<PartKind, String> base, Map<String, Double> values) {

    /** Bauteilklassen, die als benannte Grundlage waehlbar sind. */
    public static final List<PartKind> BASE_KINDS =
            List.of(PartKind.FRAME, PartKind.STACK, PartKind.MOTOR, PartKind.PROP, PartKind.BATTERY);

    /** Obergrenze fuer Override-Eintraege. */
    public static final int MAX_VALUES = 96;

    /** Lange Keys werden nicht als Schluessel akzeptiert. */
    public static final int MAX_KEY_LENGTH = 128;

    public static final CreativeSpec EMPTY = new CreativeSpec(Map.of(), Map.of());

    /** Ungueltige Eintraege werden still verworfen; -0.0 wird zu 0.0. */
    public CreativeSpec {
        EnumMap<PartKind, String> cleanBase = new EnumMap<>(PartKind.class);
        if (base != null) {
            for (Map.Entry<PartKind, String> entry : base.entrySet()) {
                String key = entry.getValue();
                // Kinds outside BASE_KINDS are dropped here, so base(kind) is empty for them
                // whatever the input map held.
                if (entry.getKey() != null && BASE_KINDS.contains(entry.getKey())
                        && key != null && !key.isEmpty() && key.length() <= MAX_KEY_LENGTH) {
                    cleanBase.put(entry.getKey(), key);
                }
            }
        }
        // Wrapping fresh copies means later changes to the caller's map are not seen and the
        // component cannot be modified through it.
        base = Collections.unmodifiableMap(cleanBase);

        TreeMap<String, Double> cleanValues = new TreeMap<>();
        if (values != null) {
            for (Map.Entry<String, Double> entry : values.entrySet()) {
                String key = entry.getKey();
                Double value = entry.getValue();
                // The 96-entry cap follows the input map's iteration order; for a sorted input the
                // keys that sort last are the ones dropped.
                if (key != null && !key.isEmpty() && key.length() <= MAX_KEY_LENGTH
                        && value != null && Double.isFinite(value) && cleanValues.size() < MAX_VALUES) {
                    // The unboxed comparison is also true for -0.0, so both zeros are stored as
                    // +0.0; Double.equals would otherwise tell them apart in record equality, and
                    // the encoded text would differ.
                    cleanValues.put(key, value == 0.0 ? 0.0 : value);
                }
            }
        }
        values = Collections.unmodifiableMap(cleanValues);
    }

    public boolean isEmpty() {
        return base.isEmpty() && values.isEmpty();
    }

    public Optional<String> base(PartKind kind) {
        return Optional.ofNullable(base.get(kind));
    }

    public OptionalDouble value(String key) {
        Double value = values.get(key);
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    public OptionalDouble value(CreativeParam param) {
        return value(param.key());
    }

    public boolean has(CreativeParam param) {
        return values.containsKey(param.key());
    }

    public boolean hasAny(List<CreativeParam> params) {
        for (CreativeParam param : params) {
            if (has(param)) {
                return true;
            }
        }
        return false;
    }

    /** Ersetzt genau einen Parameter, alle uebrigen Werte bleiben erhalten. */
    public CreativeSpec with(CreativeParam param, double value) {
        // Because the result is refiltered, a non-finite value removes the key entirely, and with
        // 96 overrides already present a new key sorting first pushes out the last-sorted existing
        // key.
        TreeMap<String, Double> next = new TreeMap<>(values);
        next.put(param.key(), value);
        return new CreativeSpec(base, next);
    }

    /** Loescht ein einzelnes Override. */
    public CreativeSpec without(CreativeParam param) {
        if (!has(param)) {
            return this;
        }
        TreeMap<String, Double> next = new TreeMap<>(values);
        next.remove(param.key());
        return new CreativeSpec(base, next);
    }

    /** Entfernt mehrere Overrides in einem Schritt. */
    public CreativeSpec without(List<CreativeParam> params) {
        TreeMap<String, Double> next = new TreeMap<>(values);
        for (CreativeParam param : params) {
            next.remove(param.key());
        }
        // An unchanged size means none of the given params was present, so the same instance is
        // returned.
        return next.size() == values.size() ? this : new CreativeSpec(base, next);
    }

    /** Setzt die benannte Grundlage einer Bauteilklasse. */
    public CreativeSpec withBase(PartKind kind, String key) {
        // A fresh EnumMap is needed because base is unmodifiable; the constructor drops a null,
        // empty or over-long key and any kind outside BASE_KINDS, so withBase(kind, null) leaves
        // that kind unset.
        EnumMap<PartKind, String> next = new EnumMap<>(PartKind.class);
        next.putAll(base);
        next.put(kind, key);
        return new CreativeSpec(next, values);
    }

    public CreativeSpec withoutBase(PartKind kind) {
        if (!base.containsKey(kind)) {
            return this;
        }
        EnumMap<PartKind, String> next = new EnumMap<>(PartKind.class);
        next.putAll(base);
        next.remove(kind);
        return new CreativeSpec(next, values);
    }

    /** Tauscht alle Werte aus, die Grundlagen bleiben. */
    public CreativeSpec withValues(Map<String, Double> values) {
        // The replacement map is filtered exactly like constructor input, including the 96-entry
        // cap.
        return new CreativeSpec(base, values);
    }

    public CreativeSpec withBase(Map<PartKind, String> base) {
        return new CreativeSpec(base, values);
    }
}
