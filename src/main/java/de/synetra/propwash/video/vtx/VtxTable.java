package de.synetra.propwash.video.vtx;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The discrete power levels of one VTX: what they cost in watts and in link margin.
 *
 * <p><b>The power draw</b> is the rated supply plus a linear slope per watt of RF above or below
 * the rated level. The slopes are labelled assumptions:</p>
 * <ul>
 *   <li>analog: 4.3&nbsp;W/W,</li>
 *   <li>digital: 2.5&nbsp;W/W.</li>
 * </ul>
 *
 * <p>Every calculation over these tables is a paper calculation without guarantee.</p>
 */
public final class VtxTable
{
    /** Default rated power without further information [mW]. */
    public static final int DEFAULT_RATED_MW = 200;

    /** Upper bound of the level values [mW]; larger declared values are skipped. */
    public static final int MAX_MW = 10000;

    /**
     * Maximum number of levels a table keeps. Excess levels are dropped from the bottom, but the
     * rated level always stays.
     */
    public static final int MAX_LEVELS = 8;

    /** Paper slope of the supply line [W/W] for analog VTXs. */
    public static final double ANALOG_SUPPLY_PER_RF = 4.3;

    /** Paper slope of the supply line [W/W] for digital VTXs. */
    public static final double DIGITAL_SUPPLY_PER_RF = 2.5;

    /**
     * Assumed minimum supply of a VTX [W]; also the fallback rated supply when none is given.
     */
    public static final double MIN_SUPPLY_W = 0.25;

    /** Lower bound of the module mass [g], also used when the mass is unknown. */
    public static final double MIN_MASS_G = 1.0;

    /** Default ladders per band [mW]. */
    static final int[] ANALOG_SMALL_LADDER = {25, 100, 200, 400};
    static final int[] ANALOG_LADDER = {25, 200, 400, 800, 1600, 2000};
    static final int[] DIGITAL_LADDER = {25, 100, 400, 700, 1200};

    /** Highest rated analog power that uses the small analog ladder [mW]. */
    static final int SMALL_ANALOG_LIMIT_MW = 400;

    private final boolean digital;
    private final int[] levels;
    private final int ratedIndex;
    private final double ratedSupplyW;
    private final double massGrams;

    private VtxTable(boolean digital, int[] levels, int ratedIndex, double ratedSupplyW,
                     double massGrams)
    {
        this.digital = digital;
        this.levels = levels;
        this.ratedIndex = ratedIndex;
        this.ratedSupplyW = ratedSupplyW;
        this.massGrams = massGrams;
    }

    /**
     * Builds the table.
     *
     * @param digital     true for a digital VTX
     * @param ratedMw     rated power [mW]; defaults to {@link #DEFAULT_RATED_MW} if not positive.
     *                    A rated power outside the ladder is inserted as a level.
     * @param declared    the declared ladder; {@code null}/empty selects the default ladder of
     *                    the band up to the rated power
     * @param ratedSupplyW supply draw at rated power [W]; defaults to {@link #MIN_SUPPLY_W}
     * @param massGrams   module mass [g], at least {@link #MIN_MASS_G}
     */
    public static VtxTable of(boolean digital, int ratedMw, List<Integer> declared,
                              double ratedSupplyW, double massGrams)
    {
        // Non-positive ratings become 200 mW, and larger ones are capped at 10000 mW.
        final int rated = ratedMw > 0 ? Math.min(ratedMw, MAX_MW) : DEFAULT_RATED_MW;
        final TreeSet<Integer> set = new TreeSet<>();
        if (declared != null)
        {
            // Values outside 1..MAX_MW are skipped.
            for (Integer value : declared)
            {
                // The TreeSet sorts and de-duplicates, so a repeated declared level counts once.
                if (value != null && value > 0 && value <= MAX_MW) set.add(value);
            }
        }
        if (set.isEmpty())
        {
            // No usable declared levels: fall back to the band's default ladder up to the rated power.
            for (int value : ladder(digital, rated))
            {
                // Worked example: an analog 600 mW rating uses ANALOG_LADDER trimmed to 25, 200
                // and 400, and 600 is then added below.
                if (value <= rated) set.add(value);
            }
        }
        set.add(rated);
        // Keep at most MAX_LEVELS levels, dropping the lowest ones but never the rated level.
        while (set.size() > MAX_LEVELS)
        {
            // When the rated level is the lowest, the level just above it goes instead. Nine
            // levels shrink to eight this way.
            set.remove(set.first() == rated ? set.higher(rated) : set.first());
        }
        final int[] levels = set.stream().mapToInt(Integer::intValue).toArray();
        // The search always finds the rated level, because it was added to the set above.
        final int index = java.util.Arrays.binarySearch(levels, rated);
        final double supply = Double.isFinite(ratedSupplyW) && ratedSupplyW > 0
                ? ratedSupplyW : MIN_SUPPLY_W;
        final double mass = Double.isFinite(massGrams) ? Math.max(MIN_MASS_G, massGrams) : MIN_MASS_G;
        return new VtxTable(digital, levels, index, supply, mass);
    }

    /** The default ladder of the band; small analog ratings use the small analog ladder. */
    static int[] ladder(boolean digital, int rated)
    {
        if (digital) return DIGITAL_LADDER;
        // A 400 mW analog rating uses the small ladder. A 500 mW rating uses the full one.
        return rated <= SMALL_ANALOG_LIMIT_MW ? ANALOG_SMALL_LADDER : ANALOG_LADDER;
    }

