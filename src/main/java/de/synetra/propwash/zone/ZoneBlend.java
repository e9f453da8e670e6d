package de.synetra.propwash.zone;

import de.synetra.propwash.race.AssistDetail;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rule values the controller flies with, blended through zone crossings.
 *
 * <p>Each zone's weight slides between 0 and 1 over its transition time. Zones
 * are applied in ascending zone order, an old fading version before the current
 * one. The controller reads {@link #value}, the HUD reads {@link #details}.</p>
 */
public final class ZoneBlend {
    /** Rules whose values slide through transitions. */
    public static final List<RuleSpec> BLENDED = List.of(WorldRuleSpecs.GRAVITY_SCALE, WorldRuleSpecs.WIND);

    /**
     * Within one zone the fading old version sorts before the current one, because false sorts
     * before true.
     */
    private static final Comparator<Entry> ORDER = Comparator.<Entry, Zone>comparing(entry -> entry.zone, ZoneResolver.ASCENDING)
        .thenComparing(entry -> !entry.fading);

    private final Map<Integer, Entry> live = new HashMap<>();
    private final List<Entry> fading = new ArrayList<>();
    private final List<Entry> ordered = new ArrayList<>();

    private static final class Entry {
        private Zone zone;
        private double weight;
        private boolean inside;
        private final boolean fading;

        private Entry(Zone zone, boolean fading) {
            this.zone = zone;
            this.fading = fading;
        }
    }

    public void clear() {
        live.clear();
        fading.clear();
        ordered.clear();
    }

    /**
     * Advances the blend by one frame.
     *
     * <p>When a zone with weight changes its overrides, its old version fades out
     * on its own while the new one slides in from zero. Zones missing from
     * {@code sameDimension} count as left and fade out.</p>
     *
     * @param sameDimension the player's current world's zones, in any order
     */
    public void advance(Collection<Zone> sameDimension, ZoneResolution resolution, double delta, boolean instant) {
        // A zone the player is not inside gets no entry, so weights only start growing on entry.
        Set<Integer> inside = new HashSet<>();
        for (Zone zone : resolution.inside()) {
            inside.add(zone.id());
        }
        Set<Integer> present = new HashSet<>();
        for (Zone zone : sameDimension) {
            present.add(zone.id());
            Entry entry = live.get(zone.id());
            if (entry == null) {
                if (!inside.contains(zone.id())) {
                    continue;
                }
                entry = new Entry(zone, false);
                live.put(zone.id(), entry);
            } else if (!instant && entry.weight > 0 && zone.transitionTenths() > 0) {
                if (!entry.zone.overrides().equals(zone.overrides())) {
                    Entry old = new Entry(entry.zone, true);
                    old.weight = entry.weight;
                    fading.add(old);
                    entry.weight = 0;
                }
            }
            // Always refreshed, so box and transition edits reach a tracked entry even without a
            // swap.
            entry.zone = zone;
            entry.inside = inside.contains(zone.id());
        }
        double dt = Double.isFinite(delta) && delta > 0 ? delta : 0;
        Iterator<Map.Entry<Integer, Entry>> iterator = live.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // A zone gone from the list, whether deleted or in another world, fades out using its
            // last known transition.
            if (!present.contains(entry.zone.id())) {
                entry.inside = false;
            }
            step(entry, dt, instant);
            // Dropped only once outside and fully faded; a zone still inside stays even at weight
            // 0.
            if (!entry.inside && entry.weight <= 0) {
                iterator.remove();
            }
        }
        // Fading entries are never inside, so each one only ever falls towards zero.
        fading.removeIf(entry -> {
            step(entry, dt, instant);
            return entry.weight <= 0;
        });
        ordered.clear();
        ordered.addAll(fading);
        ordered.addAll(live.values());
        ordered.sort(ORDER);
    }

    private static void step(Entry entry, double dt, boolean instant) {
        double target = entry.inside ? 1 : 0;
        double transition = entry.zone.transitionSeconds();
        if (instant || transition <= 0) {
            entry.weight = target;
        } else if (entry.weight < target) {
            // Linear slide: with a 0.5 s transition, a 0.05 s frame adds 0.1.
            entry.weight = Math.min(target, entry.weight + dt / transition);
        } else if (entry.weight > target) {
            entry.weight = Math.max(target, entry.weight - dt / transition);
        }
    }

    /**
     * The value to fly with: the world's number, pulled towards each overriding
     * zone in order by its weight. A fully weighted zone replaces what came before.
     */
    public double value(RuleSpec rule, PhysicsRules world) {
        double value = world.value(rule);
        for (Entry entry : ordered) {
            if (entry.weight <= 0 || !entry.zone.overrides(rule)) {
                continue;
            }
            double target = entry.zone.value(rule, world.value(rule));
            // Linear pull, e.g. world 10, target 20 at weight 0.25 gives 12.5. A later zone at
            // full weight discards everything before it.
            value = entry.weight >= 1 ? target : value + (target - value) * entry.weight;
        }
        return value;
    }

    /**
     * The assists currently acting on each blended rule, for the HUD.
     *
     * <p>The world's value counts unless a fully weighted zone replaces it; zones
     * from the last fully weighted one on count unless they are race legal. Only
     * values that differ from the rule's default are listed.</p>
     */
    public List<AssistDetail> details(PhysicsRules world) {
        List<AssistDetail> out = new ArrayList<>();
        List<Zone> shares = new ArrayList<>();
        for (RuleSpec rule : BLENDED) {
            shares.clear();
            boolean worldShare = true;
            for (Entry entry : ordered) {
                if (entry.weight <= 0 || !entry.zone.overrides(rule)) {
                    continue;
                }
                if (entry.weight >= 1) {
                    // A fully weighted zone hides the world and every earlier zone, so only it and
                    // later ones are listed.
                    shares.clear();
                    worldShare = false;
                }
                shares.add(entry.zone);
            }
            int worldValue = world.value(rule);
            if (worldShare && worldValue != rule.defaultValue()) {
                out.add(AssistDetail.rule(rule, worldValue));
            }
            for (Zone zone : shares) {
                int value = zone.value(rule, worldValue);
                if (!zone.raceLegal() && value != rule.defaultValue()) {
                    out.add(AssistDetail.zone(zone.id(), rule, value));
                }
            }
        }
        return out;
    }

    /** The fade weight of a live zone, 0 if it is not tracked. */
    public double weight(int zoneId) {
        // Only live entries are looked up, so an old version that is still fading reports nothing
        // here.
        Entry entry = live.get(zoneId);
        return entry == null ? 0 : entry.weight;
    }

    /**
     * True once nothing is fading and every live weight sits at its target:
     * full inside, zero outside.
     */
    public boolean settled() {
        if (!fading.isEmpty()) {
            return false;
        }
        for (Entry entry : live.values()) {
            // Exact comparison holds because step clamps the weight onto its target.
            if (entry.weight != (entry.inside ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }
}
