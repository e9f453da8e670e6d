package de.synetra.propwash.guide.training;

import de.synetra.propwash.trick.TrickType;

import java.util.List;
import java.util.Set;

/**
 * Ein Lektionsziel.
 */
public sealed interface Goal {

    /** Stabile Kennung des Zieltyps. */
    String key();

    /** Ob das Ziel ein Disarm zulaesst. */
    default boolean acceptsDisarm() {
        // Only Arm and Land override this to true, so every other goal rejects a disarm.
        return false;
    }

    /**
     * Scharf schalten; `seconds` ist die verlangte Dauer.
     */
    record Arm(double seconds) implements Goal {
        @Override
        public String key() {
            return "arm";
        }

        @Override
        public boolean acceptsDisarm() {
            return true;
        }
    }

    /**
     * Zone `zone` ueber `seconds` halten.
     */
    record Hover(int zone, double seconds) implements Goal {
        @Override
        public String key() {
            return "hover";
        }
    }

    /**
     * In Zone `zone` auf die Marker ausrichten und `hold` Sekunden mit Toleranz
     * `tolerance` halten. `markers` sind Indizes in die Marker der Lektion.
     */
    record Heading(int zone, List<Integer> markers, double hold, double tolerance) implements Goal {
        public Heading {
            // List.copyOf gives an unmodifiable copy and throws NullPointerException on a null
            // list or a null index.
            markers = List.copyOf(markers);
        }

        @Override
        public String key() {
            return "heading";
        }
    }

    /**
     * Ringe {@code from} (inklusive) bis {@code to} (exklusive) der Reihe nach durchfliegen.
     */
    record Rings(int from, int to, boolean strict) implements Goal {
        @Override
        public String key() {
            return "rings";
        }

        /**
         * Rings in the half-open range, e.g. from 2, to 5 gives 3. There is no check, so to < from
         * yields a negative count.
         */
        public int count() {
            return to - from;
        }
    }

    /**
     * `laps` Runden durch die Ringe {@code from} bis {@code to}, geschlossen ueber den
     * ersten Ring.
     */
    record Laps(int from, int to, int laps) implements Goal {
        @Override
        public String key() {
            return "laps";
        }

        /**
         * Rings per lap, e.g. from 0, to 4 gives 4. The closing pass back through `from` is not
         * counted.
         */
        public int count() {
            return to - from;
        }
    }

    /** Landen auf Pad {@code pad}. */
    record Land(int pad) implements Goal {
        @Override
        public String key() {
            return "land";
        }

        @Override
        public boolean acceptsDisarm() {
            return true;
        }
    }

    /**
     * Akrobatik-Etappe: `count` Tricks in Zone `zone`. Ohne Typen (eine leere Menge)
     * zaehlt jeder Trick.
     */
    record Tricks(Set<TrickType> types, int count, int zone) implements Goal {
        public Tricks {
            // Unmodifiable copy. An empty set is kept as the "any trick" case.
            types = Set.copyOf(types);
        }

        @Override public String key() { return "tricks"; }

        /** Zaehlt dieser Trick? Ohne Typenvorgabe jeder. */
        public boolean accepts(TrickType type) {
            // An empty set accepts every type, including one not listed anywhere.
            return types.isEmpty() || types.contains(type);
        }
    }

    /**
     * Kombination aus `tricks` Tricks in Zone `zone`.
     */
    record Combo(int tricks, int zone) implements Goal {
        @Override public String key() { return "combo"; }
    }
}
