/*
 * Turns an AssistReasons collection into chat components. describe joins the per-reason lines from
 * lines with a translatable separator, and lines asks reason for one component per LapAssist,
 * together with that reason's details. reason picks a translation key per assist kind from the
 * subjects, rules and references found in the details, using zoneName and rule as helpers for zone
 * labels and rule values. Only the RESCUE, HOLD_MODE and OTHER-with-addons keys take the compact
 * ".now" suffix.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.server.WorldRuleText;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.zone.ZoneNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AssistWords {
    /**
     * SEPARATOR is a translation key placed between whole reasons and between zone groups, while
     * LIST_SEPARATOR is literal text placed between items inside one reason.
     */
    public static final String SEPARATOR = "propwash.race.assist.separator";
    public static final String LIST_SEPARATOR = ", ";
    /**
     * Starts with a dot so that it forms one more key segment, for example key + ".failsafe" +
     * ".now".
     */
    public static final String NOW = ".now";

    private AssistWords() {
    }

    /**
     * Empty reasons give an empty component. For three reasons the result is line, separator,
     * line, separator, line.
     */
    public static MutableComponent describe(AssistReasons reasons) {
        MutableComponent items = Component.empty();
        List<MutableComponent> lines = lines(reasons);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                items.append(Component.translatable(SEPARATOR));
            }
            items.append(lines.get(i));
        }
        return items;
    }

    /**
     * Keeps the order of reasons.list() and looks up the details of each reason separately.
     */
    public static List<MutableComponent> lines(AssistReasons reasons) {
        List<MutableComponent> lines = new ArrayList<>();
        for (LapAssist reason : reasons.list()) {
            lines.add(reason(reason, reasons.details(reason)));
        }
        return lines;
    }

    public static MutableComponent reason(LapAssist reason, List<AssistDetail> details) {
        return reason(reason, details, false);
    }

    public static MutableComponent reason(LapAssist reason, List<AssistDetail> details, boolean compact) {
        String key = reason.translationKey();
        String suffix = compact ? NOW : "";
        return switch (reason) {
            case RESCUE -> {
                // The list order sets the priority. If the details hold both "switch" and "key",
                // the result is key + ".switch" + suffix, and "failsafe" beats both.
                for (String kind : List.of("failsafe", "switch", "key")) {
                    if (has(details, kind)) {
                        yield Component.translatable(key + "." + kind + suffix);
                    }
                }
                yield Component.translatable(key + suffix);
            }
            // "position" wins over "altitude". With neither subject present, the bare key is used.
            case HOLD_MODE -> has(details, "position")
                    ? Component.translatable(key + ".position" + suffix)
                    : has(details, "altitude")
                    ? Component.translatable(key + ".altitude" + suffix)
                    : Component.translatable(key + suffix);
            case WORLD_PHYSICS -> {
                MutableComponent rules = Component.empty();
                int count = 0;
                for (AssistDetail detail : details) {
                    Optional<RuleSpec> spec = detail.rule();
                    if (spec.isEmpty()) {
                        continue;
                    }
                    // The post-increment skips the separator only before the first rule. Details
                    // without a rule are left out and are not counted.
                    if (count++ > 0) {
                        rules.append(LIST_SEPARATOR);
                    }
                    rules.append(rule(spec.get(), detail.value()));
                }
                if (count > 0) {
                    yield Component.translatable(key + ".values", rules);
                }
                // Reached only when no detail carries a rule. A "client" subject then selects the
                // ".client" variant.
                yield has(details, "client")
                        ? Component.translatable(key + ".client")
                        : Component.translatable(key);
            }
            case ZONE_PHYSICS -> {
                // Groups rules by detail.reference(), which is the zone id, and keeps zones in
                // first-seen order. Rule A in zone 3, then B in zone 5, then C in zone 3 gives {3:
                // "A, C", 5: "B"}.
                Map<Integer, MutableComponent> rules = new LinkedHashMap<>();
                for (AssistDetail detail : details) {
                    Optional<RuleSpec> spec = detail.rule();
                    if (spec.isEmpty()) {
                        continue;
                    }
                    MutableComponent current = rules.get(detail.reference());
                    if (current == null) {
                        current = Component.empty();
                        rules.put(detail.reference(), current);
                    } else {
                        current.append(LIST_SEPARATOR);
                    }
                    current.append(rule(spec.get(), detail.value()));
                }
                if (rules.isEmpty()) {
                    yield Component.translatable(key);
                }
                if (rules.size() == 1) {
                    Map.Entry<Integer, MutableComponent> entry = rules.entrySet().iterator().next();
                    yield Component.translatable(key + ".values", zoneName(entry.getKey()), entry.getValue());
                }
                // With two or more zones, each zone gets its own ".values" component, and these
                // are joined with SEPARATOR instead of LIST_SEPARATOR.
                MutableComponent scoped = Component.empty();
                int count = 0;
                for (Map.Entry<Integer, MutableComponent> entry : rules.entrySet()) {
                    if (count++ > 0) {
                        scoped.append(Component.translatable(SEPARATOR));
                    }
                    scoped.append(Component.translatable(key + ".values", zoneName(entry.getKey()), entry.getValue()));
                }
                yield scoped;
            }
            case PARTS_MISMATCH -> {
                MutableComponent issues = Component.empty();
                int count = 0;
                for (AssistDetail detail : details) {
                    if (detail.subject().isEmpty()) {
                        continue;
                    }
                    if (count++ > 0) {
                        issues.append(LIST_SEPARATOR);
                    }
                    // Each non-empty subject becomes a build-issue translation key, not literal
                    // text.
                    issues.append(Component.translatable("propwash.build.issue." + detail.subject()));
                }
                yield count > 0 ? Component.translatable(key + ".issues", issues) : Component.translatable(key);
            }
            case GOGGLES_LATENCY -> {
                for (AssistDetail detail : details) {
                    // Only the first "latency" detail is used, with value and reference passed as
                    // the two key arguments.
                    if ("latency".equals(detail.subject())) {
                        yield Component.translatable(key + ".ms", detail.value(), detail.reference());
                    }
                }
                yield Component.translatable(key);
            }
            case OTHER -> {
                MutableComponent addons = Component.empty();
                int count = 0;
                for (AssistDetail detail : details) {
                    if (detail.subject().isEmpty()) {
                        continue;
                    }
                    if (count++ > 0) {
                        addons.append(LIST_SEPARATOR);
                    }
                    // Unlike PARTS_MISMATCH, the subjects here are shown as literal text.
                    addons.append(Component.literal(detail.subject()));
                }
                yield count > 0 ? Component.translatable(key + ".addon" + suffix, addons) : Component.translatable(key);
            }
            default -> Component.translatable(key);
        };
    }

    /**
     * Uses the known zone name as literal text. Otherwise it uses the ZONE_PHYSICS ".unknown" key
     * with the numeric id as its argument.
     */
    public static Component zoneName(int id) {
        return ZoneNames.name(id)
                .map(Component::literal)
                .orElseGet(() -> Component.translatable(LapAssist.ZONE_PHYSICS.translationKey() + ".unknown", id));
    }

    /**
     * Three arguments: the translated rule name, the given value and the rule's default value,
     * both formatted by WorldRuleText.
     */
    public static MutableComponent rule(RuleSpec spec, int value) {
        return Component.translatable(
                "propwash.race.assist.rule_value",
                Component.translatable(spec.translationKey()),
                WorldRuleText.value(spec, value),
                WorldRuleText.value(spec, spec.defaultValue())
        );
    }

    /**
     * Needs an exact subject match and returns at the first hit. Empty details give false.
     */
    private static boolean has(List<AssistDetail> details, String subject) {
        for (AssistDetail detail : details) {
            if (detail.subject().equals(subject)) {
                return true;
            }
        }
        return false;
    }
}
