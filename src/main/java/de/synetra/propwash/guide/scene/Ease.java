package de.synetra.propwash.guide.scene;

/**
 * Easing-Funktionen, die eine normalisierte Zeit {@code t} (auf 0..1 geklemmt) abbilden. {@link #BACK}
 * schießt kurz über 1 hinaus, bevor es ankommt.
 */
public enum Ease {
    LINEAR,
    IN_OUT,
    OUT,
    IN,
    BACK;

    private static final float OVERSHOOT = 1.70158f;

    /** Wendet die Kurve auf das geklemmte {@code t} an. */
    public float apply(float t) {
        float x = clamp01(t);
        return switch (this) {
            case LINEAR -> x;
            case IN_OUT -> x < 0.5f
                    ? 4f * x * x * x
                    : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
            case OUT -> 1f - (1f - x) * (1f - x) * (1f - x);
            case IN -> x * x * x;
            case BACK -> {
                float c3 = OVERSHOOT + 1f;
                float u = x - 1f;
                // u runs from −1 to 0; x = 0 gives 0 and x = 1 gives 1. Between those it rises
                // above 1.
                yield 1f + c3 * u * u * u + OVERSHOOT * u * u;
            }
        };
    }

    /** Klemmt {@code t} auf 0..1; NaN wird zu 0. */
    public static float clamp01(float t) {
        // The negated comparison also sends NaN to 0, along with zero and negatives.
        if (!(t > 0f)) {
            return 0f;
        }
        return Math.min(t, 1f);
    }
}
