/*
 * Lists the three accessory mount positions, each tied to a fixed lowercase key. byKey maps a key
 * back to its slot without regard to case, and returns empty for null or unknown text.
 */
package de.synetra.propwash.api.part;

import java.util.Locale;
import java.util.Optional;

/**
 * Zubehör-Halterung am Rahmen.
 *
 * <p>Die JSON-Schlüssel sind fix: "top", "bottom", "front".</p>
 */
public enum AccessorySlot {

    /** Halterung oben. */
    TOP("top"),

    /** Halterung unten. */
    BOTTOM("bottom"),

    /** Halterung vorn. */
    FRONT("front");

    private final String key;

    AccessorySlot(final String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    public static Optional<AccessorySlot> byKey(final String key) {
        if (key == null) {
            return Optional.empty();
        }
        // Lower-casing with Locale.ROOT makes "TOP" or "Top" match "top" on every system locale.
        // An unknown key such as "side" falls through to empty.
        final String wanted = key.toLowerCase(Locale.ROOT);
        for (final AccessorySlot slot : values()) {
            if (slot.key.equals(wanted)) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }
}
