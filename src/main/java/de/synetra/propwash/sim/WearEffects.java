package de.synetra.propwash.sim;

import de.synetra.propwash.build.PartWear;

/**
 * Wirkung des Teileverschleißes auf Schub, Last, Vibration,
 * Gyro-Rauschen und Batteriewiderstand.
 * Alle Koeffizienten sind als Konstanten hier deklariert.
 */
public final class WearEffects {

    /** Schubverlust eines verbogenen Propellers bei vollem Verschleiß. */
    public static final double BENT_PROP_THRUST_LOSS = 0.20;

    /** Schubverlust eines gerissenen Propellers bei vollem Verschleiß. */
    public static final double CRACKED_PROP_THRUST_LOSS = 0.10;

    /** Lastverlust eines abgenutzten Propellers bei vollem Verschleiß. */
    public static final double WORN_PROP_LOAD_LOSS = 0.08;

    /** Restschub eines gebrochenen Propellers. */
    public static final double BROKEN_PROP_THRUST = 0.005;

    /** Restlast eines gebrochenen Propellers. */
    public static final double BROKEN_PROP_LOAD = 0.08;

    /** maximal bis zu -6% Schub. */
    public static final double BENT_MOTOR_THRUST_LOSS = 0.06;

    /** maximal bis zu -3% Schub. */
    public static final double CRACKED_ARM_THRUST_LOSS = 0.03;

    /** Restschub bei gebrochenem Arm. */
    public static final double BROKEN_ARM_THRUST = 0.05;

    /** Vibration eines verbogenen Propellers bei vollem Verschleiß. */
    public static final double BENT_PROP_VIBRATION = 0.7;

    /** Vibration eines gerissenen Propellers bei vollem Verschleiß. */
    public static final double CRACKED_PROP_VIBRATION = 1.2;

    /** Vibration eines gebrochenen Propellers. */
    public static final double BROKEN_PROP_VIBRATION = 1.0;

    /** Vibrationsanteil eines voll verschlissenen Motors. */
    public static final double MOTOR_VIBRATION = 0.7;

    /** Vibrationsanteil eines voll verschlissenen Arms. */
    public static final double ARM_VIBRATION = 0.3;

    /** Gyro-Rauschen in °/s je Vibrationseinheit. */
    public static final double GYRO_DPS_PER_VIBRATION = 3.0;

    /** Zustand des Stacks, unter dem Gyro-Rauschen entsteht. */
    public static final double STACK_NOISE_BELOW = 0.3;

    /** Maximales Stack-Rauschen in °/s. */
    public static final double STACK_NOISE_DPS = 3.0;

    /** Zusätzlicher Innenwiderstand der Batterie bei vollem Verschleiß, relativ zum Nominalwert. */
    public static final double BATTERY_RESISTANCE_GAIN = 2.0;

    /** Obergrenze der Gesamtvibration. */
    public static final double MAX_VIBRATION = 4.0;

    /**
     * Holds only constants and static functions; never instantiated.
     */
    private WearEffects() {
    }

    /**
     * Schub-Multiplikator eines Propellers. Die Sprödigkeit mischt
     * zwischen Verbiegen und Reißen.
     *
     * @param remaining     Restlebensanteil nach PartWear-Konvention.
     * @param brittleness   Sprödigkeit des Propellermaterials (0..1).
     */
    public static double propThrust(final float remaining, final double brittleness) {
        // A broken prop yields a fixed residual, regardless of brittleness or the exact remaining
        // value.
        if (PartWear.broken(remaining))
            return BROKEN_PROP_THRUST;

        // Brittleness is clamped to 0..1, and a non-finite value counts as 0, that is, pure
        // bending.
        final double share = share(brittleness);
        final double loss = (1.0 - share) * BENT_PROP_THRUST_LOSS + share * CRACKED_PROP_THRUST_LOSS;
        // Example: brittleness 0.5 gives a loss of 0.15; remaining 0.4 then gives 1 - 0.15 * 0.6 =
        // 0.91.
        return 1.0 - loss * (1.0 - unit(remaining));
    }

    /**
     * Vibrationsanteil eines verschlissenen Propellers. Verbogene
     * Anteile wachsen überproportional, gerissene linear mit dem Verschleiß.
     */
    public static double propVibration(final float remaining, final double sussceptibility) {
        if (PartWear.broken(remaining))
            return BROKEN_PROP_VIBRATION;

        final double share = share(sussceptibility);
        final double lost = 1.0 - unit(remaining);
        // Example: remaining 0.36 gives lost 0.64. A pure bend gives 0.7 * 0.512, about 0.36; a
        // pure crack gives 1.2 * 0.64, about 0.77.
        return (1.0 - share) * BENT_PROP_VIBRATION * Math.pow(lost, 1.5) + share * CRACKED_PROP_VIBRATION * lost;
    }

