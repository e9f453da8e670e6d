package de.synetra.propwash.bando.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The built forms, each belonging to a family and carrying a weight for
 * picking among the variants of that family.
 */
public enum BandoVariant {

    BARN(BandoFamily.FIELD, 3),
    WAREHOUSE(BandoFamily.FIELD, 3),
    FACTORY(BandoFamily.DESERT, 3),
    WATER_TOWER(BandoFamily.DESERT, 2),
    REFINERY(BandoFamily.DESERT, 2),
    COLLAPSED_HALL(BandoFamily.SNOW, 1),
    CONCRETE_FRAME(BandoFamily.JUNGLE, 1),
    /** A jetty reaching from the shore out over the water. */
    PIER(BandoFamily.COAST, 0),
    /** Standing offshore in deeper water. */
    PLATFORM(BandoFamily.COAST, 0),
    MINE_HEAD(BandoFamily.MOUNTAIN, 1),
    SUNKEN_WAREHOUSE(BandoFamily.SWAMP, 1);

    private final BandoFamily family;
    /** Relative odds within the family. */
    private final int weight;

    BandoVariant(BandoFamily family, int weight) {
        this.family = family;
        this.weight = weight;
    }

    public BandoFamily family() {
        return family;
    }

    public int weight() {
        return weight;
    }

    /** The lower-case name of the variant. */
    public String key() {
        // Locale.ROOT keeps the key the same whatever the default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<BandoVariant> byKey(String key) {
        for (BandoVariant variant : values()) {
            // Exact, case-sensitive match; a null key gives empty.
            if (variant.key().equals(key)) {
                return Optional.of(variant);
            }
        }
        return Optional.empty();
    }

    public static List<BandoVariant> of(BandoFamily family) {
        List<BandoVariant> list = new ArrayList<>();
        for (BandoVariant variant : values()) {
            if (variant.family == family) {
                list.add(variant);
            }
        }
        // Declaration order is kept, and pick depends on it; the returned list is unmodifiable.
        return List.copyOf(list);
    }

    /**
     * The variant of {@code family} chosen by {@code roll}, weighted by each
     * variant's weight; the same roll always gives the same variant.
     */
    public static BandoVariant pick(BandoFamily family, int roll) {
        // COAST has only weight-0 variants, so it always takes the even pick below.
        List<BandoVariant> options = of(family);
        int total = 0;
        for (BandoVariant variant : options) {
            // Negative weights count as zero.
            total += Math.max(variant.weight, 0);
        }
        // A family with no variants has size 0 here, and floorMod then throws ArithmeticException.
        if (total <= 0) {
            // every variant weightless: pick evenly instead of a modulo by zero
            return options.get(Math.floorMod(roll, options.size()));
        }
        // Example: FIELD totals 6; roll 4 passes BARN (4 - 3 = 1) and stops at WAREHOUSE; roll -1
        // wraps to 5.
        int r = Math.floorMod(roll, total);
        for (BandoVariant variant : options) {
            r -= Math.max(variant.weight, 0);
            if (r < 0) {
                return variant;
            }
        }
        // Not reached while total > 0, since r starts below the sum it is reduced by.
        return options.getLast();
    }
}
