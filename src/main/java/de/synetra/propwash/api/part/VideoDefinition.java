/*
 * Describes a video system part as an immutable record. Its compact constructor requires id,
 * basics and link, checks latency, range, image quality, camera width and transmitter power, plus
 * field of view and power draw when present. It also validates the list of selectable power
 * levels. Two shorter constructors chain into it and pass an empty power draw and an empty level
 * list. The nested Builder gathers values with chained setters and defaults, uses -1 for unset
 * required numbers and leaves all range checks to the constructor. kind() reports VIDEO.
 */
package de.synetra.propwash.api.part;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Videosystem: Kamera und Sender mit Latenz, Reichweite und Bildqualität.
 *
 * @param link              analog oder digital
 * @param latencyMs         Latenz in ms (1–500)
 * @param rangeBlocks       Basisreichweite in Blöcken (16–20000)
 * @param imageQuality      Bildqualität, größer als 0 und höchstens 1
 * @param cameraWidthMm     Kamerabreite in mm (8–40)
 * @param vtxPowerMw        Sendeleistung in mW
 * @param vtxLevelsMw       wählbare Leistungsstufen, aufsteigend,
 *                          in mW (höchstens {@link #MAX_VTX_LEVELS}, enthält
 *                          {@code vtxPowerMw})
 */
public record VideoDefinition(
        Identifier id,
        PartBasics basics,
        VideoLink link,
        int latencyMs,
        int rangeBlocks,
        double imageQuality,
        double cameraWidthMm,
        OptionalDouble cameraFovDeg,
        int vtxPowerMw,
        OptionalDouble powerW,
        List<Integer> vtxLevelsMw
) implements PartDefinition {

    /** Höchstzahl der Leistungsstufen. */
    public static final int MAX_VTX_LEVELS = 8;

    /**
     * Delegates to the ten-argument constructor with no power draw, and that constructor in turn
     * supplies an empty level list.
     */
    public VideoDefinition(Identifier id, PartBasics basics, VideoLink link,
                           int latencyMs, int rangeBlocks, double imageQuality,
                           double cameraWidthMm, OptionalDouble cameraFovDeg, int vtxPowerMw) {
        this(id, basics, link, latencyMs, rangeBlocks, imageQuality,
                cameraWidthMm, cameraFovDeg, vtxPowerMw, OptionalDouble.empty());
    }

    public VideoDefinition(Identifier id, PartBasics basics, VideoLink link,
                           int latencyMs, int rangeBlocks, double imageQuality,
                           double cameraWidthMm, OptionalDouble cameraFovDeg,
                           int vtxPowerMw, OptionalDouble powerW) {
        this(id, basics, link, latencyMs, rangeBlocks, imageQuality,
                cameraWidthMm, cameraFovDeg, vtxPowerMw, powerW, List.of());
    }

    public VideoDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        Objects.requireNonNull(link, "link");
        cameraFovDeg = Objects.requireNonNullElse(cameraFovDeg, OptionalDouble.empty());
        if (latencyMs < 1 || latencyMs > 500) {
            throw new IllegalArgumentException(id + ": Latenz muss zwischen 1 und 500 ms liegen: " + latencyMs);
        }
        if (rangeBlocks < 16 || rangeBlocks > 20_000) {
            throw new IllegalArgumentException(id + ": Reichweite muss zwischen 16 und 20000 Blöcken liegen: " + rangeBlocks);
        }
        // The negated ranges here and below reject NaN as well as out-of-range values.
        if (!(imageQuality > 0.0 && imageQuality <= 1.0)) {
            throw new IllegalArgumentException(id + ": Bildqualität muss größer als 0 und höchstens 1 sein: " + imageQuality);
        }
        if (!(cameraWidthMm >= 8.0 && cameraWidthMm <= 40.0)) {
            throw new IllegalArgumentException(id + ": Kamerabreite muss zwischen 8 und 40 mm liegen: " + cameraWidthMm);
        }
        if (cameraFovDeg.isPresent()
                && (!(cameraFovDeg.getAsDouble() >= 60.0) || !(cameraFovDeg.getAsDouble() <= 180.0))) {
            throw new IllegalArgumentException(id + ": Kamera-Sichtfeld muss zwischen 60 und 180 Grad liegen: "
                    + cameraFovDeg.getAsDouble());
        }
        // Zero transmitter power is allowed here; it only conflicts with a non-empty level list.
        if (vtxPowerMw < 0 || vtxPowerMw > 10_000) {
            throw new IllegalArgumentException(id + ": Sendeleistung ungültig: " + vtxPowerMw);
        }
        powerW = Objects.requireNonNullElse(powerW, OptionalDouble.empty());
        if (powerW.isPresent()
                && (!(powerW.getAsDouble() >= 0.1) || !(powerW.getAsDouble() <= 60.0))) {
            throw new IllegalArgumentException(id + ": Leistungsaufnahme muss zwischen 0,1 und 60 W liegen: "
                    + powerW.getAsDouble());
        }

        // List.copyOf yields an unmodifiable list and throws on null elements, so later changes to
        // the caller's list do not reach the record; null becomes an empty list, which skips every
        // level check.
        vtxLevelsMw = vtxLevelsMw == null ? List.of() : List.copyOf(vtxLevelsMw);
        if (!vtxLevelsMw.isEmpty()) {
            // Ohne Sendeleistung gibt es keine Stufen
            // Stufen müssen aufsteigend sein
            // Die aktuelle Sendeleistung muss in den Stufen stehen
            if (vtxPowerMw <= 0) {
                throw new IllegalArgumentException(id + ": Leistungsstufen brauchen eine Sendeleistung (vtx_power_mw)");
            }
            if (vtxLevelsMw.size() > MAX_VTX_LEVELS) {
                throw new IllegalArgumentException(id + ": höchstens " + MAX_VTX_LEVELS + " Leistungsstufen: " + vtxLevelsMw);
            }
            // Starting from 0 forces the first level to be at least 1, and the strict comparison
            // forbids repeats: [25, 200, 600] passes, while [25, 25, 200] and [0, 25] throw.
            int previous = 0;
            for (int level : vtxLevelsMw) {
                if (level <= previous || level > 10_000) {
                    throw new IllegalArgumentException(id + ": Leistungsstufen müssen aufsteigend zwischen 1 und 10000 mW liegen: "
                            + vtxLevelsMw);
                }
                previous = level;
            }
            // With vtxPowerMw 200, the levels [25, 100, 600] throw because 200 is missing.
            if (!vtxLevelsMw.contains(vtxPowerMw)) {
                throw new IllegalArgumentException(id + ": Leistungsstufen müssen die Sendeleistung " + vtxPowerMw
                        + " mW enthalten: " + vtxLevelsMw);
            }
        }
    }

    @Override
    public PartKind kind() {
        return PartKind.VIDEO;
    }

    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    /** Pflicht: Grundgrößen, System, Latenz, Reichweite und Bildqualität. */
    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        private VideoLink link;
        /**
         * A value of -1 flags a required number as unset for build().
         */
        private int latencyMs = -1;
        private int rangeBlocks = -1;
        private double imageQuality = -1.0;
        /**
         * The 19 mm camera-width default lies inside the 8–40 range, and vtxPowerMw starts at 0,
         * which the constructor accepts as long as no levels are set.
         */
        private double cameraWidthMm = 19.0;
        private OptionalDouble cameraFovDeg = OptionalDouble.empty();
        private int vtxPowerMw;
        private OptionalDouble powerW = OptionalDouble.empty();
        private List<Integer> vtxLevelsMw = List.of();

        private Builder(Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder basics(PartBasics value) {
            this.basics = value;
            return this;
        }

        public Builder mass(double grams) {
            this.basics = PartBasics.withMass(basics, grams);
            return this;
        }

        public Builder link(VideoLink value) {
            this.link = value;
            return this;
        }

        public Builder latency(int ms) {
            this.latencyMs = ms;
            return this;
        }

        public Builder range(int blocks) {
            this.rangeBlocks = blocks;
            return this;
        }

        public Builder imageQuality(double value) {
            this.imageQuality = value;
            return this;
        }

        public Builder cameraWidth(double mm) {
            this.cameraWidthMm = mm;
            return this;
        }

        /** Sichtfeld in Grad, 60–180. */
        public Builder cameraFov(double degrees) {
            this.cameraFovDeg = OptionalDouble.of(degrees);
            return this;
        }

        public Builder vtxPower(int milliwatts) {
            this.vtxPowerMw = milliwatts;
            return this;
        }

        /** Leistungsaufnahme in Watt, 0,1–60. */
        public Builder powerWatts(double watts) {
            this.powerW = OptionalDouble.of(watts);
            return this;
        }

        /** Wählbare Leistungsstufen in mW (aufsteigend, enthält vtx_power_mw). */
        public Builder vtxLevels(int... milliwatts) {
            // The int array is boxed into an unmodifiable list; calling with no arguments yields
            // an empty list and therefore no levels.
            this.vtxLevelsMw = Arrays.stream(milliwatts).boxed().toList();
            return this;
        }

        public VideoDefinition build() {
            // Only detects unset fields: latency(0) passes here and then fails the constructor's
            // 1–500 ms check.
            if (basics == null || link == null || latencyMs < 0 || rangeBlocks < 0 || imageQuality < 0.0) {
                throw new IllegalArgumentException(id + ": Masse, System, Latenz, Reichweite und Bildqualität sind Pflicht");
            }
            return new VideoDefinition(id, basics, link, latencyMs, rangeBlocks,
                    imageQuality, cameraWidthMm, cameraFovDeg, vtxPowerMw, powerW, vtxLevelsMw);
        }
    }
}
