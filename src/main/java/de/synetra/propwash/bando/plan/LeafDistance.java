package de.synetra.propwash.bando.plan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.LongToIntFunction;
import java.util.function.LongUnaryOperator;

/**
 * Leaf distances settled as a relaxation: every leaf starts at the cap and
 * takes one more than its best neighbour until nothing improves.
 */
public final class LeafDistance {

    /**
     * The cap: leaves with no closer support stay at this distance.
     */
    public static final int DECAY = 7;

    private LeafDistance() {
    }

    /**
     * Distances for a set of packed leaf cells. Neighbours outside the set are
     * valued by {@code support}, capped at {@link #DECAY}; the result is keyed by
     * the same packed cells.
     */
    public static Map<Long, Integer> settle(Set<Long> leaves, LongUnaryOperator[] neighbours,
            LongToIntFunction support) {
        Map<Long, Integer> distance = new HashMap<>();
        for (long leaf : leaves) {
            distance.put(leaf, DECAY);
        }

        boolean changed = true;
        // Bounded number of rounds, so the relaxation always ends.
        for (int round = 0; changed && round <= 14; round++) {
            changed = false;
            // Values are written into the map during the pass, so one round can carry an
            // improvement several leaves along.
            for (Map.Entry<Long, Integer> leaf : distance.entrySet()) {
                int best = leaf.getValue();
                for (LongUnaryOperator step : neighbours) {
                    long next = step.applyAsLong(leaf.getKey());
                    Integer inner = distance.get(next);
                    // Cells that are not leaves give their support value, capped at 7. A leaf
                    // beside support 0 gets 1, and its leaf neighbour gets 2.
                    int value = inner != null ? inner : Math.min(DECAY, support.applyAsInt(next));
                    best = Math.min(best, value + 1);
                }
                if (best < leaf.getValue()) {
                    leaf.setValue(best);
                    changed = true;
                }
            }
        }
        return distance;
    }
}
