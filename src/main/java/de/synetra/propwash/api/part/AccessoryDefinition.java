/*
 * Describes an accessory part that sits on the frame after mounting: its mount slot, size, power
 * draw, frontal area, LED count, lens position and an optional action-cam block. The compact
 * constructor enforces every range, so each instance has valid values whether it comes from the
 * constructor or from the builder. The builder only collects values. Its build() checks that the
 * required fields were set and then hands everything to the constructor, which does the range
 * checks.
 */
package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Zubehör – Teile, die nach dem Montieren am Rahmen sitzen.
 *
 * <p>Ein Action-Cam-Zubehör trägt eine {@link ActionCamDefinition} und muss
 * oben sitzen.</p>
 *
 * @param widthMm            Breite in mm
 * @param heightMm           Höhe in mm
 * @param depthMm            Tiefe in mm
 * @param flightBatteryWatts Leistungsaufnahme aus dem Flugakku in Watt
 * @param frontalAreaM2      Stirnfläche in m² (Windwiderstand)
 * @param ledCount           Anzahl LEDs (0–64)
 * @param lensXMm            Lage des Objektivs in mm
 * @param lensLengthMm       Länge des Objektivs in mm (0–100)
 */
public record AccessoryDefinition(
        Identifier id,
        PartBasics basics,
        AccessorySlot slot,
        double widthMm,
        double heightMm,
        double depthMm,
        double flightBatteryWatts,
        double frontalAreaM2,
        int ledCount,
        Optional<ActionCamDefinition> actionCam,
        double lensXMm,
        double lensLengthMm) implements PartDefinition {

    /**
     * Null actionCam becomes an empty Optional. Each range check is written as a negated
     * conjunction, so a NaN value fails it, because every comparison with NaN is false.
     */
    public AccessoryDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        Objects.requireNonNull(slot, "slot");
        actionCam = Objects.requireNonNullElse(actionCam, Optional.<ActionCamDefinition>empty());
        // Width, height and depth must each lie in (0, 500] mm. Zero is rejected, which matters
        // because the builder's unset value is -1.
        if (!(widthMm > 0.0 && widthMm <= 500.0
                && heightMm > 0.0 && heightMm <= 500.0
                && depthMm > 0.0 && depthMm <= 500.0)) {
            throw new IllegalArgumentException(id + ": Zubehörmaße ungültig");
        }
        if (!(flightBatteryWatts >= 0.0 && flightBatteryWatts <= 200.0)) {
            throw new IllegalArgumentException(id + ": Leistungsaufnahme ungültig: " + flightBatteryWatts);
        }
        if (!(frontalAreaM2 >= 0.0 && frontalAreaM2 <= 0.5)) {
            throw new IllegalArgumentException(id + ": Stirnfläche ungültig: " + frontalAreaM2);
        }
        if (ledCount < 0 || ledCount > 64) {
            throw new IllegalArgumentException(id + ": LED-Anzahl muss zwischen 0 und 64 liegen: " + ledCount);
        }
        // A camera is only allowed on the TOP slot. For example, a FRONT accessory with an action
        // cam throws here.
        if (actionCam.isPresent() && slot != AccessorySlot.TOP) {
            throw new IllegalArgumentException(id + ": Action-Cams sitzen oben");
        }
        // The lens position only has to be finite; negative offsets are allowed.
        if (!Double.isFinite(lensXMm)) {
            throw new IllegalArgumentException(id + ": Objektivlage ungültig");
        }
        if (!(lensLengthMm >= 0.0 && lensLengthMm <= 100.0)) {
            throw new IllegalArgumentException(id + ": Objektivlage ungültig");
        }
    }

    @Override
    public PartKind kind() {
        return PartKind.ACCESSORY;
    }

    public static Builder builder(final Identifier id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        private AccessorySlot slot;
        /**
         * -1 marks the size as not yet set. build() tests only widthMm, because size() always sets
         * all three dimensions together.
         */
        private double widthMm = -1.0;
        private double heightMm = -1.0;
        private double depthMm = -1.0;
        /**
         * These fields default to 0 (and actionCam to empty), which the constructor accepts, so
         * they are optional for the builder.
         */
        private double flightBatteryWatts;
        private double frontalAreaM2;
        private int ledCount;
        private Optional<ActionCamDefinition> actionCam = Optional.empty();
        private double lensXMm;
        private double lensLengthMm;

        private Builder(final Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder basics(final PartBasics value) { this.basics = value; return this; }
        /**
         * Derives new basics from the current ones. A later basics() call replaces the mass set
         * here.
         */
        public Builder mass(final double grams) { this.basics = PartBasics.withMass(this.basics, grams); return this; }
        public Builder slot(final AccessorySlot value) { this.slot = value; return this; }
        public Builder size(final double widthMm, final double heightMm, final double depthMm) {
            this.widthMm = widthMm; this.heightMm = heightMm; this.depthMm = depthMm; return this;
        }
        public Builder flightBatteryWatts(final double value) { this.flightBatteryWatts = value; return this; }
        public Builder frontalArea(final double m2) { this.frontalAreaM2 = m2; return this; }
        public Builder leds(final int count) { this.ledCount = count; return this; }
        public Builder actionCam(final ActionCamDefinition value) { this.actionCam = Optional.of(value); return this; }
        public Builder lens(final double xMm, final double lengthMm) { this.lensXMm = xMm; this.lensLengthMm = lengthMm; return this; }

        public AccessoryDefinition build() {
            // Rejects missing basics, missing slot or an unset size. All other range checks are
            // left to the record constructor.
            if (this.basics == null || this.slot == null || this.widthMm < 0) {
                throw new IllegalArgumentException(this.id + ": Masse, Halterung und Maße sind Pflicht");
            }
            return new AccessoryDefinition(this.id, this.basics, this.slot, this.widthMm,
                    this.heightMm, this.depthMm, this.flightBatteryWatts, this.frontalAreaM2,
                    this.ledCount, this.actionCam, this.lensXMm, this.lensLengthMm);
        }
    }
}
