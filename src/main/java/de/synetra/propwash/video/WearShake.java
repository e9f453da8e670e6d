package de.synetra.propwash.video;

import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.sim.WearEffects;

/** Bildwackeln aus Bauteilverschleiss und seine Abhaengigkeit von der Drehzahl. */
public final class WearShake {

    private WearShake() {}

    /**
     * Wackelstaerke aus dem Verschleiss von Propellern, Motoren und Armen, hoechstens 4.
     * <p>
     * Motoren wiegen staerker als Arme. Es zaehlt nur der Verschleiss unterhalb der Schwelle.
     */
    public static double level(PartWear wear, double brittleness) {
        // Missing wear data means no shake.
        if (wear == null) {
            return 0d;
        }
        // Erst unter rund 90 Prozent Zustand beginnt das Wackeln.
        double threshold = 0.9f;
        // Only prop vibration beyond that of a prop at 0.9 condition counts.
        double healthyProp = WearEffects.propVibration(0.9f, brittleness);
        double sum = 0d;
        for (int position = 0; position < 4; position++) {
            sum += Math.max(0d, WearEffects.propVibration(wear.prop(position), brittleness) - healthyProp);
            // A motor at 0.5 condition adds 0.7 * (0.9 - 0.5) = 0.28. An arm at 0.5 adds 0.12.
            // Four motors at 0 alone add 2.52.
            sum += 0.7d * Math.max(0d, threshold - unit(wear.motor(position)));
            sum += 0.3d * Math.max(0d, threshold - unit(wear.arm(position)));
        }
        return Math.min(4d, sum);
    }

    /**
     * Skaliert das Wackeln mit dem Quadrat des Drehzahlverhaeltnisses, hoechstens 4.
     */
    public static double atSpeed(double level, double rpmRatio) {
        if (!Double.isFinite(level) || !Double.isFinite(rpmRatio) || level <= 0d) {
            return 0d;
        }
        // Ratio is clamped to 0..4. Level 1.5 at ratio 2 gives 6, capped to 4. At ratio 0.5 it
        // gives 0.375.
        double ratio = Math.min(Math.max(rpmRatio, 0d), 4d);
        return Math.min(4d, level * ratio * ratio);
    }

    private static double unit(float condition) {
        // Non-finite condition counts as fully intact and adds no shake.
        if (!Float.isFinite(condition)) {
            return 1d;
        }
        return Math.max(0d, Math.min(1d, condition));
    }
}
