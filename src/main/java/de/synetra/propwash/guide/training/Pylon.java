package de.synetra.propwash.guide.training;

/**
 * Eine Pylone einer Übung: Position und Höhe.
 */
public record Pylon(double x, double z, double height) {
}
