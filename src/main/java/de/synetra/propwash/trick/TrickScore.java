package de.synetra.propwash.trick;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Turns recognised tricks into score — a multiplied combo while tricks keep
 * landing close together.
 *
 * <p>Free of Minecraft types: it is driven entirely through {@link #update}, so
 * the rule set can be exercised with synthetic samples.
 *
 * <h2>Combo model</h2>
 * A run of tricks without a lull of {@value #COMBO_WINDOW}s is one combo. The
 * lull banks the combo with a multiplier over its trick count; a crash or a
 * disarm breaks it without banking.
 *
 * <h2>Flight totals</h2>
 * The flight-wide fields survive a crash; arming again starts a new flight
 * segment and zeroes them. {@link #reset()} clears everything.
 */
public final class TrickScore {

    /** Seconds a recognised trick waits before it scores. */
    public static final double CONFIRM_SECONDS = 0.45;
    /** Seconds without a trick after which the current combo is banked. */
    public static final double COMBO_WINDOW = 3.0;
    /** Multiplier gained per additional combo trick: {@code 1 + STEP * (count - 1)}. */
    public static final double COMBO_STEP = 0.5;
    /** The multiplier ceiling. */
    public static final double COMBO_MAX = 4.0;
    /** Score scale applied per repeat of a type within a combo. */
    public static final double REPEAT_FACTOR = 0.6;
    /** Clearance (blocks) at or below which a proximity trick earns the close bonus. */
    public static final double NEAR_CLOSE = 1.0;
    /** Extra style factor for the close read. */
    public static final double NEAR_CLOSE_BONUS = 0.5;
    /** Clearance (blocks) at or below which a proximity trick earns the near bonus. */
    public static final double NEAR = 2.0;
    /** Extra style factor for the near read. */
    public static final double NEAR_BONUS = 0.25;
    /** Extra style factor for a recovery flown clean. */
    public static final double CLEAN_BONUS = 0.2;
    /** Tumble rate (deg/s) below which a recovery counts as clean. */
    public static final double CLEAN_MAX_RATE = 300.0;
    /** Uprightness at or above which a recovery counts as clean. */
    public static final double CLEAN_MIN_UP = 0.3;
    /** Capacity of the buffer of tricks waiting for confirmation. */
    public static final int MAX_PENDING = 8;
    /** Seconds after one trick's end that the next one may start and still chain. */
    public static final double CHAIN_GAP = 0.5;
    /** Style factor for tricks thrown back-to-back. */
    public static final double CHAIN_BONUS = 0.25;
    /** How many trick names the popup tally keeps. */
    public static final int POPUP_TYPES = 3;
    /** A popup quiet this long stops merging: the next award opens a new one. */
    public static final double POPUP_MERGE_SECONDS = 2.0;

    /** What the on-screen popup currently says. */
    public enum Popup {
        NONE,
        /** A fresh trick landed; show its points. */
        TRICK,
        /** The combo banked; show its bonus. */
        COMBO,
        /** The combo was lost (a crash or disarm); show the warning instead. */
        LOST
    }

    // ── Confirmation buffer ───────────────────────────────────────────────
    //
    // A fixed array; anything past its capacity is dropped rather than grown.
    private final Trick[] pending = new Trick[MAX_PENDING];
    /**
     * Only slots [0, pendingCount) are live, in arrival order.
     */
    private int pendingCount;

    // ── Current combo line ────────────────────────────────────────────────
    private final EnumMap<TrickType, Integer> comboUses = new EnumMap<>(TrickType.class);
    /** Tricks awarded by the most recent update. */
    private final List<Trick> awarded = new ArrayList<>();
    private int comboCount;
    private int comboPoints;
    /**
     * Time of the latest combo trick. It is meaningful only while comboCount > 0, because
     * clearCombo leaves the old value in place.
     */
    private double comboLast;

    // ── Flight totals (reset on rearm, see class doc) ─────────────────────
    private int flightScore;
    /** Best combo banked this flight (count, then points as the tie-break). */
    private int bestCombo;
    private int bestComboPoints;
    private int tricks;
    /** What the popup currently shows. */
    private Popup popup = Popup.NONE;
    /**
     * A non-null default, so bank and breakCombo always have a type to show even before any award.
     */
    private TrickType popupType = TrickType.FLIP;
    /** The most recent trick names the popup tally keeps visible. */
    private final TrickType[] popupTypes = new TrickType[POPUP_TYPES];
    private int popupTypeCount;
    /** Awards folded into the tally (the names may be fewer). */
    private int popupTricks;
    /** The popup reports a chain of two or more tricks. */
    private boolean popupChain;
    /** Whether the popup can still absorb a trick from this update. */
    private boolean batchOpen;
    /** End of the most recent trick — chain timing. */
    private double lastEnd = Double.NaN;
    /** Tricks in the current chain. */
    private int chain;
    /** The longest chain this flight. */
    private int bestChain;
    /** Points for the popup. */
    private int popupPoints;
    /** Combo count the popup reports. */
    private int popupCombo;
    /** The awarded tricks rode clean recoveries. */
    private boolean popupClean;
    /** A proximity trick passed close to a surface. */
    private boolean popupNear;
    /** When the popup last changed. */
    private double popupTime;

    private double now;
    private boolean wasArmed;
    private int lastCrash;
    /**
     * False until the first finite sample, so that sample only sets the crash baseline.
     */
    private boolean hasLast;

    /** Clears everything, including the flight totals. Use between unrelated runs. */
    public void reset() {
        // resetFlight leaves the arming and crash baselines alone, so they are cleared here as
        // well; the next sample re-establishes both.
        resetFlight();
        awarded.clear();
        wasArmed = false;
        hasLast = false;
        now = 0;
    }

    /**
     * Starts a new flight segment — called on a rearm. Zeroes the flight totals,
     * the current combo and chain, and the popup.
     */
    public void resetFlight() {
        // Slots are not nulled here. Slots past pendingCount are overwritten before they are read
        // again.
        pendingCount = 0;
        clearCombo();
        flightScore = 0;
        bestCombo = 0;
        bestComboPoints = 0;
        tricks = 0;
        popup = Popup.NONE;
        popupTypeCount = 0;
        popupTricks = 0;
        bestChain = 0;
        // lastEnd becomes NaN, so the next trick always starts a new chain at 1.
        endChain();
    }

    /** Forgets just the current chain. */
    private void endChain() {
        lastEnd = Double.NaN;
        chain = 0;
    }

    private void clearCombo() {
        comboCount = 0;
        comboPoints = 0;
        comboUses.clear();
    }

    /**
     * Advances one frame.
     *
     * @param s          the current sample
     * @param upY        orientation up-vector y (1 = level), for the clean-recovery read
     * @param tumbleRate tumble rate (deg/s), for the clean-recovery read
     * @param contact    ground contact, which drops every unconfirmed trick
     * @param found      tricks the detector produced this frame
     */
    public void update(TrickSample s, double upY, double tumbleRate, boolean contact, List<Trick> found) {
        // Cleared before any early return, so awarded() never reports tricks from an earlier
        // frame.
        awarded.clear();
        // A frame with a non-finite time changes no state at all, including the arming and crash
        // baselines.
        if (!Double.isFinite(s.time)) {
            return;
        }
        now = s.time;

        // A rearm opens a fresh flight segment before this frame's tricks count.
        if (s.armed && !wasArmed) {
            resetFlight();
        }

        // Only an increase counts as a crash. The hasLast guard stops a sample that already has
        // crashes from reading as a new one right after reset.
        boolean crashed = hasLast && s.crashCount > lastCrash;
        boolean disarmed = wasArmed && !s.armed;
        // The baselines are updated before the early returns, so the next frame compares against
        // this one.
        wasArmed = s.armed;
        lastCrash = s.crashCount;
        hasLast = true;

        if (crashed || disarmed) {
            // A crash or a disarm loses the combo without banking it.
            breakCombo();
            return;
        }
        if (!s.armed) {
            return;
        }

        // Ground contact drops every trick still waiting for confirmation.
        if (contact) {
            // The queue is cleared before this frame's tricks are added, so tricks found on the
            // contact frame itself still wait to confirm.
            pendingCount = 0;
        }
        for (Trick trick : found) {
            // Once the queue is full, the newest tricks are dropped, not the oldest.
            if (pendingCount < MAX_PENDING) {
                pending[pendingCount++] = trick;
            }
        }

        // Read from this frame, not the trick's own frame, and applied to every trick awarded in
        // this update.
        boolean clean = tumbleRate < CLEAN_MAX_RATE && upY >= CLEAN_MIN_UP;
        // Each update opens a new popup batch.
        batchOpen = false;
        // Score only tricks that survived their confirmation window.
        int kept = 0;
        // This compacts the queue in place, keeping the order of the survivors. For example, at
        // now = 10.0 a trick timed 9.5 has waited 0.5 ≥ 0.45, so it is awarded.
        for (int i = 0; i < pendingCount; i++) {
            Trick trick = pending[i];
            if (now - trick.time() >= CONFIRM_SECONDS) {
                award(trick, clean);
            } else {
                pending[kept++] = trick;
            }
        }
        // Clears the vacated slots so they hold no stale references.
        for (int i = kept; i < pendingCount; i++) {
            pending[i] = null;
        }
        pendingCount = kept;

        // Bank on a lull, but never over a trick still waiting to confirm.
        if (comboCount > 0 && pendingCount == 0 && now - comboLast > COMBO_WINDOW) {
            bank();
        }
    }

    private void award(Trick trick, boolean clean) {
        awarded.add(trick);
        TrickType type = trick.type();

        // Line tricks score separately: no style factor, no combo count.
        if (type.line()) {
            awardLine(trick);
            return;
        }

        // A lull closes the current combo before this trick opens the next one.
        if (comboCount > 0 && trick.time() - comboLast > COMBO_WINDOW) {
            bank();
        }

        // Line and normal tricks share the same per-type repeat counts.
        int uses = comboUses.getOrDefault(type, 0);

        // Proximity style factor: a flat bonus for passing close to a surface.
        double style = 1;
        boolean near = false;
        if (type.proximityStyle()) {
            double clearance = trick.minClearance();
            // Clearance of 1 or less adds 0.5, clearance in (1, 2] adds 0.25, and anything
            // farther, including infinity, adds nothing.
            if (clearance <= NEAR_CLOSE) {
                style += NEAR_CLOSE_BONUS;
                near = true;
            } else if (clearance <= NEAR) {
                style += NEAR_BONUS;
                near = true;
            }
        }
        boolean cleanRecovery = type.recovers() && clean;
        if (cleanRecovery) {
            style += CLEAN_BONUS;
        }
        // A trick starting soon enough after the previous one's end extends the chain.
        boolean linked = Double.isFinite(lastEnd) && trick.start() - lastEnd <= CHAIN_GAP;
        chain = linked ? chain + 1 : 1;
        bestChain = Math.max(bestChain, chain);
        // Keeps the latest end seen, so a trick awarded out of time order cannot pull lastEnd
        // back.
        lastEnd = Double.isFinite(lastEnd) ? Math.max(lastEnd, trick.time()) : trick.time();
        if (linked) {
            style += CHAIN_BONUS;
        }

        // Each repeat of a type within the combo is worth less.
        int points = round5(type.points(trick.magnitude(), trick.minClearance())
                * Math.pow(REPEAT_FACTOR, uses) * style);
        comboUses.put(type, uses + 1);
        comboCount++;
        comboPoints += points;
        comboLast = Math.max(comboLast, trick.time());
        // The first trick of a combo overrides comboLast, because the value left over from the
        // previous combo may be later.
        if (comboCount == 1) {
            comboLast = trick.time();
        }
        flightScore += points;
        tricks++;

        // Merge into the current popup while it is recent and this trick belongs
        // to the same batch or chain.
        boolean merge = (batchOpen || linked) && popup == Popup.TRICK
                && now - popupTime < POPUP_MERGE_SECONDS;
        if (merge) {
            popupTime = now;
            popupType = type;
            popupPoints += points;
            popupCombo = comboCount;
            popupTricks++;
            if (popupTypeCount < POPUP_TYPES) {
                popupTypes[popupTypeCount++] = type;
            } else {
                // Keep the most recent names.
                System.arraycopy(popupTypes, 1, popupTypes, 0, POPUP_TYPES - 1);
                popupTypes[POPUP_TYPES - 1] = type;
            }
            // The popup reads clean only if every merged trick was clean, and near if any one of
            // them was.
            popupClean &= cleanRecovery;
            popupNear |= near;
        } else {
            // show resets the tally and flags, so they are set again right after.
            show(Popup.TRICK, type, points, comboCount);
            popupTypes[0] = type;
            popupTypeCount = 1;
            popupTricks = 1;
            popupClean = cleanRecovery;
            popupNear = near;
            batchOpen = true;
        }
        // Recomputed on every award, merged or not.
        popupChain = chain >= 2;
    }

    /** Line tricks: decayed for repeats but without style factor, and they add to
     *  the combo's points without raising its count (they only open an empty one). */
    private void awardLine(Trick trick) {
        TrickType type = trick.type();
        int uses = comboUses.getOrDefault(type, 0);
        // Passes infinite clearance instead of the trick's own minimum clearance.
        int points = round5(type.points(trick.magnitude(), Double.POSITIVE_INFINITY)
                * Math.pow(REPEAT_FACTOR, uses));
        comboUses.put(type, uses + 1);
        comboPoints += points;
        flightScore += points;
        tricks++;
        // Open the combo clock if no combo is running.
        if (comboCount == 0) {
            comboCount = 1;
            comboLast = trick.time();
        }

        // A recent trick popup absorbs the line's points.
        if (popup == Popup.TRICK && now - popupTime < POPUP_MERGE_SECONDS) {
            popupTime = now;
            popupType = type;
            popupPoints += points;
            popupTricks++;
            if (popupTypeCount < POPUP_TYPES) {
                popupTypes[popupTypeCount++] = type;
            } else {
                System.arraycopy(popupTypes, 1, popupTypes, 0, POPUP_TYPES - 1);
                popupTypes[POPUP_TYPES - 1] = type;
            }
        } else {
            show(Popup.TRICK, type, points, comboCount);
            popupTypes[0] = type;
            popupTypeCount = 1;
            popupTricks = 1;
            batchOpen = true;
        }
    }

    private void bank() {
        int count = comboCount;
        if (count <= 0) {
            return;
        }
        // The trick points are already in flightScore, so only the bonus is added here. For
        // example, 300 points over 3 tricks gives ×2 and a bonus of 300.
        int bonus = round5(comboPoints * (multiplier(count) - 1));
        flightScore += bonus;
        int total = comboPoints + bonus;
        // More tricks wins; on an equal count, the higher multiplied total wins.
        if (count > bestCombo || (count == bestCombo && total > bestComboPoints)) {
            bestCombo = count;
            bestComboPoints = total;
        }
        if (count >= 2) {
            // A single trick is not a combo, so only real combos get a popup.
            show(Popup.COMBO, popupType, bonus, count);
        }
        clearCombo();
    }

    private void breakCombo() {
        // Nothing is banked, so the bonus is lost, but points already added to flightScore stay.
        pendingCount = 0;
        endChain();
        // A solo trick is not a combo, so losing it reports nothing.
        if (comboCount >= 2) {
            show(Popup.LOST, popupType, 0, comboCount);
        }
        clearCombo();
    }

    private void show(Popup kind, TrickType type, int points, int combo) {
        popup = kind;
        popupType = type;
        popupPoints = points;
        popupCombo = combo;
        popupTime = now;
        // Flags and the tally are cleared, so callers must set them after calling show.
        popupClean = false;
        popupNear = false;
        popupChain = false;
        popupTypeCount = 0;
        popupTricks = 0;
    }

    // ── Pure math ─────────────────────────────────────────────────────────

    /**
     * The multiplier for a combo of {@code count} tricks. One trick is x1; each
     * further trick adds {@value #COMBO_STEP}, so three deep reaches x2. Capped at
     * {@value #COMBO_MAX}.
     */
    public static double multiplier(int count) {
        // A count of 0 or 1 gives ×1. A count of 7 gives 1 + 0.5 × 6 = 4, which is the cap.
        return Math.min(COMBO_MAX, 1 + COMBO_STEP * Math.max(0, count - 1));
    }

    /** Rounds to the nearest 5; non-finite and non-positive values give 0. */
    public static int round5(double value) {
        if (!Double.isFinite(value) || value <= 0) {
            return 0;
        }
        // Halves round up: 12.5 becomes 2.5, then 3, giving 15. 7.4 gives 5, and 2 gives 0.
        return (int) Math.round(value / 5) * 5;
    }

    // ── Read side ─────────────────────────────────────────────────────────

    /**
     * This flight segment's score: every awarded trick's points plus the bonuses
     * of banked combos. A new segment zeroes it.
     */
    public int flightScore() {
        return flightScore;
    }

    /** The biggest combo banked this flight, in tricks (0 until one banks). */
    public int bestCombo() {
        return bestCombo;
    }

    /** The biggest combo banked this flight, in points — tie-break for the best. */
    public int bestComboPoints() {
        return bestComboPoints;
    }

    /** Tricks awarded by the most recent update. */
    public List<Trick> awarded() {
        // Returns the live list, which the next update clears; copy it if it must be kept.
        return awarded;
    }

    /** Tricks awarded this flight. */
    public int tricks() {
        return tricks;
    }

    /** The live combo's size (0 when no combo is being built). */
    public int comboCount() {
        return comboCount;
    }

    /** The live combo's unmultiplied points. */
    public int comboPoints() {
        return comboPoints;
    }

    /** Recognised tricks still waiting out their confirmation window. */
    public int pendingCount() {
        return pendingCount;
    }

    public Popup popup() {
        return popup;
    }

    public TrickType popupType() {
        return popupType;
    }

    public int popupPoints() {
        return popupPoints;
    }

    public int popupCombo() {
        return popupCombo;
    }

    /** The popup's tricks rode clean recoveries. */
    public boolean popupClean() {
        return popupClean;
    }

    /** A proximity trick in the popup passed close to a surface. */
    public boolean popupNear() {
        return popupNear;
    }

    /** The popup reports a chain of two or more tricks. */
    public boolean popupChain() {
        return popupChain;
    }

    /** How many trick names the popup tally carries (0 = not a tally). */
    public int popupTypeCount() {
        return popupTypeCount;
    }

    /** The {@code i}th tallied trick (0 = oldest kept). */
    public TrickType popupType(int i) {
        // i must be below popupTypeCount, because slots beyond it may be stale or null.
        return popupTypes[i];
    }

    /** Awards folded into the current tally — 1 for a single trick. */
    public int popupTricks() {
        return popupTricks;
    }

    /** Tricks in the current chain (0 when none has built). */
    public int chain() {
        return chain;
    }

    /** The longest chain this flight. */
    public int bestChain() {
        return bestChain;
    }

    /** Seconds since the popup last changed, or infinity when no popup is shown. */
    public double popupAge() {
        if (popup == Popup.NONE) {
            return Double.POSITIVE_INFINITY;
        }
        // Clamped so a clock that steps backward never gives a negative age.
        return Math.max(0, now - popupTime);
    }
}
