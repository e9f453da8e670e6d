package de.synetra.propwash.input;

/** Swallows key auto-repeat so held keys fire like discrete buttons. */
public final class KeyRepeatFilter {

    private boolean held;

    /**
     * @param clicks number of presses counted this tick
     * @param down   whether the key is down now
     * @return whether this tick fired a press
     */
    public boolean pressed(int clicks, boolean down) {
        // held is read before it is updated, so only the first tick of a hold fires. Repeat clicks
        // while the key is held are swallowed.
        boolean pressed = clicks > 0 && !held;
        held = down;
        return pressed;
    }

    /** Adopt the held state without firing. */
    public void sync(boolean down) {
        held = down;
    }

    public boolean held() {
        return held;
    }
}
