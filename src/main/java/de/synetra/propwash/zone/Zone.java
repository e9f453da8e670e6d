package de.synetra.propwash.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A named box in a world, with rule overrides that take effect inside it.
 *
 * <p>Every field is normalized in the constructor.</p>
 */
public record Zone(
    int id,
    String dimension,
    String name,
    ZoneShape shape,
    ZoneBox box,
    int priority,
    boolean raceLegal,
    int transitionTenths,
    Map<String, Integer> overrides
) {
    /** Id of a zone that has not been assigned one yet. */
    public static final int NEW = 0;

    public static final String OVERWORLD = "minecraft:overworld";

    /** Missing optional fields fall back to their defaults; a missing shape reads as a box. */
    public static final Codec<Zone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("id").forGetter(Zone::id),
        Codec.STRING.optionalFieldOf("dimension", OVERWORLD).forGetter(Zone::dimension),
        Codec.STRING.fieldOf("name").forGetter(Zone::name),
        Codec.STRING.optionalFieldOf("shape", ZoneShape.BOX.key()).forGetter(zone -> zone.shape().key()),
        ZoneBox.CODEC.fieldOf("box").forGetter(Zone::box),
        Codec.INT.optionalFieldOf("priority", 0).forGetter(Zone::priority),
        Codec.BOOL.optionalFieldOf("race_legal", false).forGetter(Zone::raceLegal),
        Codec.INT.optionalFieldOf("transition", 5).forGetter(Zone::transitionTenths),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("overrides", Map.of()).forGetter(Zone::overrides)
    ).apply(instance, (id, dimension, name, shape, box, priority, raceLegal, transition, overrides) -> new Zone(
        id, dimension, name, ZoneShape.byKey(shape), box, priority, raceLegal, transition, overrides
    )));

    public Zone {
        // A null or empty dimension falls back to the overworld.
        dimension = dimension != null && !dimension.isEmpty() ? dimension : OVERWORLD;
        name = cleanName(name);
        shape = shape != null ? shape : ZoneShape.BOX;
        // The box is the only field without a fallback; a null box throws.
        box = Objects.requireNonNull(box, "box");
        // Priority is held to -99..99 and the transition to 0..50 tenths, which is 0 to 5 seconds.
        priority = Math.max(-99, Math.min(99, priority));
        transitionTenths = Math.max(0, Math.min(50, transitionTenths));
        // Every edit passes through here, so unknown rules and invalid values are dropped again on
        // each change.
        overrides = normalize(overrides);
    }

    /** A new zone with default settings; a cylinder's box is squared. */
    public static Zone create(String dimension, String name, ZoneShape shape, ZoneBox box) {
        // A new zone starts with priority 0, not race legal, a 0.5 second transition and no
        // overrides.
        return new Zone(NEW, dimension, name, shape,
            shape == ZoneShape.CYLINDER ? box.squared() : box,
            0, false, 5, Map.of());
    }

    /** Trimmed, control codes and section signs dropped, cut to 32 code points. */
    public static String cleanName(@Nullable String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Stripping first keeps leading spaces from using up the 32 code points.
        name.strip().codePoints()
            .filter(c -> !Character.isISOControl(c) && c != '\u00A7')
            .forEach(c -> {
                // Counts code points, not chars, so a surrogate pair counts as one; anything past
                // 32 is dropped.
                if (out.codePointCount(0, out.length()) < 32) {
                    out.appendCodePoint(c);
                }
            });
        // Stripped again because the cut can leave trailing whitespace, e.g. a 33-character name
        // whose 32nd character is a space.
        return out.toString().strip();
    }

    /** Keeps only valid values of physics rules, in rule order. */
    public static Map<String, Integer> normalize(@Nullable Map<String, Integer> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return Map.of();
        }
        Map<String, Integer> out = new LinkedHashMap<>();
        for (RuleSpec spec : PhysicsRules.SPECS) {
            Integer value = overrides.get(spec.name());
            // Invalid values are dropped here, not clamped; withOverride clamps before it gets
            // this far.
            if (value != null && spec.valid(value)) {
                out.put(spec.name(), value);
            }
        }
        // Unmodifiable, so callers can't change a zone's overrides through the accessor.
        return out.isEmpty() ? Map.of() : Collections.unmodifiableMap(out);
    }

    /** Whether a rule may be offered per zone at all. */
    public static boolean overridable(RuleSpec rule) {
        return PhysicsRules.SPECS.contains(rule);
    }

    /** Whether a point is inside this zone's shape, edges included. */
    public boolean contains(double x, double y, double z) {
        return box.contains(shape, x, y, z);
    }

    public boolean overrides(RuleSpec rule) {
        return overrides.containsKey(rule.name());
    }

    public int value(RuleSpec rule, int fallback) {
        Integer value = overrides.get(rule.name());
        return value != null ? value : fallback;
    }

    /** Whether any override deviates from the rule's default value. */
    public boolean changesPhysics() {
        for (RuleSpec rule : PhysicsRules.SPECS) {
            Integer value = overrides.get(rule.name());
            // An override equal to the rule's default changes nothing and does not count.
            if (value != null && value.intValue() != rule.defaultValue()) {
                return true;
            }
        }
        return false;
    }

    /** Whether flying here dirties the run. */
    public boolean countsAsAssist() {
        // A race-legal zone never counts as an assist, however it changes physics.
        return !raceLegal && changesPhysics();
    }

    public double transitionSeconds() {
        // E.g. 5 tenths is 0.5 seconds.
        return transitionTenths / 10.0;
    }

    // --- edits, every result passes through the constructor ---

    public Zone withId(int id) {
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, overrides);
    }

    public Zone withName(String name) {
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, overrides);
    }

    /** Switching to a cylinder squares the horizontal span. */
    public Zone withShape(ZoneShape shape) {
        return new Zone(id, dimension, name, shape,
            shape == ZoneShape.CYLINDER ? box.squared() : box,
            priority, raceLegal, transitionTenths, overrides);
    }

    /** A cylinder keeps squaring its horizontal span across every edit. */
    public Zone withBox(ZoneBox box) {
        // Squaring keeps the floor and centre, so dragging a cylinder's box wider in X also widens
        // Z.
        return new Zone(id, dimension, name, shape,
            shape == ZoneShape.CYLINDER ? box.squared() : box,
            priority, raceLegal, transitionTenths, overrides);
    }

    public Zone withPriority(int priority) {
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, overrides);
    }

    public Zone withRaceLegal(boolean raceLegal) {
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, overrides);
    }

    public Zone withTransition(int transitionTenths) {
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, overrides);
    }

    public Zone withDimension(String dimension) {
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, overrides);
    }

    public Zone withOverride(RuleSpec rule, int value) {
        Map<String, Integer> next = new LinkedHashMap<>(overrides);
        // A rule outside the physics rules is dropped by the constructor, so this edit then has no
        // effect.
        next.put(rule.name(), rule.clamp(value));
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, next);
    }

    public Zone without(RuleSpec rule) {
        Map<String, Integer> next = new LinkedHashMap<>(overrides);
        next.remove(rule.name());
        // Removing the last override leaves an empty map.
        return new Zone(id, dimension, name, shape, box, priority, raceLegal, transitionTenths, next);
    }
}
