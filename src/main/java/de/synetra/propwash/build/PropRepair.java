package de.synetra.propwash.build;

/**
 * Zusammenlegen zweier Propeller: Summe beider Zustände plus 5 % Bonus, auf dem
 * Schrittraster von {@link PartWear} und höchstens neuwertig.
 */
public final class PropRepair {
    /** 5 % Bonus beim Zusammenlegen. */
    public static final float BONUS = 0.05f;
    /** {@link #BONUS} in Schritten, passend zu {@link PartWear#STEPS}. */
    public static final int BONUS_STEPS = Math.round(BONUS * PartWear.STEPS);

    private PropRepair() {
    }

    /** Ob ein Propeller nicht mehr neuwertig ist. */
    public static boolean repairable(float condition) {
        // Non-finite values are excluded. Zero, meaning broken, is repairable. 0.9996 rounds to 1
        // and is therefore not repairable.
        return Float.isFinite(condition) && PartWear.quantize(condition) < 1f;
    }

    /** Ob zwei Propeller zusammengelegt werden dürfen. */
    public static boolean combinable(float first, float second) {
        return repairable(first) && repairable(second);
    }

    /** Summe beider Zustände plus Bonus, auf dem Schrittraster und auf neu begrenzt. */
    public static float combine(float first, float second) {
        // Does not check combinable. For example, 0.3 and 0.45 give 300 + 450 + 50 = 800 steps, so
        // 0.8. 0.6 and 0.5 give 1150 steps, capped to 1.
        int steps = PartWear.toSteps(first) + PartWear.toSteps(second) + BONUS_STEPS;
        return PartWear.fromSteps(Math.min(PartWear.STEPS, steps));
    }
}
