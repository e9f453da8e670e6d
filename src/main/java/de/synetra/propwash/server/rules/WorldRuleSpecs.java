/*
 * Registers a fixed set of world rules once, while the class is initialized, and serves them by
 * name or by position. Each public constant is built by a RuleSpec factory and passed through
 * add(), which records it in an insertion-ordered map keyed by rule name and rejects a second rule
 * with the same name. all() hands out a read-only snapshot in registration order, byName() looks a
 * rule up, and order() gives a rule's index in that order. The textual order of the constants is
 * therefore the order every caller sees.
 */
package de.synetra.propwash.server.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Standard-Weltregeln, in Registrierungsreihenfolge. */
public final class WorldRuleSpecs {
    /**
     * Must stay declared above every constant, because static initializers run top to bottom and
     * each add() call below needs this map to exist already. LinkedHashMap keeps insertion order,
     * which is what all() and order() report.
     */
    private static final Map<String, RuleSpec> BY_NAME = new LinkedHashMap<>();

    // Physik
    public static final RuleSpec GRAVITY_SCALE = add(RuleSpec.percent("gravity_scale", 100, 0, 1000, 1, false, RuleSpec.Group.PHYSICS));
    public static final RuleSpec PROP_WASH = add(RuleSpec.bool("prop_wash", true, RuleSpec.Group.PHYSICS));
    public static final RuleSpec GROUND_EFFECT = add(RuleSpec.bool("ground_effect", true, RuleSpec.Group.PHYSICS));
    public static final RuleSpec HARDWARE_LIMITS = add(RuleSpec.bool("hardware_limits", true, RuleSpec.Group.PHYSICS));
    // Wetter
    public static final RuleSpec WIND = add(RuleSpec.levels("wind", 1, 3, RuleSpec.Group.WEATHER));
    public static final RuleSpec TURBULENCE = add(RuleSpec.bool("turbulence", true, RuleSpec.Group.WEATHER));
    // Akku
    public static final RuleSpec BATTERY_SCALE = add(RuleSpec.percent("battery_scale", 100, 0, 1000, 10, true, RuleSpec.Group.BATTERY));
    public static final RuleSpec BATTERY_SAG = add(RuleSpec.bool("battery_sag", true, RuleSpec.Group.BATTERY));
    // Crash
    public static final RuleSpec CRASH_DAMAGE = add(RuleSpec.bool("crash_damage", true, RuleSpec.Group.CRASH));
    public static final RuleSpec CRASH_DAMAGE_SCALE = add(RuleSpec.percent("crash_damage_scale", 100, 25, 300, 5, false, RuleSpec.Group.CRASH));
    public static final RuleSpec CRASH_TOLERANCE = add(RuleSpec.percent("crash_tolerance", 100, 50, 400, 5, false, RuleSpec.Group.CRASH));
    public static final RuleSpec CRASH_DISARM = add(RuleSpec.bool("crash_disarm", true, RuleSpec.Group.CRASH));
    public static final RuleSpec PROP_STRIKES = add(RuleSpec.bool("prop_strikes", true, RuleSpec.Group.CRASH));
    // Video
    public static final RuleSpec INFINITE_RANGE_ANALOG = add(RuleSpec.bool("infinite_range_analog", false, RuleSpec.Group.VIDEO));
    public static final RuleSpec INFINITE_RANGE_DIGITAL = add(RuleSpec.bool("infinite_range_digital", false, RuleSpec.Group.VIDEO));
    public static final RuleSpec MAX_VIDEO_CHANNELS = add(RuleSpec.number("max_video_channels", 0, 0, 64, true, RuleSpec.Group.VIDEO));
    public static final RuleSpec SIGNAL_REPEATERS = add(RuleSpec.number("signal_repeaters", 4, 0, 4, true, RuleSpec.Group.VIDEO));
    // Spielverhalten
    public static final RuleSpec DRONE_HITS_ENTITIES = add(RuleSpec.bool("drone_hits_entities", true, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec DRONES_BREAK_BLOCKS = add(RuleSpec.bool("drones_break_blocks", false, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec BREAK_IMPACT_SCALE = add(RuleSpec.percent("break_impact_scale", 100, 0, 300, 10, true, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec ALLOW_3D_MODE = add(RuleSpec.bool("allow_3d_mode", true, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec PART_COMPATIBILITY = add(RuleSpec.bool("part_compatibility", true, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec AUTONOMOUS_RESCUE = add(RuleSpec.bool("autonomous_rescue", true, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec FREEFORM_GATE_MAX_SIZE = add(RuleSpec.number("freeform_gate_max_size", 20, 1, 64, false, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec DRONES_GENERATE_CHUNKS = add(RuleSpec.bool("drones_generate_chunks", true, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec SAVE_ASSISTED_LAPS = add(RuleSpec.bool("save_assisted_laps", false, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec DRONE_TRAILS = add(RuleSpec.bool("drone_trails", false, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec INVULNERABLE_PILOTS = add(RuleSpec.bool("invulnerable_pilots", false, RuleSpec.Group.GAMEPLAY));
    public static final RuleSpec WATERPROOF_DRONES = add(RuleSpec.bool("waterproof_drones", false, RuleSpec.Group.GAMEPLAY));
    /**
     * Last registration, at index 29 in order(), counting GRAVITY_SCALE as 0. Appending after it
     * keeps existing indices, while inserting a rule anywhere above shifts the index of every
     * later rule.
     */
    public static final RuleSpec ALLOW_RESET = add(RuleSpec.bool("allow_reset", true, RuleSpec.Group.GAMEPLAY));

    private WorldRuleSpecs() {}

    /**
     * Called only from the field initializers above. A duplicate name throws here, and during
     * class initialization that surfaces as an ExceptionInInitializerError. Returning the spec
     * lets each constant be declared and registered in one expression.
     */
    private static synchronized RuleSpec add(RuleSpec spec) {
        if (BY_NAME.putIfAbsent(spec.name(), spec) != null)
            throw new IllegalArgumentException("Doppelte Welt-Regel: " + spec.name());
        return spec;
    }

    /**
     * Copies the current values into a fresh list on every call and wraps it read-only, so callers
     * can't change the registry through it.
     */
    public static synchronized List<RuleSpec> all() {
        return Collections.unmodifiableList(new ArrayList<>(BY_NAME.values()));
    }

    /**
     * Exact, case-sensitive match on the name. An unknown name gives an empty Optional, and so
     * does null, since the map accepts null keys.
     */
    public static synchronized Optional<RuleSpec> byName(String name) {
        return Optional.ofNullable(BY_NAME.get(name));
    }

    /** Position in Registrierungsreihenfolge; unbekannte Regeln liefern {@link Integer#MAX_VALUE}. */
    public static int order(RuleSpec spec) {
        // Linear scan over a new copy from all(), so each call allocates a list and does up to one
        // equals() check per rule. Example: GRAVITY_SCALE gives 0 and WIND gives 4. An
        // unregistered spec gives Integer.MAX_VALUE, which sorts it after every known rule.
        int i = 0;
        for (RuleSpec candidate : all()) {
            if (candidate.equals(spec)) return i;
            i++;
        }
        return Integer.MAX_VALUE;
    }
}
