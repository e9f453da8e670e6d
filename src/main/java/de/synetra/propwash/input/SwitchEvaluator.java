package de.synetra.propwash.input;

/**
 * Turns the raw bound values of all switch functions into active states,
 * including edge detection and latching for toggle bindings. State can be
 * copied from another evaluator or follow a live evaluator while bindings match.
 */
public final class SwitchEvaluator {

    private static final SwitchFunction[] FUNCTIONS = SwitchFunction.values();

    /**
     * Both arrays are indexed by ordinal over all functions.
     */
    private final boolean[] previousRaw = new boolean[FUNCTIONS.length];
    private final boolean[] latched = new boolean[FUNCTIONS.length];
    private boolean primed;

    /** Forgets all latches and edge memories. */
    public void reset() {
        for (int i = 0; i < FUNCTIONS.length; i++) {
            previousRaw[i] = false;
            latched[i] = false;
        }
        primed = false;
    }

    /** Takes over the complete state of another evaluator. */
    public void copyFrom(SwitchEvaluator other) {
        System.arraycopy(other.previousRaw, 0, previousRaw, 0, FUNCTIONS.length);
        System.arraycopy(other.latched, 0, latched, 0, FUNCTIONS.length);
        primed = other.primed;
    }

    /**
     * Follows the live state for all functions whose binding is equal in the live
     * and the own profile; an unprimed evaluator takes over everything. A divergent
     * binding keeps its own state.
     */
    public void follow(SwitchEvaluator live, DeviceProfile liveProfile, DeviceProfile profile) {
        // A live evaluator that never ran has no state to give; own state stays untouched.
        if (!live.primed) {
            return;
        }
        // An unprimed evaluator takes everything regardless of bindings.
        boolean all = !primed;
        for (int i = 0; i < FUNCTIONS.length; i++) {
            if (all || liveProfile.binding(FUNCTIONS[i]).equals(profile.binding(FUNCTIONS[i]))) {
                previousRaw[i] = live.previousRaw[i];
                latched[i] = live.latched[i];
            }
        }
        primed = true;
    }

    /** Bitfield of the currently active states (bits per {@link #bit}). */
    public int evaluate(DeviceProfile profile, float[] axes, boolean[] buttons) {
        int bits = 0;
        for (int i = 0; i < FUNCTIONS.length; i++) {
            SwitchAssignment binding = profile.binding(FUNCTIONS[i]);
            boolean raw = binding.engaged(axes, buttons);
            boolean active;
            if (binding.toggle) {
                // On the first evaluation a toggle starts at startOn instead of reacting to an
                // input already held. The raw value stored below then prevents a toggle on the
                // next frame.
                if (!primed) {
                    latched[i] = binding.startOn;
                } else if (raw && !previousRaw[i]) {
                    latched[i] = !latched[i];
                }
                // a binding that flips its output is active only while readable and not latched
                boolean flips = binding.flipsOutput();
                active = flips ? binding.readable(axes, buttons) && !latched[i] : latched[i];
            } else {
                // Clearing the latch means a later switch of this binding to toggle, while primed,
                // starts off.
                latched[i] = false;
                active = binding.rawActive(axes, buttons);
            }
            previousRaw[i] = raw;
            if (active) {
                bits |= bit(FUNCTIONS[i]);
            }
        }
        primed = true;
        return bits;
    }

    /**
     * Readable switch states of all bound functions, without touching the
     * edge memory.
     */
    public static int readable(DeviceProfile profile, float[] axes, boolean[] buttons) {
        int bits = 0;
        for (SwitchFunction function : FUNCTIONS) {
            SwitchAssignment binding = profile.binding(function);
            if (binding.bound() && binding.readable(axes, buttons)) {
                bits |= bit(function);
            }
        }
        return bits;
    }

    public static int bit(SwitchFunction function) {
        // An int holds 32 bits. A 33rd constant would wrap to bit 0, because Java masks the shift
        // count.
        return 1 << function.ordinal();
    }

    public static boolean isSet(int bits, SwitchFunction function) {
        return (bits & bit(function)) != 0;
    }
}
