package de.synetra.propwash.interact;

import java.util.List;

/**
 * Pure arithmetic for what the drone can carry.
 */
public final class CargoPlan {
    private CargoPlan() {}

    /**
     * One kind of carried item, by key: its per-item grams, how many there are, and its stack ceiling.
     */
    public record Load(String key, double gramsEach, int count, int maxStack) {
        public double grams() {return gramsEach * count;}
    }

    /**
     * Total grams of everything in {@code cargo}.
     */
    public static double totalGrams(List<Load> cargo) {
        double sum = 0;
        for (Load load : cargo) sum += load.grams();
        return sum;
    }

    /**
     * How many of {@code offered} can be taken on board: limited by the grams left under {@code capacityGrams}, and by room in stacks of the same key plus the stacks still free up to {@code maxStacks}.
     */
    public static int takeable(List<Load> cargo, Load offered, double capacityGrams, int maxStacks) {
        // The negated comparison also rejects a NaN capacity.
        if (offered.count() <= 0 || !(capacityGrams > 0)) return 0;
        double free = capacityGrams - totalGrams(cargo);
        if (free <= 0) return 0;
        // A 1 mg floor keeps the division finite for weightless items.
        double each = Math.max(offered.gramsEach(), 1.0e-3);
        // The epsilon counts near-exact fits. For example, 0.3 / 0.1 is 2.9999999999999996, which
        // would otherwise floor to 2 instead of 3.
        long byWeight = (long) Math.floor(free / each + 1.0e-9);
        long room = 0;
        int stacks = 0;
        for (Load load : cargo) {
            // Every load takes a stack slot, even when it is full.
            stacks++;
            if (load.key().equals(offered.key())) room += Math.max(0, load.maxStack() - load.count());
        }
        // For example, maxStacks 4 with 3 loads and a 64-item stack adds 64 of room.
        room += (long) Math.max(0, maxStacks - stacks) * Math.max(1, offered.maxStack());
        // Clamping to count before the cast keeps the result within int range.
        return (int) Math.max(0, Math.min(offered.count(), Math.min(byWeight, room)));
    }

}
