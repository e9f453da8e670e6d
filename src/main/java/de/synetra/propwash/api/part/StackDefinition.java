/*
 * Describes an ESC and flight-controller stack as an immutable record. Its compact constructor
 * requires id, basics and mount, checks the ESC current and the cell range, turns null optionals
 * into empty ones and validates each optional value only when it is present. The nested Builder
 * records values through chained setters and marks unset required numbers with -1. It passes
 * everything to that constructor, which does all the range checks. kind() reports STACK.
 */
package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Stack aus ESC und Flugcontroller; {@code allInOne} kennzeichnet eine All-in-One-Platine.
 */
public record StackDefinition(
        Identifier id,
        PartBasics basics,
        Identifier mount,
        double escContinuousAmps,
        int minCells,
        int maxCells,
        boolean allInOne,
        OptionalDouble escBurstAmps,
        OptionalDouble escResistanceOhm,
        OptionalDouble brownoutVoltage,
        OptionalDouble boardSizeMm
) implements PartDefinition {

    public StackDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        Objects.requireNonNull(mount, "mount");
        // The negated form also rejects NaN; the allowed range runs from above 0 up to and
        // including 500 A.
        if (!(escContinuousAmps > 0.0 && escContinuousAmps <= 500.0)) {
            throw new IllegalArgumentException(id + ": ESC-Dauerstrom muss größer als 0 und höchstens 500 A sein: " + escContinuousAmps);
        }
        // Cells must satisfy 1 ≤ min ≤ max ≤ 16, so 2–6 passes while 6–4 and 0–4 throw.
        if (minCells < 1 || maxCells < minCells || maxCells > 16) {
            throw new IllegalArgumentException(id + ": Zellbereich ungültig: " + minCells + "–" + maxCells);
        }
        escBurstAmps = Objects.requireNonNullElse(escBurstAmps, OptionalDouble.empty());
        escResistanceOhm = Objects.requireNonNullElse(escResistanceOhm, OptionalDouble.empty());
        brownoutVoltage = Objects.requireNonNullElse(brownoutVoltage, OptionalDouble.empty());
        boardSizeMm = Objects.requireNonNullElse(boardSizeMm, OptionalDouble.empty());
        // Burst current may equal the continuous rating but not fall below it: continuous 45 A
        // with burst 40 A throws, while burst 45 A passes.
        if (escBurstAmps.isPresent() && escBurstAmps.getAsDouble() < escContinuousAmps) {
            throw new IllegalArgumentException(id + ": ESC-Spitzenstrom kleiner als Dauerstrom");
        }
        // Resistance and brownout use the open intervals (0, 1) ohm and (0, 20) V, whereas board
        // size below uses the closed interval [10, 120] mm.
        if (escResistanceOhm.isPresent()
                && (!(escResistanceOhm.getAsDouble() > 0.0) || !(escResistanceOhm.getAsDouble() < 1.0))) {
            throw new IllegalArgumentException(id + ": ESC-Widerstand ungültig: " + escResistanceOhm.getAsDouble());
        }
        if (brownoutVoltage.isPresent()
                && (!(brownoutVoltage.getAsDouble() > 0.0) || !(brownoutVoltage.getAsDouble() < 20.0))) {
            throw new IllegalArgumentException(id + ": Brownout-Spannung ungültig: " + brownoutVoltage.getAsDouble());
        }
        if (boardSizeMm.isPresent()
                && (!(boardSizeMm.getAsDouble() >= 10.0) || !(boardSizeMm.getAsDouble() <= 120.0))) {
            throw new IllegalArgumentException(id + ": Platinengröße ungültig: " + boardSizeMm.getAsDouble());
        }
    }

    @Override
    public PartKind kind() {
        return PartKind.STACK;
    }

    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        private Identifier mount;
        /**
         * A value of -1 marks a required number as unset for build().
         */
        private double escContinuousAmps = -1.0;
        private int minCells = -1;
        private int maxCells = -1;
        /**
         * allInOne stays false unless allInOne() is called.
         */
        private boolean allInOne;
        private OptionalDouble escBurstAmps = OptionalDouble.empty();
        private OptionalDouble escResistanceOhm = OptionalDouble.empty();
        private OptionalDouble brownoutVoltage = OptionalDouble.empty();
        private OptionalDouble boardSizeMm = OptionalDouble.empty();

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

        public Builder mount(Identifier value) {
            this.mount = value;
            return this;
        }

        public Builder escContinuous(double amps) { this.escContinuousAmps = amps; return this; }

        public Builder cells(int min, int max) {
            this.minCells = min;
            this.maxCells = max;
            return this;
        }

        public Builder allInOne(boolean value) {
            this.allInOne = value;
            return this;
        }

        public Builder escBurst(double amps) {
            this.escBurstAmps = OptionalDouble.of(amps);
            return this;
        }

        public Builder escResistance(double ohm) {
            this.escResistanceOhm = OptionalDouble.of(ohm);
            return this;
        }

        public Builder brownout(double volts) {
            this.brownoutVoltage = OptionalDouble.of(volts);
            return this;
        }

        public Builder boardSize(double mm) {
            this.boardSizeMm = OptionalDouble.of(mm);
            return this;
        }

        public StackDefinition build() {
            // maxCells is not checked here, but an unset -1 max with a set min fails the
            // constructor's max ≥ min rule; likewise escContinuous(0) passes here and then fails
            // the constructor's greater-than-0 rule.
            if (basics == null || mount == null || escContinuousAmps < 0.0 || minCells < 0) {
                throw new IllegalArgumentException(id + ": Masse, Halterung, ESC-Dauerstrom und Zellbereich sind Pflicht");
            }
            // The optional values stay empty unless their setters ran.
            return new StackDefinition(id, basics, mount, escContinuousAmps, minCells, maxCells,
                    allInOne, escBurstAmps, escResistanceOhm, brownoutVoltage, boardSizeMm);
        }
    }
}
