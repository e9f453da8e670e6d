package de.synetra.propwash.video;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;

/**
 * The video link as a power budget: one margin in dB against the nominal range, mapped to a
 * 0–1 picture quality through a per-system window. The digital window is narrower than the
 * analog one.
 */
public final class LinkBudget {

    private LinkBudget() {
    }

    /**
     * Margin in dB for a signal {@code distance} blocks away: 0 at {@code rangeBlocks},
     * {@code 20·log10(range/distance)} otherwise, with distance clamped to at least 1. Infinite
     * range gives +Inf; range ≤ 0 or NaN, or a NaN distance, gives −Inf.
     */
    public static double marginDb(double distance, double rangeBlocks) {
        if (Double.isInfinite(rangeBlocks)) {
            return Double.POSITIVE_INFINITY;
        }
        // The negated test catches NaN along with zero and negative ranges.
        if (!(rangeBlocks > 0.0)) {
            return Double.NEGATIVE_INFINITY;
        }
        // A NaN distance becomes an infinite reach, which gives log10(0) = −Inf. Clamping to 1
        // keeps distance 0 finite: range 100 gives 40 dB. Example: range 200 at distance 400 gives
        // 20·log10(0.5) ≈ −6.02 dB, just past the analog floor.
        double reach = Double.isNaN(distance) ? Double.POSITIVE_INFINITY : Math.max(distance, 1.0);
        return 20.0 * Math.log10(rangeBlocks / reach);
    }

    /**
     * Picture quality 0–1 for {@code system} at {@code marginDb}: 0 = solid noise, 1 = noise-free.
     * NaN gives 0, +Inf gives 1.
     */
    public static double quality(VideoSystem system, double marginDb) {
        if (Double.isNaN(marginDb)) {
            return 0.0;
        }
        if (marginDb == Double.POSITIVE_INFINITY) {
            return 1.0;
        }
        // Any system other than DIGITAL, null included, uses the analog window.
        return system == VideoSystem.DIGITAL
                ? smoothstep(DIGITAL_LOST_DB, DIGITAL_CLEAN_DB, marginDb)
                : smoothstep(ANALOG_LOST_DB, ANALOG_CLEAN_DB, marginDb);
    }

    /**
     * Picture quality 0–1 for {@code system} at {@code distanceBlocks} on a link of nominal
     * {@code rangeBlocks}, less {@code obstructionDb} (negative values count as 0) —
     * {@link #marginDb} less obstruction into {@code system}'s window via {@link #smoothstep}.
     * Range ≤ 0 gives 0; a NaN obstruction gives 0.
     */
    public static double quality(VideoSystem system, double distanceBlocks, double rangeBlocks,
                                 double obstructionDb) {
        // Math.max passes a NaN obstruction through, so the margin becomes NaN and quality becomes
        // 0. An infinite range minus a finite obstruction stays +Inf and gives 1.
        return quality(system, marginDb(distanceBlocks, rangeBlocks) - Math.max(0.0, obstructionDb));
    }

    /**
     * Convenience over {@link #quality(VideoSystem, double, double, double)} taking system and
     * range from {@code type}.
     */
    public static double quality(VideoType type, double distanceBlocks, double obstructionDb) {
        return quality(type.system, distanceBlocks, type.rangeBlocks, obstructionDb);
    }

    /** Margin (dB) at which {@code system}'s quality reaches 0: −6 analog, −5 digital. */
    public static double lostDb(VideoSystem system) {
        return system == VideoSystem.DIGITAL ? DIGITAL_LOST_DB : ANALOG_LOST_DB;
    }

    /**
     * Distance (blocks) past which the {@linkplain #quality quality} model floors at 0 for
     * {@code system} on a nominal-{@code rangeBlocks} link: {@code rangeBlocks·10^(−lost/20)},
     * the reverse of {@link #marginDb}. {@code +Inf} for an infinite range; otherwise about 2× the
     * range for analog and about 1.8× for digital.
     */
    public static double maxReachBlocks(VideoSystem system, double rangeBlocks) {
        if (Double.isInfinite(rangeBlocks)) {
            return Double.POSITIVE_INFINITY;
        }
        // Example: analog 10^(6/20) ≈ 1.995× the range, digital 10^(5/20) ≈ 1.778×.
        return rangeBlocks * Math.pow(10.0, -lostDb(system) / 20.0);
    }

    /** Smoothstep: 0 at/below {@code edge0}, 1 at/above {@code edge1}, smooth between. */
    public static double smoothstep(double edge0, double edge1, double x) {
        // This requires edge1 > edge0; equal edges divide by zero.
        double t = (x - edge0) / (edge1 - edge0);
        if (t <= 0.0) {
            return 0.0;
        }
        if (t >= 1.0) {
            return 1.0;
        }
        // 3t² − 2t³ has zero slope at both edges. Example: an analog margin of 3 dB gives t = 0.5
        // and quality 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    public static final double ANALOG_LOST_DB = -6.0;
    public static final double ANALOG_CLEAN_DB = 12.0;
    public static final double DIGITAL_LOST_DB = -5.0;
    public static final double DIGITAL_CLEAN_DB = 7.0;
    public static final double MAX_LOSS_DB = 60.0;
}
