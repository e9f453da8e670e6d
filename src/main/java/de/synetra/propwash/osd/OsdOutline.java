package de.synetra.propwash.osd;

/**
 * Reine Rechenlogik des Gliederungs-Renderings - ohne Abhängigkeit zu
 * {@code GuiGraphics} testbar.
 */
public final class OsdOutline {

    /**
     * Füllungs-Deckkraft, ab der die Gliederung ihre volle Stärke erreicht.
     */
    public static final float FULL_OUTLINE_OPACITY = 0.75f;

    private OsdOutline() {
    }

    /** Zahl der versetzten Textkopien, die eine Gliederungsart zeichnet. */
    public static int textCopies(OsdConfig.Outline outline) {
        // The switch has no default, so a new Outline constant does not compile here until it is
        // given a copy count.
        return switch (outline) {
            case NONE -> 0;
            case SHADOW -> 1;
            case THIN -> 4;
            case THICK -> 8;
        };
    }

    /**
     * Deckkraft einer einzelnen Lage, damit {@code layers} gestapelte Lagen zusammen
     * {@code stackAlpha} ergeben.
     */
    public static float layerAlpha(float stackAlpha, int layers) {
        // Written as !(x > 0), so NaN also yields 0.
        if (!(stackAlpha > 0.0f) || layers <= 0) {
            return 0.0f;
        }
        if (stackAlpha >= 1.0f) {
            return 1.0f;
        }
        // Inverse of stacked: for stackAlpha 0.75 and 2 layers each layer gets 0.5, and two 0.5
        // layers stack back to 0.75.
        return (float) (1.0 - Math.pow(1.0 - stackAlpha, 1.0 / layers));
    }

    /**
     * Effektive Deckkraft der gesamten Gliederung aus Füllungs-Deckkraft und Gliederungsart.
     */
    public static float stackAlpha(float fillOpacity, OsdConfig.Outline outline) {
        if (!(fillOpacity > 0.0f) || outline == OsdConfig.Outline.NONE) {
            return 0.0f;
        }
        // Ab FULL_OUTLINE_OPACITY volle Stärke, darunter linear abgestuft.
        float base = Math.min(fillOpacity / FULL_OUTLINE_OPACITY, 1.0f);
        // A fill of 0.375 gives base 0.5, and a fill of 0.75 or above gives 1, before the
        // outline's own factor is applied.
        return base * outline.alphaFactor();
    }

    /**
     * Deckkraft einer einzelnen Kopie, auf 0..1 begrenzt.
     */
    public static float copyAlpha(float stackAlpha) {
        return stackAlpha > 0.0f ? Math.min(stackAlpha, 1.0f) : 0.0f;
    }

    /**
     * Gesamtdeckung von {@code layers} Lagen mit je {@code coverage} Deckung.
     */
    public static float stacked(float coverage, int layers) {
        return (float) (1.0 - Math.pow(1.0 - coverage, layers));
    }

    /**
     * Deckkraft einer Füllung; liegt schon etwas darunter, wirkt sie doppelt geschichtet.
     */
    public static float fillAlpha(float alpha, float under) {
        if (!(alpha > 0.0f)) {
            return 0.0f;
        }
        if (alpha >= 1.0f) {
            return 1.0f;
        }
        if (!(under > 0.0f)) {
            return alpha;
        }
        // With something underneath, alpha 0.5 counts as two layers: 1 - 0.5 * 0.5 = 0.75.
        return 1.0f - (1.0f - alpha) * (1.0f - alpha);
    }

    /**
     * Gesamtdeckung zweier übereinanderliegender Schichten.
     */
    public static float coverage(float below, float above) {
        return 1.0f - (1.0f - below) * (1.0f - above);
    }

    /**
     * Vier Rechtecke je (x0, y0, x1, y1), die den Block im Abstand {@code e} umschließen.
     */
    public static float[] ring(float x0, float y0, float x1, float y1, float e) {
        // Top and bottom strips span the corners, while the side strips cover only y0..y1, so no
        // area is drawn twice and translucent fills stay even.
        return new float[] {
                x0 - e, y0 - e, x1 + e, y0,
                x0 - e, y1, x1 + e, y1 + e,
                x0 - e, y0, x0, y1,
                x1, y0, x1 + e, y1,
        };
    }

    /**
     * Zwei Rechtecke je (x0, y0, x1, y1): ein um {@code e} nach rechts unten versetzter Schatten.
     */
    public static float[] shadow(float x0, float y0, float x1, float y1, float e) {
        // The right strip and the bottom strip form an L without overlap, because the bottom one
        // stops at x1 where the right one begins.
        return new float[] {
                x1, y0 + e, x1 + e, y1 + e,
                x0 + e, y1, x1, y1 + e,
        };
    }
}
