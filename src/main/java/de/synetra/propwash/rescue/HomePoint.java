package de.synetra.propwash.rescue;

import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Wohin die Drohne heimkehrt, in welcher Dimension, seit wann und aus welcher Quelle.
 *
 * <p>Eine leere Dimension und {@link #UNKNOWN_TIME} stehen für unbekannte Werte, die
 * {@link #resolved} ergänzt.
 */
public record HomePoint(double x, double y, double z, String dimension, long gameTime, Source source) {
    /** Spielzeit nicht bekannt. */
    public static final long UNKNOWN_TIME = -1L;

    /**
     * Null is rejected. An empty dimension is allowed and means unknown.
     */
    public HomePoint {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(source, "source");
    }

    /** Gleiche Koordinaten und Dimension wie {@code other}. */
    public boolean samePlace(HomePoint other) {
        return samePlace(other.x, other.y, other.z, other.dimension);
    }

    /** Gleiche Koordinaten und Dimension, exakt verglichen. */
    public boolean samePlace(double x, double y, double z, String dimension) {
        // Double.compare has no tolerance: NaN equals NaN, and 0.0 differs from -0.0.
        return Double.compare(this.x, x) == 0 && Double.compare(this.y, y) == 0
                && Double.compare(this.z, z) == 0 && this.dimension.equals(dimension);
    }

    /** Derselbe Ort mit neuer Spielzeit und Quelle. */
    public HomePoint stamped(long gameTime, Source source) {
        return new HomePoint(x, y, z, dimension, gameTime, source);
    }

    /**
     * Ergänzt eine leere Dimension und eine unbekannte Spielzeit durch die übergebenen Werte.
     */
    public HomePoint resolved(String dimension, long now) {
        // Any negative game time counts as unknown, not only UNKNOWN_TIME.
        return new HomePoint(x, y, z, this.dimension.isEmpty() ? dimension : this.dimension,
                gameTime < 0 ? now : gameTime, source);
    }

    /** Wie der Heimpunkt gesetzt wurde. */
    public enum Source {
        ARM,
        MANUAL,
        PILOT,
        COMMAND;

        /**
         * A cached array, so lookups do not copy values() each time.
         */
        private static final Source[] VALUES = values();

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Alles außer Befehlen stammt vom Piloten. */
        public boolean fromPilot() {
            return this != COMMAND;
        }

        /** Quelle zur Kennung, oder null. */
        public static @Nullable Source byId(String id) {
            for (Source source : VALUES) {
                if (source.id().equals(id)) {
                    return source;
                }
            }
            return null;
        }

        /** Quelle zur Ordnungszahl, oder null außerhalb des Bereichs. */
        public static @Nullable Source byOrdinal(int ordinal) {
            // The ordinal is the declaration position, so reordering constants changes the
            // mapping.
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
        }
    }
}
