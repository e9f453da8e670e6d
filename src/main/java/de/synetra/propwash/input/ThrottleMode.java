package de.synetra.propwash.input;

import java.util.Locale;

/** How the throttle axis' travel maps to throttle. */
public enum ThrottleMode {
    /** The full travel spans idle to full throttle. The default. */
    FULL_RANGE,
    /** Only the upper half of the travel counts; the lower half is idle. */
    UPPER_HALF,
    /** The axis is a rate that raises or lowers a held throttle from its centre. */
    INCREMENTAL;

    /**
     * Produces keys like propwash.input.throttle_mode.full_range. Renaming a constant changes its
     * key.
     */
    public String translationKey() {
        return "propwash.input.throttle_mode." + this.name().toLowerCase(Locale.ROOT);
    }

    public String descriptionKey() {
        return translationKey() + ".description";
    }
}
