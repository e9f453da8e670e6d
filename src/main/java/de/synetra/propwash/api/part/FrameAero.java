/*
 * Holds a frame's drag inputs and rejects unusable values as soon as one is built. The explicit
 * canonical constructor checks the required frontal area and drag coefficient, turns null optional
 * areas into empty ones, and then checks any side or top area that is present through `positive`.
 * `of` covers the common case where both optional areas are left empty.
 */
package de.synetra.propwash.api.part;

import java.util.OptionalDouble;

/**
 * Aerodynamik-Angaben eines Frames: Stirnfläche und Widerstandsbeiwert sind Pflicht,
 * Seiten- und Draufsichtfläche optional.
 */
public record FrameAero(double frontalAreaM2, double dragCoefficient,
                        OptionalDouble sideAreaM2, OptionalDouble topAreaM2) {

    public FrameAero(double frontalAreaM2, double dragCoefficient,
                     OptionalDouble sideAreaM2, OptionalDouble topAreaM2) {
        // Negated comparisons make NaN fail as well, because `NaN > 0.0` is false. Example: a
        // frontal area of 0.0 or 2.5 throws, while 2.0 is accepted.
        if (!(frontalAreaM2 > 0.0) || !(frontalAreaM2 <= 2.0)) {
            throw new IllegalArgumentException("Stirnfläche muss größer als 0 und höchstens 2 m² sein: " + frontalAreaM2);
        }
        if (!(dragCoefficient > 0.0) || !(dragCoefficient <= 3.0)) {
            throw new IllegalArgumentException("Widerstandsbeiwert muss größer als 0 und höchstens 3 sein: " + dragCoefficient);
        }
        // The null replacement has to come before `positive`, which calls `isPresent` and would
        // otherwise throw a NullPointerException.
        sideAreaM2 = sideAreaM2 == null ? OptionalDouble.empty() : sideAreaM2;
        topAreaM2 = topAreaM2 == null ? OptionalDouble.empty() : topAreaM2;

        positive(sideAreaM2, "Seitenfläche");
        positive(topAreaM2, "Draufsichtfläche");

        // An explicit canonical constructor must assign every component itself, so the normalised
        // optionals are stored and not the raw arguments.
        this.frontalAreaM2 = frontalAreaM2;
        this.dragCoefficient = dragCoefficient;
        this.sideAreaM2 = sideAreaM2;
        this.topAreaM2 = topAreaM2;
    }

    /** Nur Stirnfläche und Widerstandsbeiwert, ohne Seiten- und Draufsichtfläche. */
    public static FrameAero of(double frontalAreaM2, double dragCoefficient) {
        return new FrameAero(frontalAreaM2, dragCoefficient,
            OptionalDouble.empty(), OptionalDouble.empty());
    }

    private static void positive(OptionalDouble value, String name) {
        // The area must be above 0 and at most 5 m². Examples: 0.0 fails, 5.0 passes, and NaN
        // fails through the negated tests.
        if (value.isPresent() && (!(value.getAsDouble() > 0.0) || !(value.getAsDouble() <= 5.0))) {
            throw new IllegalArgumentException(name + " muss größer als 0 und höchstens 5 m² sein: "
                + value.getAsDouble());
        }
    }
}
