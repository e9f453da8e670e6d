package de.synetra.propwash.input;

import de.synetra.propwash.sim.StabMode;

import org.jspecify.annotations.Nullable;

/** Stab-mode selection from the mode key and the mapped mode switches. */
public final class FlightModeSelector {

    /** What last set the current mode. */
    public enum Source {
        /** Startup, reset, or the fall back to acro after the mode switches stop selecting. */
        DEFAULT,
        /** A mode was picked by key. */
        KEY,
        /** A mapped mode switch selected it. */
        SWITCH
    }

    private StabMode mode = StabMode.ACRO;
    private Source source = Source.DEFAULT;
    private @Nullable StabMode lastSwitch;

    public StabMode mode() { return mode; }

    public Source source() { return source; }

    /** The mode the mode switches selected at the last observation, null when none were mapped. */
    public @Nullable StabMode lastSwitch() { return lastSwitch; }

    /**
     * The mode the mapped mode switches select: angle wins over horizon, neither
     * selects acro, null when no mode switch is mapped at all.
     */
    public static @Nullable StabMode fromSwitches(int active, int readable) {
        // No readable angle or horizon switch means "no opinion", null, unlike acro.
        if (!SwitchEvaluator.isSet(readable, SwitchFunction.ANGLE) && !SwitchEvaluator.isSet(readable, SwitchFunction.HORIZON)) return null;
        if (SwitchEvaluator.isSet(active, SwitchFunction.ANGLE)) return StabMode.ANGLE;
        return SwitchEvaluator.isSet(active, SwitchFunction.HORIZON) ? StabMode.HORIZON : StabMode.ACRO;
    }

    /** One key press's cycle step along the ordered modes. */
    public static StabMode next(StabMode mode) {
        return switch (mode) {
            case ACRO -> StabMode.ANGLE;
            case ANGLE -> StabMode.HORIZON;
            case HORIZON -> StabMode.ACRO;
        };
    }

    /**
     * Act on changes of the mapped mode switches. Only a change of the mode the
     * switches select fires, so a key pick holds until the switches change; when
     * no mode switch is mapped any more, a mode set by switch drops back to acro.
     *
     * @return whether the mode changed
     */
    public boolean observe(boolean device, int active, int readable) {
        if (!device) return false;
        StabMode fromSwitches = fromSwitches(active, readable);
        // Only a change in the selected mode fires. Unchanged switches never override a key pick.
        if (fromSwitches == lastSwitch) return false;
        lastSwitch = fromSwitches;
        if (fromSwitches != null) return set(fromSwitches, Source.SWITCH);
        // A key or default mode survives the switches becoming unmapped. Only a switch-set mode
        // falls back to acro.
        return source == Source.SWITCH && set(StabMode.ACRO, Source.DEFAULT);
    }

    /** The mode {@link #observe} would switch to, without acting on it. */
    public StabMode preview(boolean device, int active, int readable) {
        // This mirrors observe() without mutating state; keep the two in step.
        if (!device) return mode;
        StabMode fromSwitches = fromSwitches(active, readable);
        if (fromSwitches == lastSwitch) return mode;
        if (fromSwitches != null) return fromSwitches;
        return source == Source.SWITCH ? StabMode.ACRO : mode;
    }

    /** Pick a mode by key. */
    public void select(StabMode next) {
        set(next, Source.KEY);
    }

    /**
     * Cycle to the next mode. Source is key, which holds until the mapped mode
     * switches change.
     */
    public StabMode cycle() {
        select(next(mode));
        return mode;
    }

    /**
     * Seed the keyboard's starting mode and forget the last switch state, so the
     * mapped mode switches act on their next observation.
     */
    public void startKeyboard(boolean angle) {
        set(angle ? StabMode.ANGLE : StabMode.ACRO, Source.DEFAULT);
        // Cleared after set(), so the next observe() with a mapped switch fires even if its mode
        // equals the last one. While none are mapped, null equals null and nothing fires.
        lastSwitch = null;
    }

    /** Whether a key pick currently differs from the mode the unchanged mode switches select. */
    public boolean keyOverridesSwitch(boolean device, int active, int readable) {
        StabMode fromSwitches = device ? fromSwitches(active, readable) : null;
        // True only while the switch selection is unchanged since the last observe().
        return source == Source.KEY && fromSwitches != null && fromSwitches == lastSwitch && fromSwitches != mode;
    }

    /** Back to the state of a fresh selector: acro, the default, nothing tracked. */
    public void reset() {
        mode = StabMode.ACRO;
        source = Source.DEFAULT;
        lastSwitch = null;
    }

    private boolean set(StabMode next, Source from) {
        // The source is updated even when the mode is unchanged.
        boolean changed = next != mode;
        mode = next;
        source = from;
        return changed;
    }
}
