package de.synetra.propwash.server;

import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * How a rule and its values are shown as text components. Everything is built from
 * translation keys (see {@link #value(RuleSpec, int)}).
 */
public final class WorldRuleText {

    private WorldRuleText() {
    }

    /**
     * The spec of the rule named by {@code id}, when one exists. Only ids in the
     * {@code propwash} namespace are looked up; any other id has no spec.
     */
    public static Optional<RuleSpec> spec(Identifier id) {
        return "propwash".equals(id.getNamespace()) ? WorldRuleSpecs.byName(id.getPath()) : Optional.empty();
    }

    /** Translation key for the rule's name. */
    public static String nameKey(Identifier id) {
        // For example propwash:example gives gamerule.propwash.example.
        return Util.makeDescriptionId("gamerule", id);
    }

    public static MutableComponent name(Identifier id) {
        return Component.translatable(nameKey(id));
    }

    public static MutableComponent value(RuleSpec spec, int value) {
        // Booleans are checked first: any nonzero value reads On, and value labels are never
        // consulted.
        if (spec.kind() == RuleSpec.Kind.BOOL) {
            return onOff(value != 0);
        }
        // A label takes precedence over percent display for that value.
        if (spec.labelled(value)) {
            return Component.translatable(spec.valueKey(value));
        }
        if (spec.display() == RuleSpec.Display.PERCENT) {
            // The value goes in unscaled as the translation argument, e.g. 50 fills the percent
            // key with 50.
            return Component.translatable("propwash.server.world_rules.percent", value);
        }
        return Component.literal(Integer.toString(value));
    }

    /**
     * The rule's value in words, as opposed to the raw stored token: a boolean reads
     * as On/Off rather than {@code true}/{@code false}. Values that cannot be parsed,
     * and unknown non-boolean tokens, fall back to the token itself.
     */
    public static MutableComponent value(Identifier id, String raw) {
        Optional<RuleSpec> spec = spec(id);
        if (spec.isPresent()) {
            try {
                return value(spec.get(), spec.get().parse(raw));
            } catch (IllegalArgumentException e) {
                return Component.literal(raw);
            }
        }
        // Without a spec only the literal boolean tokens are put into words; anything
        // else is shown verbatim.
        return "true".equals(raw) || "false".equals(raw) ? onOff("true".equals(raw)) : Component.literal(raw);
    }

    public static MutableComponent onOff(boolean on) {
        return Component.translatable(on ? "propwash.server.world_rules.on" : "propwash.server.world_rules.off");
    }

    /**
     * The range a rule accepts. A boolean rule reads as a switch; a rule shown as
     * levels names its end values the way {@link #value(RuleSpec, int)} does; any
     * other rule shows its bare bounds.
     */
    public static MutableComponent range(RuleSpec spec) {
        if (spec.kind() == RuleSpec.Kind.BOOL) {
            return Component.translatable("propwash.server.world_rules.range.switch");
        }
        if (spec.display() == RuleSpec.Display.LEVELS) {
            // value() is what each discrete value reads as, so the end caps say it too.
            return Component.translatable("propwash.server.world_rules.range", value(spec, spec.min()), value(spec, spec.max()));
        }
        // Outside LEVELS the bounds ignore value labels, so a labelled min or max still shows its
        // number.
        return Component.translatable("propwash.server.world_rules.range", plain(spec, spec.min()), plain(spec, spec.max()));
    }

    /**
     * Like value(RuleSpec, int) but without the boolean and label cases; only percent display is
     * applied.
     */
    private static MutableComponent plain(RuleSpec spec, int value) {
        return spec.display() == RuleSpec.Display.PERCENT ? Component.translatable("propwash.server.world_rules.percent", value) : Component.literal(Integer.toString(value));
    }
}
