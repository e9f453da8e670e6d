/*
 * Describes a frame part as immutable data, and its compact constructor enforces every range and
 * consistency rule. The builder collects values and fills in defaults. In `build` it derives the
 * missing battery, electronics and mass-split values from the wheelbase and from whether a duct is
 * set, then assembles `AirframeGeometry` and `FrameAero`. It then calls the record constructor, so
 * direct construction and the builder both pass the same checks. The constructor copies the mount
 * sets into new unmodifiable sets, so later changes to a builder's sets do not reach a record that
 * was already built.
 */
package de.synetra.propwash.api.part;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Frame-Bauteil. Reine Daten; der Konstruktor prüft Radstand, Propellerbereich,
 * Halterungen, Zubehör-Anker und Aufprall-Toleranz.
 */
public record FrameDefinition(
    Identifier id,
    PartBasics basics,
    FrameRole role,
    FrameShape shape,
    /** Radstand in mm (20 bis 2000). */
    int wheelbaseMm,
    /** Propellerbereich in mm: kleinster … größter passender Prop. */
    int minPropMm,
    int maxPropMm,
    /** Motorhalterungen, dürfen nicht leer sein. */
    Set<Identifier> motorMounts,
    /** Stack-Halterungen, dürfen nicht leer sein. */
    Set<Identifier> stackMounts,
    Set<AccessorySlot> accessoryMounts,
    AirframeGeometry geometry,
    FrameAero aero,
    /** Kanal-Angaben, leer bei offenem Frame. */
    Optional<DuctSpec> duct,
    /** Aufprall-Toleranz in m/s. */
    double impactTolerance,
    /** Akku-Regel, Pflicht. */
    BatteryFitRule batteryFit
) implements PartDefinition {

    /**
     * This is the upper bound for `maxPropMm` in the constructor check.
     */
    public static final int MAX_PROP_MM = 400;

    public FrameDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(aero, "aero");
        Objects.requireNonNull(batteryFit, "batteryFit");
        // A null duct becomes empty so that `ducted()` can call `isPresent` without a null check.
        duct = duct == null ? Optional.empty() : duct;
        if (wheelbaseMm < 20 || wheelbaseMm > 2000) {
            throw new IllegalArgumentException(id + ": Radstand muss zwischen 20 und 2000 mm liegen: " + wheelbaseMm);
        }
        // `minPropMm` may be 0, `maxPropMm` must be at least 10 and at most 400, and min may not
        // exceed max. Example: 0–127 passes, while 130–127 and 0–450 throw.
        if (minPropMm < 0 || maxPropMm < 10 || minPropMm > maxPropMm || maxPropMm > MAX_PROP_MM) {
            throw new IllegalArgumentException(id + ": Propellerbereich ungültig: " + minPropMm + "–" + maxPropMm + " mm");
        }

        // Duplicates collapse but keep their first position, and a null element throws a
        // NullPointerException whose message names the mount kind.
        motorMounts = orderedCopy(motorMounts, id + ": Motorhalterungen");
        stackMounts = orderedCopy(stackMounts, id + ": Stack-Halterungen");
        // An `EnumSet` orders slots by enum declaration regardless of input order. A null
        // collection counts as no slots, but a null element makes `addAll` throw.
        EnumSet<AccessorySlot> slots = EnumSet.noneOf(AccessorySlot.class);
        slots.addAll(accessoryMounts == null ? Set.of() : accessoryMounts);
        accessoryMounts = Collections.unmodifiableSet(slots);

        // This check runs after the slots are copied, so each anchor key is tested against the
        // final slot set. An anchor for a slot that was never mounted rejects the frame.
        for (AccessorySlot slot : geometry.accessoryAnchors().keySet()) {
            if (!accessoryMounts.contains(slot)) {
                throw new IllegalArgumentException(id + ": Zubehör-Anker für "
                    + slot.key() + " ohne passende Zubehör-Halterung");
            }
        }
        // The negated tests also reject NaN. The builder's default of 8.0 passes this check.
        if (!(impactTolerance > 0.0) || !(impactTolerance <= 100.0)) {
            throw new IllegalArgumentException(id + ": Aufprall-Toleranz muss größer als 0 und höchstens 100 m/s sein: " + impactTolerance);
        }
    }

    @Override
    public PartKind kind() {
        return PartKind.FRAME;
    }

    /** {@code true}, wenn der Frame Kanal-Angaben hat. */
    public boolean ducted() {
        return duct.isPresent();
    }

    /** Größter Prop in Zoll, auf halbe Zoll gerundet. */
    public double nominalPropInches() {
        // Converts millimetres to inches, doubles the value, rounds it and halves it again.
        // Examples: 127 mm gives 5.0, 140 mm gives 5.51 → 11.02 → 11 → 5.5, and 130 mm gives 5.12
        // → 10.24 → 10 → 5.0.
        return Math.round(maxPropMm / 25.4 * 2.0) / 2.0;
    }

    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    /**
     * Throws on a null or empty collection, because every frame needs at least one motor mount and
     * one stack mount.
     */
    private static Set<Identifier> orderedCopy(Collection<Identifier> values, String what) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(what + " dürfen nicht leer sein");
        }
        LinkedHashSet<Identifier> copy = new LinkedHashSet<>();
        for (Identifier value : values) {
            copy.add(Objects.requireNonNull(value, what));
        }
        return Collections.unmodifiableSet(copy);
    }

    /** Defaults: Rolle Freestyle, Form True-X; Radstand, größter Prop, Aerodynamik und Akku-Regel sind Pflicht. */
    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        private FrameRole role = FrameRole.FREESTYLE;
        private FrameShape shape = FrameShape.TRUE_X;
        /**
         * A value of -1 means unset, and `build` treats any negative value as missing. An
         * explicitly negative wheelbase is therefore reported as missing rather than as out of
         * range.
         */
        private int wheelbaseMm = -1;
        /**
         * `minPropMm` stays 0 unless `props` is called.
         */
        private int minPropMm;
        private int maxPropMm = -1;
        private final Set<Identifier> motorMounts = new LinkedHashSet<>();
        private final Set<Identifier> stackMounts = new LinkedHashSet<>();
        private final Set<AccessorySlot> accessoryMounts = EnumSet.noneOf(AccessorySlot.class);
        private List<MotorArm> arms = List.of();
        /**
         * A null in these boxed fields means the value was not given, and `build` derives it from
         * the wheelbase.
         */
        private Boolean batteryOnTop;
        private Double batteryPlateMm;
        private Double electronicsMm;
        private Optional<Vec3Mm> cameraMm = Optional.empty();
        private double cameraTiltDeg = 20.0;
        private Vec3Mm centerOfMassMm = Vec3Mm.ZERO;
        /**
         * When this is null, `build` picks `DUCTED` or `OPEN` depending on whether a duct was set.
         */
        private MassSplit massSplit;
        private final Map<AccessorySlot, AnchorSpec> anchors = new EnumMap<>(AccessorySlot.class);
        /**
         * The sentinel -1.0 marks the value as unset for the presence check in `build`.
         */
        private double frontalAreaM2 = -1.0;
        private double dragCoefficient = -1.0;
        private OptionalDouble sideAreaM2 = OptionalDouble.empty();
        private OptionalDouble topAreaM2 = OptionalDouble.empty();
        private Optional<DuctSpec> duct = Optional.empty();
        private double impactTolerance = 8.0;
        private BatteryFitRule batteryFit;

        private Builder(Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder basics(PartBasics value) {
            this.basics = value;
            return this;
        }

        /**
         * This passes in whatever `basics` holds at the moment, which may be null. A later
         * `basics(...)` call replaces the result entirely.
         */
        public Builder mass(double grams) {
            this.basics = PartBasics.withMass(basics, grams);
            return this;
        }

        public Builder role(FrameRole value) {
            this.role = value;
            return this;
        }

        public Builder shape(FrameShape value) {
            this.shape = value;
            return this;
        }

        public Builder wheelbase(int mm) {
            this.wheelbaseMm = mm;
            return this;
        }

        /**
         * `props` sets both bounds. `maxProp` below changes only the maximum and keeps the current
         * minimum, which is 0 by default.
         */
        public Builder props(int minMm, int maxMm) {
            this.minPropMm = minMm;
            this.maxPropMm = maxMm;
            return this;
        }

        public Builder maxProp(int mm) {
            this.maxPropMm = mm;
            return this;
        }

        /**
         * `List.of` throws on a null element, so a bad mount fails here rather than in `build`.
         * Repeated ids are added only once.
         */
        public Builder motorMount(Identifier... mounts) {
            motorMounts.addAll(List.of(mounts));
            return this;
        }

        public Builder stackMount(Identifier... mounts) {
            stackMounts.addAll(List.of(mounts));
            return this;
        }

        public Builder accessoryMount(AccessorySlot... slots) {
            accessoryMounts.addAll(List.of(slots));
            return this;
        }

        /**
         * The list is stored as given and handed to `AirframeGeometry` unchanged.
         */
        public Builder arms(List<MotorArm> value) {
            this.arms = value;
            return this;
        }

        public Builder battery(boolean onTop, double plateMm) {
            this.batteryOnTop = onTop;
            this.batteryPlateMm = plateMm;
            return this;
        }

        public Builder electronics(double mm) {
            this.electronicsMm = mm;
            return this;
        }

        public Builder camera(Vec3Mm positionMm) {
            this.cameraMm = Optional.of(positionMm);
            return this;
        }

        public Builder cameraTilt(double degrees) {
            this.cameraTiltDeg = degrees;
            return this;
        }

        public Builder centerOfMass(Vec3Mm positionMm) {
            this.centerOfMassMm = positionMm;
            return this;
        }

        public Builder massSplit(MassSplit value) {
            this.massSplit = value;
            return this;
        }

        public Builder anchor(AccessorySlot slot, AnchorSpec anchor) {
            anchors.put(slot, anchor);
            return this;
        }

        public Builder aero(double frontalAreaM2, double dragCoefficient) {
            this.frontalAreaM2 = frontalAreaM2;
            this.dragCoefficient = dragCoefficient;
            return this;
        }

        public Builder sideArea(double m2) {
            this.sideAreaM2 = OptionalDouble.of(m2);
            return this;
        }

        public Builder topArea(double m2) {
            this.topAreaM2 = OptionalDouble.of(m2);
            return this;
        }

        /**
         * `Optional.of` throws for null, so a duct, once set, cannot be cleared through this
         * method.
         */
        public Builder duct(DuctSpec value) {
            this.duct = Optional.of(value);
            return this;
        }

        public Builder impactTolerance(double metersPerSecond) {
            this.impactTolerance = metersPerSecond;
            return this;
        }

        public Builder batteryFit(BatteryFitRule value) {
            this.batteryFit = value;
            return this;
        }

        /** Nicht gesetzte Geometrie-Werte werden aus Radstand und Kanal abgeleitet. */
        public FrameDefinition build() {
            // `build` only checks that required values are present, in this order. The range
            // checks happen later in the `FrameAero` and record constructors.
            if (basics == null) {
                throw new IllegalArgumentException(id + ": Masse fehlt");
            }
            if (wheelbaseMm < 0 || maxPropMm < 0) {
                throw new IllegalArgumentException(id + ": Radstand und größter Propeller sind Pflicht");
            }
            if (frontalAreaM2 < 0 || dragCoefficient < 0) {
                throw new IllegalArgumentException(id + ": Stirnfläche und Widerstandsbeiwert sind Pflicht");
            }
            if (batteryFit == null) {
                throw new IllegalArgumentException(id + ": Akku-Regel (battery_fit) ist Pflicht");
            }
            // Values that were not set come from the static defaults of `AirframeGeometry`, based
            // on the wheelbase.
            boolean onTop = batteryOnTop != null ? batteryOnTop
                : AirframeGeometry.defaultBatteryOnTop(wheelbaseMm);
            double plate = batteryPlateMm != null ? batteryPlateMm
                : AirframeGeometry.defaultBatteryPlateMm(wheelbaseMm);
            double electronics = electronicsMm != null ? electronicsMm
                : AirframeGeometry.defaultElectronicsMm(wheelbaseMm);
            // Example: with a duct and no explicit split, `DUCTED` (0.20 arms, 0.30 plate, 0.50
            // duct) is used.
            MassSplit split = massSplit != null ? massSplit
                : (duct.isPresent() ? MassSplit.DUCTED : MassSplit.OPEN);
            AirframeGeometry geometry = new AirframeGeometry(arms, onTop, plate, electronics,
                cameraMm, cameraTiltDeg, centerOfMassMm, split, anchors);
            FrameAero aero = new FrameAero(frontalAreaM2, dragCoefficient, sideAreaM2, topAreaM2);
            return new FrameDefinition(id, basics, role, shape, wheelbaseMm, minPropMm, maxPropMm,
                motorMounts, stackMounts, accessoryMounts, geometry, aero, duct,
                impactTolerance, batteryFit);
        }
    }
}
