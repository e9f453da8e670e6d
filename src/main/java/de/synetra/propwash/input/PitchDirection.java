package de.synetra.propwash.input;

/**
 * The one place the pitch direction convention lives, optionally inverted.
 */
public final class PitchDirection {
    /**
     * No instances; the class only holds apply.
     */
    private PitchDirection() {
    }

    /** The pitch command, negated when inverted. */
    public static float apply(
        float pitch,
        boolean inverted
    ) {
        // subtracting from zero keeps a centered stick at +0
        return inverted ? 0.0f - pitch : pitch;
    }
}
