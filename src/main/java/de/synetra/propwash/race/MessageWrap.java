package de.synetra.propwash.race;

import de.synetra.propwash.ui.FlowWrap;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Breaks HUD messages into lines no wider than a fractional width, as the OSD font measures
 * them at its scale.
 */
public final class MessageWrap {
    private MessageWrap() {
    }

    /** Word-wraps {@code text} to {@code width}; words too long for a line are cut. */
    public static List<String> wrap(String text, float width, ToDoubleFunction<String> measure) {
        // Rounding the measure up and the width down keeps every line inside the width.
        int limit = (int) Math.floor(width);
        return FlowWrap.lines(text, s -> (int) Math.ceil(measure.applyAsDouble(s)), limit, 0, limit);
    }
}
