package de.synetra.propwash.api.drone;

import de.synetra.propwash.api.flight.SensorDirection;

import java.util.Arrays;

/**
 * Per-direction proximity snapshot. Values are obstacle distances in blocks;
 * reaching the range means free.
 *
 * @param range     maximum scan range in blocks.
 * @param distances nearest obstacle per {@link SensorDirection}, {@code >= range} →
 *                  free.
 */
public record ObstacleScan(double range, double[] distances) {

    public ObstacleScan {
        // Exactly one distance per SensorDirection, indexed by ordinal; any other length would
        // misalign distance() lookups.
        if (distances.length != SensorDirection.values().length) {
            throw new IllegalArgumentException(
                    "Erwartet " + SensorDirection.values().length + " Richtungen");
        }
        // Cloned so the caller cannot change the scan afterwards; distances() also hands out
        // copies.
        distances = distances.clone();
    }

    /** Free distance of a direction in blocks. */
    public double distance(SensorDirection direction) {
        return distances[direction.ordinal()];
    }

    /** {@code true} if nothing stands within the scanned range in that direction. */
    public boolean clear(SensorDirection direction) {
        return distances[direction.ordinal()] >= range;
    }

    /** The smallest distance of any direction. */
    public double nearest() {
        // The orElse branch is taken only if SensorDirection has no constants; such a scan then
        // counts as free at full range.
        return Arrays.stream(distances).min().orElse(range);
    }

    /** Defensive copy of all distances, indexed by {@link SensorDirection#ordinal()}. */
    public double[] distances() {
        return distances.clone();
    }

    /**
     * A record's generated equals would compare the array by identity, so contents are compared
     * here instead.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ObstacleScan scan
                && scan.range == range && Arrays.equals(scan.distances, distances);
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(range) + Arrays.hashCode(distances);
    }

    @Override
    public String toString() {
        return "ObstacleScan[range=" + range + ", distances=" + Arrays.toString(distances) + "]";
    }
}
