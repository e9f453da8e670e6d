package de.synetra.propwash.input;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Decides when switch changes and key presses fire the commands attached to
 * a slot. A pure fold over switch states and time, testable without any
 * device.
 *
 * <p>The first poll after a reset only learns the current states. Each slot
 * has a cooldown of {@link #COOLDOWN_MILLIS} between runs, and all runs
 * share a budget: each costs {@link #BUDGET_COST_MILLIS} of debt, and no run
 * happens that would push the outstanding debt beyond
 * {@link #BUDGET_MILLIS}.
 */
public final class CommandTrigger {

    /** Number of switch slots tracked. */
    public static final int SLOTS = 8;

    /** Minimum time between two runs of the same slot. */
    public static final long COOLDOWN_MILLIS = 500L;

    /** Debt added by every run, and the most debt that may be outstanding. */
    public static final long BUDGET_COST_MILLIS = 1000L;
    public static final long BUDGET_MILLIS = 5000L;

    /** Whether commands may run. */
    public enum Gate {
        /** Nothing is tracked; the tracker is reset. */
        OFF,
        /** Changes are reported as blocked, not run. */
        BLOCKED,
        /** Changes run their commands. */
        OPEN
    }

    public enum Outcome { RUN, BLOCKED, RATE_LIMITED, EMPTY }

    /** One decision the tracker took for a slot. */
    public record Event(int slot, boolean on, Outcome outcome) {
    }

    /**
     * fired is the state last acted on per slot; a change is a difference from it.
     */
    private final boolean[] fired = new boolean[SLOTS];
    private final boolean[] keyLatch = new boolean[SLOTS];
    private final boolean[] ran = new boolean[SLOTS];
    private final long[] lastRun = new long[SLOTS];
    private boolean primed;
    private int readable;

    /** Debt is tracked as a single point on the clock instead of event by event. */
    private boolean budgetUsed;
    private long debtUntil;

    /** Forget the learned states and release all key latches. */
    public void reset() {
        // Cooldowns, the budget and fired survive a reset; the next poll relearns fired.
        primed = false;
        for (int i = 0; i < SLOTS; i++) keyLatch[i] = false;
    }

    public boolean primed() {
        return primed;
    }

    public boolean keyLatched(int slot) {
        return slot >= 0 && slot < SLOTS && keyLatch[slot];
    }

    /**
     * One poll of the switch states.
     *
     * @param states   current state bit per slot
     * @param readable bits whose state can be read
     * @param withOn   bits with a command for switching ON
     * @param withOff  bits with a command for switching OFF
     */
    public List<Event> update(int states, int readable, int withOn, int withOff,
            Gate gate, long now) {
        if (gate == Gate.OFF) {
            reset();
            return List.of();
        }
        if (!primed) {
            // All eight slots are learned, readable or not.
            for (int i = 0; i < SLOTS; i++) fired[i] = isSet(states, i);
            this.readable = readable;
            primed = true;
            return List.of();
        }
        List<Event> events = new ArrayList<>();
        int wasReadable = this.readable;
        this.readable = readable;
        for (int i = 0; i < SLOTS; i++) {
            // An unreadable slot keeps its old state and gets a fresh baseline when it becomes
            // readable again, so a change made while unreadable never fires.
            if (!isSet(readable, i)) continue;
            boolean state = isSet(states, i);
            // A bit that becomes readable only sets its baseline.
            if (!isSet(wasReadable, i)) {
                fired[i] = state;
                continue;
            }
            if (state == fired[i]) continue;
            // No command for this side: just follow the state.
            if (!isSet(state ? withOn : withOff, i)) {
                fired[i] = state;
                continue;
            }
            if (gate == Gate.BLOCKED) {
                fired[i] = state;
                events.add(new Event(i, state, Outcome.BLOCKED));
                continue;
            }
            // fired is left alone. A later poll past the cooldown runs the change if the state
            // still differs, and nothing if it flipped back.
            if (coolingDown(i, now)) {
                // The change stays pending until the cooldown has passed.
                continue;
            }
            // Set before the budget check, so a rate-limited change is dropped, not retried.
            fired[i] = state;
            if (!takeBudget(now)) {
                events.add(new Event(i, state, Outcome.RATE_LIMITED));
                continue;
            }
            markRun(i, now);
            events.add(new Event(i, state, Outcome.RUN));
        }
        return events;
    }

    /**
     * A key press for a slot. With an OFF command the key toggles between
     * ON and OFF; without one every press fires ON.
     */
    public @Nullable Event keyPress(int slot, boolean hasOn, boolean hasOff,
            Gate gate, long now) {
        if (slot < 0 || slot >= SLOTS || gate == Gate.OFF) return null;
        // Without an OFF command the target is always ON; with one it alternates via the latch.
        boolean target = !hasOff || !keyLatch[slot];
        if (!hasOn && !hasOff) {
            // Nothing attached; no budget is drawn.
            return new Event(slot, true, Outcome.EMPTY);
        }
        if (target ? !hasOn : !hasOff) {
            // Toggling toward a side without a command: follow the state,
            // fire nothing.
            keyLatch[slot] = target;
            return null;
        }
        if (gate == Gate.BLOCKED) {
            // The latch stays as it was, so the next press aims at the same side.
            return new Event(slot, target, Outcome.BLOCKED);
        }
        if (coolingDown(slot, now)) {
            // The latch is untouched and nothing is reported, so this press is lost.
            return null;
        }
        if (!takeBudget(now)) {
            return new Event(slot, target, Outcome.RATE_LIMITED);
        }
        keyLatch[slot] = hasOff && target;
        markRun(slot, now);
        return new Event(slot, target, Outcome.RUN);
    }

    private boolean coolingDown(int slot, long now) {
        // ran keeps a first run at now 0 from reading as cooling down.
        return ran[slot] && now - lastRun[slot] < COOLDOWN_MILLIS;
    }

    private void markRun(int slot, long now) {
        ran[slot] = true;
        lastRun[slot] = now;
    }

    private boolean takeBudget(long now) {
        // Debt falls by 1 ms per ms. Example: five runs at t=0 leave 5000 ms and a sixth is
        // refused; at t=1000 the debt is 4000 and one more run fits.
        long debt = budgetUsed ? Math.max(0L, debtUntil - now) : 0L;
        if (debt + BUDGET_COST_MILLIS > BUDGET_MILLIS) return false;
        budgetUsed = true;
        debtUntil = now + debt + BUDGET_COST_MILLIS;
        return true;
    }

    public static int bit(int slot) {
        // Java masks the shift count to 0..31, so slot 32 would give bit 0.
        return 1 << slot;
    }

    public static boolean isSet(int bits, int slot) {
        return (bits & (1 << slot)) != 0;
    }
}
