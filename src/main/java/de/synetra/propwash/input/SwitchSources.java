/*
 * Builds the selectable sources for a switch binding and converts between bindings and choices.
 * choices lists none, the profile's auxiliary axes and then the buttons, and makes sure the
 * current binding appears even when it lies outside those ranges. apply turns a picked choice back
 * into a binding, keeping the earlier settings where it can.
 */
package de.synetra.propwash.input;

import java.util.ArrayList;
import java.util.List;

/** Shared source choices for switch bindings. */
public final class SwitchSources {

    private SwitchSources() {
    }

    /** Selectable source; {@link #NONE} is represented by an unbound source with index -1. */
    public record Choice(SwitchSource source, int index) {

        public static final Choice NONE = new Choice(SwitchSource.NONE, -1);

        /**
         * Normalises the fields so that a null source, or any NONE choice, equals Choice.NONE
         * under record equality, which the contains check in choices relies on.
         */
        public Choice {
            if (source == null) {
                source = SwitchSource.NONE;
            }
            if (source == SwitchSource.NONE) {
                index = -1;
            }
        }
    }

    /* Default microsecond range for newly bound switch axes. */
    public static final int DEFAULT_LOW_US = 1700;
    public static final int DEFAULT_HIGH_US = 2100;

    /** Choices in stable order: none, auxiliary axes, then buttons. */
    public static List<Choice> choices(DeviceProfile profile, int axisCount, int buttonCount,
                                       SwitchAssignment current) {
        List<Choice> choices = new ArrayList<>();
        choices.add(Choice.NONE);
        for (int i : profile.auxAxes(axisCount)) {
            choices.add(new Choice(SwitchSource.AXIS, i));
        }
        for (int i = 0; i < buttonCount; i++) {
            choices.add(new Choice(SwitchSource.BUTTON, i));
        }
        Choice selected = of(current);
        // A current axis outside auxAxes or a button beyond buttonCount is inserted to stay
        // selectable: an axis just after the auxiliary axes, a button at the end. With 2 auxiliary
        // axes and current axis 5, it goes to position 3, ahead of button 0.
        if (!choices.contains(selected)) {
            int position = selected.source() == SwitchSource.AXIS
                    ? 1 + profile.auxAxes(axisCount).length : choices.size();
            choices.add(position, selected);
        }
        return choices;
    }

    /** Selection represented by a binding. */
    public static Choice of(SwitchAssignment binding) {
        return binding.bound() ? new Choice(binding.source, binding.index) : Choice.NONE;
    }

    /** Write a new choice while preserving the user's config on the same source. */
    public static SwitchAssignment apply(SwitchAssignment previous, Choice choice,
                                         SwitchFunction function, boolean gamepadLayout) {
        if (choice.source() == SwitchSource.NONE) {
            return SwitchAssignment.none();
        }
        SwitchAssignment binding;
        // Same source type: the copy keeps the previous ranges and toggle, and only the index
        // changes.
        if (previous.source == choice.source()) {
            binding = previous.copy();
            binding.index = choice.index();
        } else if (choice.source() == SwitchSource.AXIS) {
            binding = SwitchAssignment.axisMicros(choice.index(), DEFAULT_LOW_US, DEFAULT_HIGH_US);
            binding.toggle = previous.bound() ? previous.toggle : false;
        } else {
            binding = SwitchAssignment.button(choice.index(), false);
            // An unbound previous binding latches by default only on a gamepad layout for
            // functions that latch there.
            binding.toggle = previous.bound() ? previous.toggle
                    : gamepadLayout && function.latchesOnGamepad();
        }
        // Applied last, so no branch returns a toggle for a function that cannot toggle.
        if (!function.supportsToggle()) {
            binding.toggle = false;
        }
        return binding;
    }
}
