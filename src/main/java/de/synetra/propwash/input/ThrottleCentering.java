package de.synetra.propwash.input;

/** Holds a centered throttle at 50% once a movement crosses the center. */
public final class ThrottleCentering {

    public static final float CENTER = 0.5f;

    private boolean centered;
    private boolean detent;

    public boolean centered() {
        return centered;
    }

    public void reset() {
        centered = false;
        detent = false;
    }

    /**
     * While centered, a moving throttle that crosses the center is held there until
     * the movement stops; otherwise the next value passes through.
     *
     * @param moving the throttle is currently being moved
     * @param centered centering is enabled
     * @param armed when not armed, switching the centering mode jumps to center or zero
     */
    public float apply(float previous, float next, boolean moving, boolean centered, boolean armed) {
        // A mode change always clears the detent. While disarmed it jumps straight to center or
        // zero.
        if (centered != this.centered) {
            this.centered = centered;
            detent = false;
            if (!armed) {
                return centered ? CENTER : 0f;
            }
        }
        if (!centered) {
            return next;
        }
        // Stopping releases the detent, so the next movement can leave the center.
        if (!moving) {
            detent = false;
            return next;
        }
        // Once caught, the throttle stays at center for as long as the movement continues.
        if (detent) {
            return CENTER;
        }
        // The previous value must lie strictly on one side, so movement starting exactly at center
        // is not caught. Example: 0.4 to 0.6 returns 0.5.
        if ((previous < CENTER && next >= CENTER)
                || (previous > CENTER && next <= CENTER)) {
            detent = true;
            return CENTER;
        }
        return next;
    }
}
