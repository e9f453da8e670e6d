/*
 * Describes a propeller part as an immutable record whose compact constructor fills in defaults
 * for material, mount and reverse thrust and rejects out-of-range values, so an instance only
 * exists once those checks have passed. The nested Builder collects values through chained setters
 * and marks unset required numbers with -1. At build time it takes durability and stiffness from
 * the chosen PropMaterial when they were not given, then hands everything to the constructor.
 * kind() reports PROP, and diameterInches() converts the stored millimetres.
 */
package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Propeller: Größe, Steigung, Blattzahl und die Leistungsbeiwerte.
 *
 * @param stiffness Biegesteifigkeit (1.0 = Referenz), größer als 0 und höchstens 10
 * @param mount     Halterung
 */
public record PropDefinition(
        Identifier id,
        PartBasics basics,
        int diameterMm,
        double pitchInch,
        int blades,
        double thrustCoefficient,
        double powerCoefficient,
        PropMaterial material,
        double stiffness,
        Identifier mount,
        OptionalDouble reverseThrust
) implements PartDefinition {

    /** Untergrenze des Umkehrschub-Anteils. */
    public static final double MIN_REVERSE_THRUST = 0.2;

    /** Obergrenze des Umkehrschub-Anteils. */
    public static final double MAX_REVERSE_THRUST = 1.0;
    public PropDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        // A null material becomes POLYCARBONATE and a null mount becomes the universal prop mount,
        // so callers may pass null for either.
        material = Objects.requireNonNullElse(material, PropMaterial.POLYCARBONATE);
        mount = Objects.requireNonNullElse(mount, Mounts.PROP_UNIVERSAL);
        if (diameterMm < 10 || diameterMm > 400) {
            throw new IllegalArgumentException(id + ": Propellerdurchmesser muss zwischen 10 und 400 mm liegen: " + diameterMm);
        }
        // The range is written negated so that NaN, which fails every comparison, is rejected too;
        // the coefficient, stiffness and reverse-thrust checks use the same form.
        if (!(pitchInch > 0.0 && pitchInch <= 12.0)) {
            throw new IllegalArgumentException(id + ": Steigung ungültig: " + pitchInch);
        }
        if (blades < 2 || blades > 8) {
            throw new IllegalArgumentException(id + ": Blattzahl muss zwischen 2 und 8 liegen: " + blades);
        }
        // Both coefficients must lie in the open interval (0, 1), and one message covers a failure
        // of either.
        if (!(thrustCoefficient > 0.0 && thrustCoefficient < 1.0
                && powerCoefficient > 0.0 && powerCoefficient < 1.0)) {
            throw new IllegalArgumentException(id + ": Schub- und Leistungsbeiwert müssen zwischen 0 und 1 liegen");
        }
        if (!(stiffness > 0.0 && stiffness <= 10.0)) {
            throw new IllegalArgumentException(id + ": Steifigkeit muss größer als 0 und höchstens 10 sein: " + stiffness);
        }
        // A null OptionalDouble is normalised to empty, and an empty value skips the range check;
        // a present ratio must lie in [0.2, 1.0], so 0.1 or 1.5 throw.
        reverseThrust = Objects.requireNonNullElse(reverseThrust, OptionalDouble.empty());
        if (reverseThrust.isPresent()
                && (!(reverseThrust.getAsDouble() >= MIN_REVERSE_THRUST)
                    || !(reverseThrust.getAsDouble() <= MAX_REVERSE_THRUST))) {
            throw new IllegalArgumentException(id + ": Umkehrschub muss zwischen "
                    + MIN_REVERSE_THRUST + " und " + MAX_REVERSE_THRUST + " liegen: "
                    + reverseThrust.getAsDouble());
        }
    }

    @Override
    public PartKind kind() {
        return PartKind.PROP;
    }

    /** Durchmesser in Zoll. */
    public double diameterInches() {
        // There are 25.4 mm to the inch, so 127 mm gives 5.0 inches.
        return diameterMm / 25.4;
    }

    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    /** Pflicht: Grundgrößen, Blattzahl und Beiwerte. */
    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        /** Gesetzte Haltbarkeit erhalten, fehlende erbt vom Material. */
        private boolean durabilitySet;
        /**
         * The -1 defaults mark required values as unset for build(); pitch is not part of that
         * check, but an unset -1 pitch still fails the constructor's greater-than-0 rule.
         */
        private int diameterMm = -1;
        private double pitchInch = -1.0;
        private int blades = -1;
        private double thrustCoefficient = -1.0;
        private double powerCoefficient = -1.0;
        /**
         * material is read only in build(), so calling material() after mass() still changes which
         * defaults get inherited.
         */
        private PropMaterial material = PropMaterial.POLYCARBONATE;
        /** NaN = vom Material erben. */
        private double stiffness = Double.NaN;
        private Identifier mount = Mounts.PROP_UNIVERSAL;
        private OptionalDouble reverseThrust = OptionalDouble.empty();

        private Builder(Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder basics(PartBasics value) {
            // Supplying whole basics counts as an explicit durability, so build() keeps the
            // durability inside them instead of the material's.
            this.basics = value;
            this.durabilitySet = true;
            return this;
        }

        public Builder mass(double grams) {
            // mass() leaves durabilitySet untouched, so a prop given only a mass takes its
            // durability from the material at build time.
            this.basics = PartBasics.withMass(basics, grams);
            return this;
        }

        /** Setzt die Haltbarkeit — erst nach {@link #mass(double)} erlaubt. */
        public Builder durability(double value) {
            // basics stays null until mass() or basics() has run, which is why that call must come
            // first.
            if (basics == null) throw new IllegalStateException(id + ": zuerst die Masse setzen");
            this.basics = basics.withDurability(value);
            this.durabilitySet = true;
            return this;
        }

        public Builder size(int diameterMm, double pitchInch, int blades) {
            this.diameterMm = diameterMm;
            this.pitchInch = pitchInch;
            this.blades = blades;
            return this;
        }

        public Builder coefficients(double thrust, double power) {
            this.thrustCoefficient = thrust;
            this.powerCoefficient = power;
            return this;
        }

        public Builder material(PropMaterial value) {
            this.material = value;
            return this;
        }

        public Builder stiffness(double value) {
            this.stiffness = value;
            return this;
        }

        public Builder mount(Identifier value) {
            this.mount = value;
            return this;
        }

        /** Anteil des Vorwärtsschubs bei Rückwärtslauf, 0.2–1.0. */
        public Builder reverseThrust(double ratio) {
            this.reverseThrust = OptionalDouble.of(ratio);
            return this;
        }

        public PropDefinition build() {
            // Only detects fields that were never set; the real ranges are enforced by the
            // constructor, so size(0, ...) passes here and then fails the 10–400 mm check.
            if (basics == null || diameterMm < 0 || blades < 0
                    || thrustCoefficient < 0.0 || powerCoefficient < 0.0) {
                throw new IllegalArgumentException(id + ": Masse, Größe, Blattzahl und Beiwerte sind Pflicht");
            }
            // Example: with a mass set, no durability call and CARBON as the material, the basics
            // get durability 1.4, and stiffness becomes 2.2 unless stiffness() was called.
            PartBasics resolved = durabilitySet ? basics : basics.withDurability(material.defaultDurability());
            double resolvedStiffness = Double.isNaN(stiffness) ? material.defaultStiffness() : stiffness;
            return new PropDefinition(id, resolved, diameterMm, pitchInch, blades,
                    thrustCoefficient, powerCoefficient, material, resolvedStiffness, mount,
                    reverseThrust);
        }
    }
}
