/*
 * Outcome of one breaking collision. Total speed loss, residual speed, rate-change magnitude and
 * struck-motor count are derived from the stored parts.
 */
package de.synetra.propwash.sim;

/**
 * Outcome of one breaking collision.
 */
public record BreakReport(
        int count,
        double approach,
        double lostFracture,
        double lostShards,
        double plugKg,
        double areaM2,
        double share,
        double rateX, double rateY, double rateZ,
        int contacts,
        int struck,
        boolean crash) {

    public double lost() {
        return lostFracture + lostShards;
    }

    /** Residual speed after both dissipation stages. */
    public double speedAfter() {
        // Clamped at zero: approach 5 with losses 3 and 3 gives 0, not -1.
        return Math.max(0, approach - lost());
    }

    public double rateChange() {
        return Math.sqrt(rateX * rateX + rateY * rateY + rateZ * rateZ);
    }

    public int struckCount() {
        // struck is a per-motor bitmask, so 0b0101 gives 2.
        return Integer.bitCount(struck);
    }
}