    /**
     * Last-Multiplikator eines verschlissenen Propellers.
     */
    public static double propLoad(final float remaining) {
        if (PartWear.broken(remaining))
            return BROKEN_PROP_LOAD;
        return 1.0 - WORN_PROP_LOAD_LOSS * (1.0 - unit(remaining));
    }

    /** Schub-Multiplikator eines verschlissenen Motors. */
    public static double motorThrust(final float remaining) {
        // There is no broken branch here, so this factor never drops below 0.94. A dead motor is
        // reported separately by motorDead.
        return 1.0 - BENT_MOTOR_THRUST_LOSS * (1.0 - unit(remaining));
    }

    /**
     * Ob der Motor gebrochen ist.
     */
    public static boolean motorDead(final float remaining) {
        return PartWear.broken(remaining);
    }

    /** Schub-Multiplikator eines verschlissenen Arms. */
    public static double armThrust(final float remaining) {
        if (PartWear.broken(remaining))
            return BROKEN_ARM_THRUST;
        return 1.0 - CRACKED_ARM_THRUST_LOSS * (1.0 - unit(remaining));
    }

    /** Schub-Multiplikator über die ganze Kette (Propeller, Motor &amp; Arm). */
    public static double thrust(final PartWear wear,final int position,final double brittleness) {
        // The three factors multiply. Example: a broken prop with a fully worn motor and arm gives
        // 0.005 * 0.94 * 0.97.
        return propThrust(wear.prop(position), brittleness) * motorThrust(wear.motor(position))
                * armThrust(wear.arm(position));
    }

    /**
     * Vibrationsanteil einer Position (Propeller, Motor und Arm).
     */
    public static double vibration(final PartWear wear,final int position, final double brittleness) {
        double value = propVibration(wear.prop(position), brittleness);
        // Motor and arm wear add linearly on top of the prop share. Broken parts get no special
        // value here.
        value += MOTOR_VIBRATION * (1.0 - unit(wear.motor(position)));
        value += ARM_VIBRATION * (1.0 - unit(wear.arm(position)));
        return value;
    }

    /** Die Gesamtvibration des Fahrzeugs ist die Summe der Vibrationsanteile (0..4). */
    public static double vibration(final PartWear wear, final double brittleness) {
        double sum = 0.0;
        // Assumes exactly four positions, numbered 0 to 3.
        for (int p = 0; p < 4; p++)
            sum += vibration(wear, p, brittleness);
        // One position can reach 1.2 + 0.7 + 0.3 = 2.2, so four positions could sum to 8.8 before
        // this cap.
        return Math.min(MAX_VIBRATION, sum);
    }

    /**
     * Gyro-Rauschen (°/s) durch einen beschädigten Stack.
     */
    public static double gyroNoiseDps(final PartWear wear) {
        final float stack = wear.stack();
        if (stack >= STACK_NOISE_BELOW)
            return 0.0;
        // Example: stack 0.15 gives 1.5 °/s; stack 0 or below gives the maximum of 3 °/s.
        return STACK_NOISE_DPS * (STACK_NOISE_BELOW - unit(stack)) / STACK_NOISE_BELOW;
    }

    /**
     * Innenwiderstandmultiplikator der Batterie (1..3).
     */
    public static double batteryResistance(final PartWear wear) {
        // Remaining 1 gives 1.0 and remaining 0 gives 3.0. A non-finite value counts as unworn and
        // gives 1.0.
        return 1.0 + BATTERY_RESISTANCE_GAIN * (1.0 - unit(wear.battery()));
    }

    /**
     * Ob Stack oder Batterie gebrochen ist.
     */
    public static boolean hardwareFault(final PartWear wear) {
        return PartWear.broken(wear.stack()) || PartWear.broken(wear.battery());
    }

    private static double share(final double susceptibility) {
        return Double.isFinite(susceptibility) ? Math.max(0.0, Math.min(1.0, susceptibility)) : 0.0;
    }

    private static double unit(final float remaining) {
        // A non-finite remaining value counts as fully intact.
        if (!Float.isFinite(remaining))
            return 1.0;
        return Math.max(0.0, Math.min(1.0, remaining));
    }
}
