package de.synetra.propwash.ui;

/**
 * How a piece of text meets a width limit: it is drawn as is when it fits,
 * squeezed when squeezing to at least {@link #MIN_SQUEEZE} reaches the limit,
 * and cut otherwise.
 */
public final class TextFit {

    /** The smallest allowed squeeze factor. */
    public static final float MIN_SQUEEZE = 0.7F;

    private TextFit() {}

    /**
     * How {@code textWidth} pixels of text meet {@code available} pixels.
     */
    public enum Mode {
        /** The text already fits. */
        PLAIN,
        /** Draw at {@link #factor} times the size so the text fills {@code available}. */
        SQUEEZED,
        /** Draw at full size and cut to the width. */
        CUT
    }

    public static Mode mode(int textWidth, int available) {
        if (textWidth <= available) {
            return Mode.PLAIN;
        }
        // Example: 100 px of text in 75 px is squeezed by 0.75, while in 60 px it is cut. The
        // available > 0 check keeps a squeeze factor from being zero or negative.
        return available >= textWidth * MIN_SQUEEZE && available > 0 ? Mode.SQUEEZED : Mode.CUT;
    }

    /**
     * The draw factor for the mode: {@code available / textWidth} in
     * {@link Mode#SQUEEZED}, one in the others.
     */
    public static float factor(int textWidth, int available) {
        // SQUEEZED implies textWidth > available > 0, so this division is always safe.
        return mode(textWidth, available) == Mode.SQUEEZED ? (float) available / textWidth : 1.0F;
    }
}
