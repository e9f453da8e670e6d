package de.synetra.propwash.video.vtx;

/**
 * Automatic VTX power selection: picks the lowest level whose link margin reaches the target for
 * the link type, {@value #ANALOG_TARGET_DB} dB for an analog link and {@value #DIGITAL_TARGET_DB} dB
 * for a digital one. Lowering the power additionally needs {@value #DOWN_HYSTERESIS_DB} dB of
 * headroom, so the level does not hunt.
 *
 * <p>The state machine, called every frame of the replay:</p>
 * <ul>
 *   <li><b>Climb</b> once the needed power stays above the current level for
 *       {@link #UP_DELAY_S 250 ms}.</li>
 *   <li><b>Descend</b> one level only when even a lower level keeps a
 *       {@value #DOWN_HYSTERESIS_DB} dB extra margin, and only after
 *       {@link #DOWN_DELAY_S 2 s} of that holding: a momentary wobble must not throw
 *       the link away.</li>
 * </ul>
 */
public final class VtxAuto
{
    /** Target margin of a digital link [dB]. */
    public static final double DIGITAL_TARGET_DB = 10.0;

    /** Target margin of an analog link [dB]. */
    public static final double ANALOG_TARGET_DB = 15.0;

    /** Headroom required before a LOWER level is accepted [dB]. */
    public static final double DOWN_HYSTERESIS_DB = 3.0;

    /** A climb must stay warranted this long before the rung is taken [s]. */
    public static final double UP_DELAY_S = 0.25;

    /** A descent must stay warranted this long before the rung is dropped [s]. */
    public static final double DOWN_DELAY_S = 2.0;

    private int index = -1;
    private double upTimer;
    private double downTimer;

    /** Restarts at {@code index}, with both timers cleared. */
    public void reset(int index)
    {
        this.index = index;
        upTimer = 0;
        downTimer = 0;
    }

    /** The level currently selected, {@code -1} until the first {@link #update}. */
    public int index()
    {
        return index;
    }

    /**
     * Advances the state machine by {@code dt} seconds and returns the selected level.
     *
     * @param ratedMarginDb the link margin at the table's rated power; {@link Double#NaN} holds
     *        the level and clears both timers
     */
    public int update(double dt, double ratedMarginDb, VtxTable table)
    {
        // The first update starts from the rated level.
        if (index < 0) index = table.ratedIndex();
        // Keeps a stored index valid if the table now has fewer levels.
        index = table.clamp(index);
        // A non-finite, zero or negative dt counts as no time, so the timers do not move.
        final double step = Double.isFinite(dt) && dt > 0 ? dt : 0;
        if (Double.isNaN(ratedMarginDb))
        {
            upTimer = downTimer = 0;
            return index;
        }
        final double target = targetDb(table);
        // The lowest level that reaches the target. If it is above the current one, a climb is
        // pending.
        final int up = lowestReaching(table, ratedMarginDb, target);
        if (up > index)
        {
            // Climbing jumps straight to the needed level.
            downTimer = 0;
            upTimer += step;
            if (upTimer >= UP_DELAY_S)
            {
                index = up;
                upTimer = 0;
            }
            return index;
        }
        upTimer = 0;
        // A lower level must reach target plus hysteresis. For a digital link that means 13 dB of
        // margin instead of 10.
        final int down = lowestReaching(table, ratedMarginDb, target + DOWN_HYSTERESIS_DB);
        if (down < index)
        {
            downTimer += step;
            if (downTimer >= DOWN_DELAY_S)
            {
                // Steps down only one level per DOWN_DELAY_S, even when `down` is several levels
                // lower. With dt = 0.5 that takes 4 updates per level.
                index--;
                downTimer = 0;
            }
        }
        else
        {
            // Any update that does not warrant a descent restarts the 2 s wait.
            downTimer = 0;
        }
        return index;
    }

    /** The target margin for this table's link type [dB]. */
    public static double targetDb(VtxTable table)
    {
        return table.digital() ? DIGITAL_TARGET_DB : ANALOG_TARGET_DB;
    }

    /** Lowest level whose margin reaches {@code targetDb}. The top level is the fallback. */
    static int lowestReaching(VtxTable table, double ratedMarginDb, double targetDb)
    {
        for (int i = 0; i < table.count(); i++)
        {
            // Gains below the rated level are negative, so lower levels need more rated margin.
            if (ratedMarginDb + table.gainDb(i) >= targetDb) return i;
        }
        // If no level reaches the target, the top level is returned even though it falls short.
        return table.maxIndex();
    }
}
