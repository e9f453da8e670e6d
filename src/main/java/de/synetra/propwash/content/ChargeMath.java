package de.synetra.propwash.content;

import de.synetra.propwash.build.BatteryType;

/**
 * Zeit- und Leistungsmathematik der Ladestation, ohne Minecraft-Bindung.
 */
public final class ChargeMath {

    /** Minecraft-Ticks pro Sekunde. */
    public static final int TICKS_PER_SECOND = 20;

    /** Abstand zwischen zwei Ladeläufen. */
    public static final int INTERVAL = 10;

    /** Kapazität, bei der die nominale Ladezeit gilt. */
    public static final double REFERENCE_CAPACITY_MAH = 1300.0;

    /** Werkseinstellung. */
    public static final Cfg DEFAULTS = new Cfg(90.0, 0.5, 20.0, 2.0);

    /**
     * Ladeeinstellungen. Werte außerhalb der Grenzen werden begrenzt, nicht
     * endliche Werte fallen auf die Werkseinstellung zurück.
     *
     * @param referenceSeconds nominale Ladezeit voll bei {@link #REFERENCE_CAPACITY_MAH}
     * @param capacityExponent wie stark die Kapazität die Ladezeit beeinflusst, 1 hieße linear
     * @param minSeconds       Untergrenze der Ladezeit
     * @param redstoneMultiplier Fortschritt mit Signal
     */
    public record Cfg(
        double referenceSeconds,
        double capacityExponent,
        double minSeconds,
        double redstoneMultiplier
    ) {
        /**
         * The fallbacks for non-finite values must match DEFAULTS, or a NaN setting and the
         * factory setting would diverge.
         */
        public Cfg {
            referenceSeconds = clamp(referenceSeconds, 10.0, 3600.0, 90.0);
            capacityExponent = clamp(capacityExponent, 0.0, 1.0, 0.5);
            minSeconds = clamp(minSeconds, 1.0, 3600.0, 20.0);
            redstoneMultiplier = clamp(redstoneMultiplier, 1.0, 10.0, 2.0);
        }
    }

    private ChargeMath() {
    }

    /** Volle Ladezeit in Sekunden, beschränkt durch {@link Cfg#minSeconds()}. */
    public static double seconds(BatteryType type, Cfg cfg) {
        // With the defaults, 2600 mAh gives 90 * 2^0.5 ≈ 127.3 s and 650 mAh gives 90 * 0.5^0.5 ≈
        // 63.6 s. An exponent of 0 gives 90 s for every capacity.
        double scaled = cfg.referenceSeconds
                * Math.pow(type.capacityMah / REFERENCE_CAPACITY_MAH, cfg.capacityExponent);

        // After clamping, minSeconds is at least 1, so the result is never below 1 s and step()
        // never divides by zero, even at 0 mAh.
        return Math.max(cfg.minSeconds, scaled);
    }

    /** Ladezeit in Sekunden, mit Beschleunigung per Redstone. */
    public static double effectiveSeconds(BatteryType type, boolean powered, Cfg cfg) {
        return seconds(type, cfg) / (powered ? cfg.redstoneMultiplier : 1.0);
    }

    /** Fortschritt in Ladung (0.0 bis 1.0) pro Lauf über {@code intervalTicks} Ticks. */
    public static float step(BatteryType type, int intervalTicks, boolean powered, Cfg cfg) {
        // At 90 s this is 1/1800 per tick. An INTERVAL of 10 ticks adds about 0.0056 per run, or
        // twice that with the default signal multiplier.
        double perTick = 1.0 / (TICKS_PER_SECOND * seconds(type, cfg));

        // A negative interval counts as zero, so a run never lowers the charge.
        return (float) (Math.max(0, intervalTicks) * perTick * (powered ? cfg.redstoneMultiplier : 1.0));
    }

    /** Neue Ladung nach einem Lauf, begrenzt von 0 bis 1. */
    public static float advance(float charge, BatteryType type, int intervalTicks, boolean powered, Cfg cfg) {
        // The charge is clamped before and after the step, so a stored value outside 0 to 1 does
        // not carry into the result.
        return Batteries.clamp(Batteries.clamp(charge) + step(type, intervalTicks, powered, cfg));
    }

    /** Verbleibende Ladezeit in Sekunden, aufgerundet. Null ist voll. */
    public static int remainingSeconds(float charge, BatteryType type, boolean powered, Cfg cfg) {
        float c = Batteries.clamp(charge);

        if (c >= 1.0F) {
            return 0;
        }

        // Charge 0.5 at 90 s, powered with multiplier 2: ceil(0.5 * 45) = ceil(22.5) = 23 s.
        return (int) Math.ceil((1.0 - c) * effectiveSeconds(type, powered, cfg));
    }

    private static double clamp(double value, double min, double max, double fallback) {
        // NaN and infinities take the fallback, because max and min would let NaN through.
        if (!Double.isFinite(value)) {
            return fallback;
        }

        return Math.max(min, Math.min(max, value));
    }
}
