/*
 * Holds a marker's horizontal position x, z and a height.
 */
package de.synetra.propwash.guide.training;

public record Marker(double x, double z, double height) {
}
