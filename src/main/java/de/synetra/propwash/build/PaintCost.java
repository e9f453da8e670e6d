package de.synetra.propwash.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Dye demand of a re-spray: how many dyes of each hue the new paint needs for the
 * slots it changes, plus the freely mixed colours, which can only be satisfied by
 * the closest available dyes. Stripping a slot is free; only colouring costs.
 *
 * @param dyes   needed dyes per hue
 * @param custom colours with no pure dye counterpart, one entry per changed slot;
 *               each is matched to the closest available dye
 * @param changes how many slots actually change
 */
public record PaintCost(Map<String, Integer> dyes, List<Integer> custom, int changes) {

    public static final PaintCost FREE = new PaintCost(Map.of(), List.of(), 0);

    /**
     * Both collections are copied, so later changes by the caller do not leak in. List.copyOf
     * rejects null entries.
     */
    public PaintCost {
        dyes = Collections.unmodifiableMap(new LinkedHashMap<>(dyes));
        custom = List.copyOf(custom);
    }

    /**
     * What it costs to re-spray the drone from {@code from} to {@code to};
     * a missing paint counts as {@link DronePaint#DEFAULT}.
     */
    public static PaintCost of(DronePaint from, DronePaint to) {
        DronePaint before = from == null ? DronePaint.DEFAULT : from;
        DronePaint after = to == null ? DronePaint.DEFAULT : to;
        Map<String, Integer> dyes = new LinkedHashMap<>();
        // Seeding every dye with 0 fixes the map's order to the order of PaintSwatch.dyes(). The
        // zero counts are removed again further down.
        for (PaintSwatch swatch : PaintSwatch.dyes()) dyes.put(swatch.dye(), 0);
        List<Integer> custom = new ArrayList<>();
        int changes = 0;
        for (PaintSlot slot : PaintSlot.values()) {
            OptionalInt next = after.color(slot);
            // OptionalInt equality compares both presence and value. A slot that is unchanged,
            // including one empty before and after, costs nothing and is not counted.
            if (next.equals(before.color(slot))) continue;
            changes++;
            if (next.isEmpty()) continue;     // stripping costs nothing
            var swatch = PaintSwatch.byColor(next.getAsInt());
            if (swatch.isPresent()) dyes.merge(swatch.get().dye(), 1, Integer::sum);
            else custom.add(next.getAsInt());
        }
        dyes.values().removeIf(count -> count == 0);
        // The shared FREE instance is returned only when no slot changes. A strip-only re-spray
        // keeps changes above 0, so it gets its own instance even though free() is true.
        if (dyes.isEmpty() && custom.isEmpty() && changes == 0) return FREE;
        return new PaintCost(dyes, custom, changes);
    }

    /** True when re-spraying needs no dye at all (only stripping, or nothing). */
    public boolean free() { return dyes.isEmpty() && custom.isEmpty(); }

    /** How many dyes in total this re-spray needs. */
    public int total() {
        // Each freely mixed colour costs exactly one dye.
        int total = custom.size();
        for (int count : dyes.values()) total += count;
        return total;
    }

    /**
     * Checks the demand against an inventory: the exact dyes have to be
     * available as they are, each freely mixed colour takes one of the closest
     * remaining dyes. Returns the dyes the re-spray will use up, or empty when
     * the inventory cannot satisfy it.
     */
    public Optional<Map<String, Integer>> plan(Map<String, Integer> available) {
        Map<String, Integer> left = new LinkedHashMap<>();
        for (PaintSwatch swatch : PaintSwatch.dyes()) {
            // Negative stock counts as 0. Dye names that are not in PaintSwatch.dyes() are
            // ignored.
            left.put(swatch.dye(), Math.max(0, available.getOrDefault(swatch.dye(), 0)));
        }
        Map<String, Integer> use = new LinkedHashMap<>();
        for (var entry : dyes.entrySet()) {
            // Exact dyes are claimed before any closest-match choice, so a custom colour cannot
            // use up a dye that an exact match needs. The first shortfall makes the whole plan
            // empty.
            int have = left.getOrDefault(entry.getKey(), 0);
            if (have < entry.getValue()) return Optional.empty();
            left.put(entry.getKey(), have - entry.getValue());
            use.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
        // One closest-match dye per freely mixed colour, taken from what is still left.
        for (int color : custom) {
            String best = null;
            long bestDistance = Long.MAX_VALUE;
            for (PaintSwatch swatch : PaintSwatch.dyes()) {
                if (left.getOrDefault(swatch.dye(), 0) <= 0) continue;
                long distance = PaintSwatch.distance(color, swatch.rgb());
                // The strict comparison gives ties to the swatch that comes first in
                // PaintSwatch.dyes(). Custom colours are matched one at a time in list order, each
                // from the stock still left.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = swatch.dye();
                }
            }
            if (best == null) return Optional.empty();
            left.merge(best, -1, Integer::sum);
            use.merge(best, 1, Integer::sum);
        }
        return Optional.of(Collections.unmodifiableMap(use));
    }
}
