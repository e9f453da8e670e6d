package de.synetra.propwash.video.vtx;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The VTX power choices that live in the tune map rather than in the VTX profile: the selected
 * power, whether automatic power control drives it and the low-power-when-disarmed mode.
 *
 * <p>Single source of truth: callers edit these keys through THESE helpers rather than
 * open-coding them.</p>
 */
public final class VtxPowerSettings
{
    /** Selected output power [mW]. Absent = rated power. */
    public static final String POWER = "vtx.powerMw";
    /** Automatic power: 0/1. Mutually exclusive with a manual power. */
    public static final String AUTO = "vtx.powerAuto";
    /** Low power mode: 0 off, 1 while disarmed, 2 until armed. */
    public static final String LOW_POWER = "vtx.lowPowerDisarm";

    /** All three, in stable order. */
    public static final List<String> KEYS = List.of(POWER, AUTO, LOW_POWER);

    /** Low power mode values: 0 off, 1 while disarmed, 2 until armed. */
    public enum LowPower
    {
        OFF, DISARMED, UNTIL_ARMED;

        /** Decodes a stored value, treating an out-of-range one as off. */
        public static LowPower of(float value)
        {
            // Rounds to the nearest code: 1.4 decodes as DISARMED, while 2.6 rounds to 3 and
            // decodes as OFF.
            final int v = Math.round(value);
            return v == 1 ? DISARMED : v == 2 ? UNTIL_ARMED : OFF;
        }
    }

    private VtxPowerSettings()
    {
    }

    public static boolean isKey(String key)
    {
        return POWER.equals(key) || AUTO.equals(key) || LOW_POWER.equals(key);
    }

    /**
     * What the VTX is set to: whether automatic control is active and the selected level index.
     * Without a manual power this is the table's rated level.
     */
    public record Selection(boolean auto, int index)
    {
    }

    /** Resolves the tune map to one {@link Selection}. */
    public static Selection selection(Map<String, Float> tune, VtxTable table)
    {
        if (!manual(tune))
        {
            // Without a manual power, auto is reported whenever the table has more than one level,
            // whether or not the AUTO key is set.
            return new Selection(table.supportsAuto(), table.ratedIndex());
        }
        // manual() has already shown POWER to be present and finite.
        return new Selection(false, table.nearestIndex(tune.get(POWER)));
    }

    public static boolean manual(Map<String, Float> tune)
    {
        final Float mw = tune.get(POWER);
        // An active AUTO overrides a stored power. Values below 1 mW count as no manual power.
        return !auto(tune) && mw != null && Float.isFinite(mw) && mw >= 1;
    }

    public static boolean auto(Map<String, Float> tune)
    {
        final Float v = tune.get(AUTO);
        // Any finite value of 0.5 or more counts as on.
        return v != null && Float.isFinite(v) && v >= 0.5F;
    }

    public static LowPower lowPower(Map<String, Float> tune)
    {
        final Float v = tune.get(LOW_POWER);
        return v == null || !Float.isFinite(v) ? LowPower.OFF : LowPower.of(v);
    }

    /** Pins a manual level and drops automatic control; a non-positive level removes the pin. */
    public static Map<String, Float> withLevel(Map<String, Float> tune, int milliwatts)
    {
        // Each helper returns a new sorted map and leaves `tune` unmodified.
        final TreeMap<String, Float> next = new TreeMap<>(tune);
        next.remove(AUTO);
        // Stored powers are capped at VtxTable.MAX_MW.
        if (milliwatts > 0) next.put(POWER, (float) Math.min(milliwatts, VtxTable.MAX_MW));
        else next.remove(POWER);
        return next;
    }

    /** Hands the level to automatic control; the manual pin goes. */
    public static Map<String, Float> withAuto(Map<String, Float> tune)
    {
        final TreeMap<String, Float> next = new TreeMap<>(tune);
        next.remove(POWER);
        next.put(AUTO, 1F);
        return next;
    }

    public static Map<String, Float> withLowPower(Map<String, Float> tune, LowPower mode)
    {
        final TreeMap<String, Float> next = new TreeMap<>(tune);
        if (mode == LowPower.OFF) next.remove(LOW_POWER);
        else next.put(LOW_POWER, (float) mode.ordinal());
        return next;
    }

    /**
     * The next manual step up, wrapping to automatic after the top level when the table supports
     * it. From automatic it starts again at the bottom.
     */
    public static Map<String, Float> next(Map<String, Float> tune, VtxTable table)
    {
        final Selection current = selection(tune, table);
        // From automatic, the cycle restarts at the lowest level.
        if (current.auto()) return withLevel(tune, table.levelMw(0));
        if (current.index() >= table.maxIndex())
            return table.supportsAuto() ? withAuto(tune) : withLevel(tune, table.levelMw(0));
        return withLevel(tune, table.levelMw(current.index() + 1));
    }

    /**
     * Copies the valid VTX keys of {@code from} into {@code to}, leaving everything else in
     * {@code to} intact.
     */
    public static void copyClean(Map<String, Float> from, Map<String, Float> to)
    {
        final Float power = from.get(POWER);
        if (power != null && Float.isFinite(power) && power >= 1)
            to.put(POWER, (float) Math.min(Math.round(power), VtxTable.MAX_MW));
        // Keys that are absent or invalid in `from` are not removed from `to`.
        if (auto(from)) to.put(AUTO, 1F);
        final LowPower low = lowPower(from);
        if (low != LowPower.OFF) to.put(LOW_POWER, (float) low.ordinal());
    }
}
