package de.synetra.propwash.input;

import java.util.Locale;

/** Whether mouse flight holds the sticks where the mouse left them or returns them as a rate. */
public enum MouseMode {
    /** Holds the sticks in self-levelling modes and flies rates in acro. The default. */
    AUTO,
    /** Always holds the sticks. */
    HOLD,
    /** Never holds: mouse motion is a rate and the sticks return to centre. */
    RATE;

    /**
     * Produces keys like propwash.input.mouse.mode.auto. Renaming a constant changes its key.
     */
    public String translationKey() {
        return "propwash.input.mouse.mode." + this.name().toLowerCase(Locale.ROOT);
    }

    public String descriptionKey() {
        return translationKey() + ".description";
    }

    /** Whether the axes are held in a flight mode that does ({@code selfLevel}) or does not level. */
    public boolean holds(boolean selfLevel) {
        return switch (this) {
            case AUTO -> selfLevel;
            case HOLD -> true;
            case RATE -> false;
        };
    }
}
