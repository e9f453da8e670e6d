package de.synetra.propwash.input;

import java.util.Locale;

/** Which flight stick the mouse-X axis drives (Y is always pitch). */
public enum MouseAxis {
    /** X steers roll. The default. */
    ROLL,
    /** X steers yaw. */
    YAW;

    /**
     * Produces keys like propwash.input.mouse.x_axis.roll. Renaming a constant changes its key.
     */
    public String translationKey() {
        return "propwash.input.mouse.x_axis." + this.name().toLowerCase(Locale.ROOT);
    }
}
