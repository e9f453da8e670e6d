package de.synetra.propwash.api.part;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Was beim Recycling aussteigt: ein Item und seine Menge (0–64).
 */
public record RecycleYield(Identifier item, int count) {

    /** Platzhalter für Teile ohne Recyclingausgabe. */
    public static final RecycleYield NONE = new RecycleYield(Identifier.withDefaultNamespace("air"), 0);

    /**
     * Count may be 0 to 64 inclusive. A count of 0 means no output, as in NONE.
     */
    public RecycleYield {
        Objects.requireNonNull(item, "item");
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("Recycling-Menge muss zwischen 0 und 64 liegen: " + count);
        }
    }

    /**
     * Only the count decides, and the item is ignored.
     */
    public boolean none() {
        return count == 0;
    }
}
