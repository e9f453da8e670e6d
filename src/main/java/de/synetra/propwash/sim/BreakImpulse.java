package de.synetra.propwash.sim;

/**
 * Pure, allocation-free math for breaking collisions.
 *
 * <p>The shard plug loaded onto the drone at break slows it by momentum conservation:
 * <b>v = v_impact × m / (m + M_plug)</b>.
 */
public final class BreakImpulse {

    /** Fraction of the plug's reference mass that is counted in the break. */
    public static final double SHARD_COUPLING = 0.15;

    /** Fraction of the impulse turned into tumbling, per unit strength. */
    public static final double TUMBLE_SHARE = 0.14;

    /** Contact coupling depth, in multiples of the hull reach. */
    public static final double CONTACT_DEPTH = 0.5;

    /** Depth behind the front contact within which hull points count as leading (m). */
    public static final double LEAD_BAND = 0.02;

    /** Lateral slack for boundary contacts (m). */
    public static final double EDGE_MARGIN = 0.03;

    /** Contact-point jitter, in multiples of the hull reach. */
    public static final double IRREGULARITY = 0.12;

    /** Sanity cap on a single collision's induced body rate change (rad/s). */
    public static final double MAX_RATE_CHANGE = 12.0;

    /** Fraction of rotor speed lost in a prop strike at strength 1 or more. */
    public static final double STRIKE_LOSS = 0.35;

    /** Upper bound of the breaking strength. */
    public static final double MAX_STRENGTH = 3.0;

    private BreakImpulse() {
    }

    /** Breaking strength of a collision, clamped to [0, MAX_STRENGTH]; non-finite input is no breaking at all. */
    public static double strength(double speed) {
        // NaN, infinities, zero and negative speeds mean no breaking. Since the result stays
        // within [0, 3], calling this again on a strength returns it unchanged.
        if (!Double.isFinite(speed) || speed <= 0) {
            return 0;
        }
        return Math.min(MAX_STRENGTH, speed);
    }

    /** Residual speed after absorbing the given fracture energy (J); 0 if the energy exceeds the kinetic energy. */
    public static double residual(double massKg, double approach, double joules) {
        // From ½m·v² − E = ½m·v'². For example, m = 0.5 kg, v = 10 m/s and E = 20 J give 100 − 80
        // = 20, so about 4.47 m/s.
        double rest = approach * approach - 2.0 * joules / massKg;
        return rest > 0 ? Math.sqrt(rest) : 0;
    }

    /**
     * Hit area (m²): the body's axis areas projected onto the hit direction, weighted by the fraction
     * of the hull in contact.
     */
    public static double hitArea(double areaX, double areaY, double areaZ,
                                 double nbx, double nby, double nbz, double hullShare) {
        double ax = Math.abs(nbx) * positive(areaX) + Math.abs(nby) * positive(areaY)
                + Math.abs(nbz) * positive(areaZ);
        // A non-finite hull share counts as no contact.
        return ax * SimMath.clamp(Double.isFinite(hullShare) ? hullShare : 0, 0, 1);
    }

    /**
     * Mass of the shard plug loaded onto the drone at break (kg): only a fraction
     * {@link #SHARD_COUPLING} of the cleared hole's mass is counted, scaled by the strength.
     */
    public static double plugMass(double shardKgPerM2, double riskArea, double strength) {
        // Example: 0.15 × strength 2 × 5 kg/m² × 0.01 m² = 0.015 kg.
        return SHARD_COUPLING * BreakImpulse.strength(strength) * positive(shardKgPerM2) * positive(riskArea);
    }

    /** Drone speed after the fracture loads the plug (short-circuits invalid masses to 0). */
    public static double afterShards(double massKg, double approach, double plugKg) {
        // Example: 8 m/s × 0.6 / (0.6 + 0.015) ≈ 7.80 m/s. Zero or negative mass or approach gives
        // 0.
        return massKg > 0 && approach > 0 ? approach * massKg / (massKg + positive(plugKg)) : 0;
    }

    /** Share of an impulse that tumbles the drone, saturated at 1. */
    public static double tumbleShare(double strength) {
        // Because strength is capped at 3, the result never exceeds 0.42, well before the
        // saturation at 1.
        return Math.min(1.0, TUMBLE_SHARE * strength(strength));
    }

    /** Fraction of rotor speed lost in a prop strike; the strength is clamped to 1 here. */
    public static double strikeLoss(double strength) {
        // Strength 0.5 gives 0.175; strength 1 or more gives 0.35.
        return STRIKE_LOSS * Math.min(1.0, strength(strength));
    }

    /** Deterministic signed noise in [-1, 1): a splitmix64 mix of the seed offset per stream. */
    public static double unit(long seed, int stream) {
        // Stream + 1 makes stream 0 shift the seed as well. The same seed and stream always give
        // the same value.
        long z = seed + 0x9E3779B97F4A7C15L * (stream + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits scaled by 2^-53 give [0, 1), which is then mapped to [-1, 1).
        return ((z >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    private static double positive(double v) {
        // NaN, infinities, zero and negatives all become 0.
        return Double.isFinite(v) && v > 0 ? v : 0;
    }
}
