package de.synetra.propwash.server.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Unveränderlicher Wertecontainer für serverseitige Weltregeln. Änderungen
 * erzeugen einen neuen Container.
 */
public final class RuleValues {

    /** Keine gespeicherten Werte: alle Regeln auf ihrem Standard. */
    public static final RuleValues DEFAULTS = new RuleValues(Map.of());

    /** Gespeicherte Werte je Regelname. */
    private final Map<String, Integer> values;

    public RuleValues(Map<String, Integer> values) {
        // A copy, so later changes to the caller's map have no effect; Map.copyOf throws on null
        // keys or values.
        this.values = Map.copyOf(values);
    }

    /** Fehlende oder ungültige Werte ergeben den Standard. */
    public int get(RuleSpec spec) {
        Integer stored = values.get(spec.name());
        // An out-of-range stored value stays in the map but reads as the default.
        return stored != null && spec.valid(stored) ? stored : spec.defaultValue();
    }

    public boolean on(RuleSpec spec) {
        return get(spec) != 0;
    }

    /** Ein neuer Container mit dem geklemmten Wert; dieser bleibt unverändert. */
    public RuleValues with(RuleSpec spec, int value) {
        Map<String, Integer> changed = new HashMap<>(values);
        // Clamped rather than rejected; 250 for a range of 0 to 200 stores 200.
        changed.put(spec.name(), spec.clamp(value));
        return new RuleValues(changed);
    }

    public boolean isDefault(RuleSpec spec) {
        return get(spec) == spec.defaultValue();
    }

    /** Die gespeicherten Werte (unveränderlich). */
    public Map<String, Integer> asMap() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Stored maps are compared, not resolved values: an empty container and one storing every
        // default are not equal.
        return o instanceof RuleValues other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "RuleValues" + values;
    }
}
