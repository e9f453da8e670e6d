/*
 * Stores an optional RGB colour for each of a fixed list of paint slots, where an unset slot means
 * the default colour. The constructor accepts only known slots and alpha-free colours, and it
 * stores entries in SLOTS order. Both with and without build a new map and pass it through the
 * constructor.
 */
package de.synetra.propwash.api.build;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Lackfarben je Platz als RGB ohne Alpha. */
public record PaintSpec(Map<String, Integer> colors) {
    /**
     * The order of this list fixes the order in which stored colours are iterated.
     */
    public static final List<String> SLOTS = List.of(
            "frame", "tpu", "motors", "prop_fl", "prop_fr", "prop_rl", "prop_rr",
            "stack", "battery", "camera", "antenna", "accessories");
    public static final PaintSpec DEFAULT = new PaintSpec(Map.of());

    public PaintSpec {
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>();
        Map<String, Integer> source = Objects.requireNonNullElse(colors, Map.of());
        for (String slot : SLOTS) {
            // A null colour for a known slot is skipped, so that slot counts as unset.
            Integer rgb = source.get(slot);
            if (rgb != null) {
                // Any bit in the top byte is rejected. 0x112233 passes, but 0xFF112233 throws.
                if ((rgb & 0xFF000000) != 0) {
                    throw new IllegalArgumentException("Lackfarbe ist RGB ohne Alpha: "
                            + slot + "=" + Integer.toHexString(rgb));
                }
                copy.put(slot, rgb);
            }
        }
        // Unknown keys are checked only after the slot loop, so a bad colour is reported before an
        // unknown slot.
        for (String key : source.keySet()) {
            if (!SLOTS.contains(key)) {
                throw new IllegalArgumentException("Unbekannter Lack-Platz: " + key);
            }
        }
        colors = Collections.unmodifiableMap(copy);
    }

    public boolean isDefault() {
        return this.colors.isEmpty();
    }

    public Optional<Integer> color(String slot) {
        return Optional.ofNullable(this.colors.get(slot));
    }

    /**
     * The slot name and colour are validated by the constructor, so an unknown slot or a colour
     * with alpha throws here.
     */
    public PaintSpec with(String slot, int rgb) {
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>(this.colors);
        copy.put(slot, rgb);
        return new PaintSpec(copy);
    }

    public PaintSpec without(String slot) {
        if (!this.colors.containsKey(slot)) {
            // Returns the same instance when there is nothing to remove.
            return this;
        }
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>(this.colors);
        copy.remove(slot);
        return new PaintSpec(copy);
    }
}
