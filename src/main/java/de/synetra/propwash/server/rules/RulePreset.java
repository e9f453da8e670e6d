package de.synetra.propwash.server.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Eine Regel-Voreinstellung: ein Name für eine ganze Regelmenge. Unbekannte Regeln
 * oder ungültige Werte schlagen schon beim Laden fehl.
 *
 * <p>{@code REALISTIC} entspricht den Standardwerten und überschreibt nichts.</p>
 */
public enum RulePreset {

    /** Alle Regeln auf ihrem Standard. */
    REALISTIC(Map.of()),

    /** Schonende Regeln: unbegrenzter Akku, keine Schäden, Hilfen an. */
    TRAINING(training()),

    /** Wie Training, dazu ohne Wind, Turbulenz und Prop Wash, höhere Crash-Toleranz. */
    ARCADE(arcade());

    private static final String KEY = "propwash.server.world_rules.preset.";

    private final Map<String, Integer> overrides;

    /**
     * An exception here is thrown while the enum class initialises, so one bad override makes
     * every preset unusable.
     */
    RulePreset(Map<String, Integer> overrides) {
        // Nur bekannte Regeln mit gültigen Werten zulassen.
        for (var entry : overrides.entrySet()) {
            RuleSpec spec = WorldRuleSpecs.byName(entry.getKey()).orElseThrow(
                    () -> new IllegalArgumentException(
                            "Voreinstellung mit unbekannter Regel: " + entry.getKey()));
            if (!spec.valid(entry.getValue())) {
                throw new IllegalArgumentException(
                        "Voreinstellung " + name() + ": " + spec.name() + " = " + entry.getValue());
            }
        }
        // The copy keeps the preset immutable; the insertion order of the maps is not kept.
        this.overrides = Map.copyOf(overrides);
    }

    /** Die Abweichungen der Trainings-Voreinstellung; Arcade baut darauf auf. */
    private static Map<String, Integer> training() {
        // A LinkedHashMap so that arcade() can copy it and add to it.
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put(WorldRuleSpecs.HARDWARE_LIMITS.name(), 0);
        out.put(WorldRuleSpecs.BATTERY_SCALE.name(), 0);            // Akku unbegrenzt
        out.put(WorldRuleSpecs.BATTERY_SAG.name(), 0);
        out.put(WorldRuleSpecs.CRASH_DAMAGE.name(), 0);
        out.put(WorldRuleSpecs.PROP_STRIKES.name(), 0);
        out.put(WorldRuleSpecs.SAVE_ASSISTED_LAPS.name(), 1);
        out.put(WorldRuleSpecs.DRONE_TRAILS.name(), 1);
        return out;
    }

    private static Map<String, Integer> arcade() {
        // A fresh training map each time, so overriding entries here never changes TRAINING.
        Map<String, Integer> out = new LinkedHashMap<>(training());
        out.put(WorldRuleSpecs.PROP_WASH.name(), 0);
        out.put(WorldRuleSpecs.WIND.name(), 0);
        out.put(WorldRuleSpecs.TURBULENCE.name(), 0);
        // Must stay within the CRASH_TOLERANCE range, or loading the enum fails.
        out.put(WorldRuleSpecs.CRASH_TOLERANCE.name(), 300);        // dreifache Crash-Toleranz
        out.put(WorldRuleSpecs.CRASH_DISARM.name(), 0);
        out.put(WorldRuleSpecs.INFINITE_RANGE_ANALOG.name(), 1);
        out.put(WorldRuleSpecs.INFINITE_RANGE_DIGITAL.name(), 1);
        out.put(WorldRuleSpecs.DRONE_HITS_ENTITIES.name(), 0);
        out.put(WorldRuleSpecs.PART_COMPATIBILITY.name(), 0);
        out.put(WorldRuleSpecs.WATERPROOF_DRONES.name(), 1);
        return out;
    }

    /** Die Kennung der Voreinstellung in Kleinbuchstaben. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Der Übersetzungsschlüssel für den Namen. */
    public String nameKey() { return KEY + id(); }

    /** Der Übersetzungsschlüssel für die Beschreibung. */
    public String descriptionKey() { return nameKey() + ".description"; }

    /** Der Wert, den diese Voreinstellung für eine Regel setzt. */
    public int value(RuleSpec spec) {
        // Rules without an override take their default, so REALISTIC yields the default for every
        // rule.
        Integer v = overrides.get(spec.name());
        return v != null ? v : spec.defaultValue();
    }

    /** Die Voreinstellung als vollständiger Wertecontainer. */
    public RuleValues ruleValues() {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Every known rule is stored explicitly, so even REALISTIC's container is not equal to
        // RuleValues.DEFAULTS, which stores nothing.
        for (RuleSpec spec : WorldRuleSpecs.all()) out.put(spec.name(), value(spec));
        return new RuleValues(out);
    }

    /** Wovon diese Voreinstellung abweicht, vom Standard aus gemessen. */
    public List<RuleSpec> differences() {
        List<RuleSpec> out = new ArrayList<>();
        for (RuleSpec spec : WorldRuleSpecs.all()) {
            if (value(spec) != spec.defaultValue()) out.add(spec);
        }
        return out;
    }

    /** Entspricht {@code current} genau dieser Voreinstellung? */
    public boolean matches(RuleValues current) {
        for (RuleSpec spec : WorldRuleSpecs.all()) {
            // Resolved values are compared, so a missing entry and a stored default count as the
            // same.
            if (current.get(spec) != value(spec)) return false;
        }
        return true;
    }

    /** Worin {@code current} von dieser Voreinstellung abweicht. */
    public List<RuleSpec> changes(RuleValues current) {
        List<RuleSpec> out = new ArrayList<>();
        for (RuleSpec spec : WorldRuleSpecs.all()) {
            if (current.get(spec) != value(spec)) out.add(spec);
        }
        return out;
    }

    /** Welche Voreinstellung ist {@code current}? */
    public static Optional<RulePreset> match(RuleValues current) {
        // The first match in declaration order wins; a later preset with the same values is never
        // reported.
        for (RulePreset p : values()) {
            if (p.matches(current)) return Optional.of(p);
        }
        return Optional.empty();
    }

    /** Höchstlänge einer Kennung. */
    public static final int MAX_ID_LENGTH = 32;

    /** Sucht die Voreinstellung zu einer Kennung. */
    public static Optional<RulePreset> byId(String id) {
        // Exact and case-sensitive; ids are lower case, so "TRAINING" finds nothing.
        if (id == null) return Optional.empty();
        for (RulePreset p : values()) {
            if (p.id().equals(id)) return Optional.of(p);
        }
        return Optional.empty();
    }
}
