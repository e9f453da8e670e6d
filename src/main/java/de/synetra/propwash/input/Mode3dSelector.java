package de.synetra.propwash.input;

import org.jspecify.annotations.Nullable;

/**
 * The 3D mode selection as session state: toggled by a key or set from a mapped switch bit.
 * Whichever source changed the selection last owns it; the selection only takes effect when
 * nothing {@link #block blocks} it.
 */
public final class Mode3dSelector {
    /** What blocks the selection: first match wins. */
    public enum Block {
        /** Nothing blocks: the selection is active. */
        NONE,
        /** 3D mode is not unlocked. */
        LOCKED,
        /** 3D mode is not allowed. */
        FORBIDDEN,
        /** Rescue is active. */
        RESCUE
    }

    /** Who last set the selection. */
    public enum Source {
        /** Neither since the last {@link #reset()}. */
        DEFAULT,
        /** The mode3d key. */
        KEY,
        /** A mapped switch. */
        SWITCH
    }

    /**
     * Starts unselected and owned by nobody, the same state reset() restores.
     */
    private boolean selected;
    private Mode3dSelector.Source source = Mode3dSelector.Source.DEFAULT;
    // null: the switch was unreadable or not observed since the last reset
    private @Nullable Boolean lastSwitch;

    /** The stored selection: applied only when nothing blocks it. */
    public boolean selected() {
        return this.selected;
    }

    public Mode3dSelector.Source source() {
        return this.source;
    }

    /** The switch as last observed (null if unreadable or before the first observation). */
    public @Nullable Boolean lastSwitch() {
        return this.lastSwitch;
    }

    /** Reads the mode3d bit from the switch values; null when that bit isn't readable. */
    public static @Nullable Boolean fromSwitches(int values, int detection) {
        // Without the MODE_3D bit in the detection mask the value bits are not consulted, and the
        // result is null.
        if (!SwitchEvaluator.isSet(detection, SwitchFunction.MODE_3D)) {
            return null;
        }
        return SwitchEvaluator.isSet(values, SwitchFunction.MODE_3D);
    }

    /**
     * Applies this tick's switch state and reports whether the selection changed. Only a change of
     * the switch moves the selection; when the switch becomes unreadable, a selection it set falls
     * back to the default.
     */
    public boolean observe(boolean device, int values, int detection) {
        // Without a device the switch memory is kept. Coming back with the switch in the same
        // position is therefore not a change and does not undo a key toggle.
        if (!device) {
            return false;
        }
        Boolean arm = Mode3dSelector.fromSwitches(values, detection);
        // Edge-triggered. An unchanged reading, including one that stays unreadable, leaves the
        // selection alone, so a key toggle lasts until the switch actually moves.
        if (arm == null ? this.lastSwitch == null : arm.equals(this.lastSwitch)) {
            return false;
        }
        this.lastSwitch = arm;
        // When the switch becomes unreadable, only a selection the switch owns is cleared. A
        // selection set by the key survives.
        return arm != null ? this.set(arm, Mode3dSelector.Source.SWITCH)
                : this.source == Mode3dSelector.Source.SWITCH && this.set(false, Mode3dSelector.Source.DEFAULT);
    }

    /** The selection {@link #observe} would leave for these switch values, without changing anything. */
    public boolean preview(boolean device, int values, int detection) {
        if (!device) {
            return this.selected;
        }
        Boolean arm = Mode3dSelector.fromSwitches(values, detection);
        if (arm == null ? this.lastSwitch == null : arm.equals(this.lastSwitch)) {
            return this.selected;
        }
        // Mirrors the branches of observe; the two must change together. Going unreadable previews
        // false for a switch-owned selection and the current selection otherwise.
        return arm != null ? arm : this.source != Mode3dSelector.Source.SWITCH && this.selected;
    }

    /** Flips the selection from the key. */
    public boolean toggle() {
        // The key takes ownership even from the switch. The switch regains it only on its next
        // change.
        this.set(!this.selected, Mode3dSelector.Source.KEY);
        return this.selected;
    }

    /** True when a key toggle currently overrides an unchanged, readable switch. */
    public boolean keyOverridesSwitch(boolean device, int values, int detection) {
        Boolean arm = device ? Mode3dSelector.fromSwitches(values, detection) : null;
        // Example: the switch reads true and has not changed, but the key toggled to false, so
        // this returns true.
        return this.source == Mode3dSelector.Source.KEY && arm != null && arm.equals(this.lastSwitch)
                && arm != this.selected;
    }

    /** Clears the selection and the switch memory. */
    public void reset() {
        this.selected = false;
        this.source = Mode3dSelector.Source.DEFAULT;
        this.lastSwitch = null;
    }

    /** Why the selection is dormant; NONE means it applies. */
    public static Mode3dSelector.Block block(boolean keyboardPlay, boolean altitudeHoldAllowed, boolean rescueActive) {
        // Checked in the order LOCKED, FORBIDDEN, RESCUE. Only the first reason is reported.
        if (!keyboardPlay) {
            return Mode3dSelector.Block.LOCKED;
        }
        if (!altitudeHoldAllowed) {
            return Mode3dSelector.Block.FORBIDDEN;
        }
        return rescueActive ? Mode3dSelector.Block.RESCUE : Mode3dSelector.Block.NONE;
    }

    /** Whether 3D mode is selected and nothing blocks it. */
    public boolean active(boolean keyboardPlay, boolean altitudeHoldAllowed, boolean rescueActive) {
        return this.selected
                && Mode3dSelector.block(keyboardPlay, altitudeHoldAllowed, rescueActive) == Mode3dSelector.Block.NONE;
    }

    /**
     * The owner is updated even when the value stays the same. The result reports only a change of
     * value.
     */
    private boolean set(boolean value, Mode3dSelector.Source by) {
        boolean changed = value != this.selected;
        this.selected = value;
        this.source = by;
        return changed;
    }
}
