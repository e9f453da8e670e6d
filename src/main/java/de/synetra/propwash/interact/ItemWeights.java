package de.synetra.propwash.interact;

/**
 * Gewichtsschätzung für den Greifer: ein bekanntes Gewicht gilt, sonst eine
 * grobe Stufe nach Stackgröße und Blockart.
 */
public final class ItemWeights {

    private ItemWeights() {
    }

    public static final double SINGLE_GRAMS = 150.0;
    public static final double FEW_GRAMS = 40.0;
    public static final double BLOCK_GRAMS = 50.0;
    public static final double SMALL_GRAMS = 10.0;

    /**
     * Gewicht eines Gegenstands: das bekannte, falls vorhanden, sonst die
     * grobe Stufe nach der Stackgröße ({@code <=1} schwer,
     * {@code <=16} mittel, Blöcke mittel, Rest klein).
     */
    public static double gramsEach(int maxStackSize, boolean block, double knownGrams) {
        // A known weight wins only if it is finite and positive. NaN, 0 or a negative value falls
        // back to the tiers.
        if (Double.isFinite(knownGrams) && knownGrams > 0.0) {
            return knownGrams;
        }
        if (maxStackSize <= 1) {
            return SINGLE_GRAMS;
        }
        if (maxStackSize <= 16) {
            return FEW_GRAMS;
        }
        // The block flag matters only above 16 per stack. A 64-stack block weighs 50 g; a 64-stack
        // item weighs 10 g.
        return block ? BLOCK_GRAMS : SMALL_GRAMS;
    }
}