    /** Whether this is a digital VTX. */
    public boolean digital()
    {
        return digital;
    }

    /** Number of levels. */
    public int count()
    {
        return levels.length;
    }

    /** Power of level {@code index} [mW]. */
    public int levelMw(int index)
    {
        return levels[clamp(index)];
    }

    /** Index of the rated power. */
    public int ratedIndex()
    {
        return ratedIndex;
    }

    /** Rated power [mW]. */
    public int ratedMw()
    {
        return levels[ratedIndex];
    }

    /** Index of the maximum level. */
    public int maxIndex()
    {
        return levels.length - 1;
    }

    /** Lowest level [mW]. */
    public int minMw()
    {
        return levels[0];
    }

    /** Highest level [mW]. */
    public int maxMw()
    {
        return levels[levels.length - 1];
    }

    /** Supply draw at rated power [W]. */
    public double ratedSupplyW()
    {
        return ratedSupplyW;
    }

    /** Module mass [g]. */
    public double massGrams()
    {
        return massGrams;
    }

    /** Whether there is more than one level to choose from. */
    public boolean supportsAuto()
    {
        return levels.length > 1;
    }

    /** {@code index} limited to the valid range. */
    public int clamp(int index)
    {
        return Math.max(0, Math.min(levels.length - 1, index));
    }

    /**
     * The level whose POWER is closest to {@code milliwatts}, measured logarithmically.
     *
     * <p>The distance between two levels is a RATIO — doubling is the same step at 25 mW as
     * at 1600 mW — so distances are compared in log space. Exact ties fall to the lower level.
     * A non-positive or non-finite power selects the rated level.</p>
     */
    public int nearestIndex(double milliwatts)
    {
        // `!(milliwatts > 0)` also catches NaN.
        if (!(milliwatts > 0) || !Double.isFinite(milliwatts)) return ratedIndex;
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        final double target = Math.log(milliwatts);
        for (int i = 0; i < levels.length; i++)
        {
            final double distance = Math.abs(Math.log((double) levels[i]) - target);
            // A later level must be closer by more than 1e-9 to win, so ties stay with the lower
            // level. Between 100 and 400 mW, a 200 mW request picks 100 mW.
            if (distance < bestDistance - 1.0e-9)
            {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Power gain relative to the rated level [dB]. Levels below the rated power have negative
     * gains.
     */
    public double gainDb(int index)
    {
        final int i = clamp(index);
        if (i == ratedIndex) return 0;
        // Worked example: 25 mW against a 200 mW rating gives 10 * log10(0.125), about -9.03 dB.
        return 10.0 * Math.log10((double) levels[i] / levels[ratedIndex]);
    }

    /**
     * The range of each level RELATIVE to the rated power: range scales with
     * {@code sqrt(power)}. At the rated power 1.
     */
    public double reachFactor(int index)
    {
        final int i = clamp(index);
        if (i == ratedIndex) return 1;
        // Worked example: 800 mW against a 200 mW rating gives a reach factor of 2.
        return Math.sqrt((double) levels[i] / levels[ratedIndex]);
    }

    /** The range factor of the max level, at least 1. */
    public double maxReachFactor()
    {
        return Math.max(1, reachFactor(maxIndex()));
    }

    /**
     * Supply draw at level {@code index} [W]: rated supply plus the band's slope times the RF
     * difference, floored at the smaller of {@link #MIN_SUPPLY_W} and the rated supply.
     */
    public double supplyW(int index)
    {
        final int i = clamp(index);
        if (i == ratedIndex) return ratedSupplyW;
        final double slope = digital ? DIGITAL_SUPPLY_PER_RF : ANALOG_SUPPLY_PER_RF;
        // Worked example: an analog table rated 200 mW at 2 W draws 2 + 4.3 * 0.6 = 4.58 W at 800
        // mW, and 2 - 4.3 * 0.175, about 1.25 W, at 25 mW.
        final double above = ratedSupplyW + slope * (levels[i] - levels[ratedIndex]) / 1000.0;
        // The floor never exceeds the rated supply, so levels below rated cannot draw more than
        // rated.
        return Math.max(Math.min(MIN_SUPPLY_W, ratedSupplyW), above);
    }

    /** Supply draw relative to the rated power [W]; 0 at rated, negative below it. */
    public double extraW(int index)
    {
        final int i = clamp(index);
        if (i == ratedIndex) return 0;
        return supplyW(i) - ratedSupplyW;
    }

    /**
     * Heat generated at level {@code index} [W]: the conversion waste, {@code supply - RF}.
     */
    public double heatW(int index)
    {
        final int i = clamp(index);
        // Worked example: 4.58 W of supply at 800 mW leaves 3.78 W as heat. Heat is never
        // negative.
        return Math.max(0, supplyW(i) - levels[i] / 1000.0);
    }

    /** All levels in ascending order [mW]. */
    public int[] levels()
    {
        // Returns a copy, so callers cannot change the table's levels.
        return levels.clone();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof VtxTable t
                && t.digital == digital
                && t.ratedIndex == ratedIndex
                && java.util.Arrays.equals(t.levels, levels)
                && Double.compare(t.ratedSupplyW, ratedSupplyW) == 0
                && Double.compare(t.massGrams, massGrams) == 0;
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(levels) * 31 + ratedIndex
                + (digital ? 7 : 0) + Double.hashCode(ratedSupplyW);
    }

    @Override
    public String toString()
    {
        return (digital ? "digital" : "analog") + java.util.Arrays.toString(levels)
                + "@" + levels[ratedIndex];
    }
}
