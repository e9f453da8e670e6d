package de.synetra.propwash.race.world;

import java.util.Locale;
import java.util.Optional;

/**
 * The known world course variants.
 *
 * <p>Name keys carry the variant so a sign renders the same string for every course of a variant.
 */
public enum WorldCourseVariant {
    FIELD_SLALOM,
    CANYON_RUN,
    FOREST_WEAVE,
    DRONE_ARENA;

    public static final String NAME_PREFIX = "propwash.race.world.";

    public String key() {
        // Locale.ROOT keeps keys independent of the default locale: DRONE_ARENA becomes
        // "drone_arena". Renaming a constant changes both its key and its name key.
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return NAME_PREFIX + key();
    }

    /** Resolves a variant by its key, or empty when no variant has it. */
    public static Optional<WorldCourseVariant> byKey(String key) {
        // Matching is exact and case-sensitive, so "Drone_Arena" resolves to nothing.
        for (WorldCourseVariant variant : values()) {
            if (variant.key().equals(key)) return Optional.of(variant);
        }
        return Optional.empty();
    }
}
