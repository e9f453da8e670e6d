package de.synetra.propwash.input;

import java.util.Arrays;

/**
 * Names the physical axis behind a stick movement: each axis is measured
 * against its resting baseline, the axis with the largest deflection leads,
 * and a detection is reported once that lead has been held steadily.
 */
public final class ChannelDetector implements StickDetector {

    /**
     * Within this of zero an axis counts as resting; a lead must deflect at
     * least this far from its baseline to be held.
     */
    public static final float CENTERED_THRESHOLD = 0.5f;

    /** A lead axis this small is drift, not a deliberate movement. */
    public static final float LEAD_THRESHOLD = 0.1f;

    /**
     * A move counts as one channel when the next-biggest deviation is at most
     * this share of the leader's.
     */
    public static final float DOMINANCE = 0.6f;

    /** How close to zero an axis must rest for its value to become a baseline. */
    public static final float REST_ZONE = 0.5f;

    /** How long the detector must hold one steady candidate before it confirms. */
    public static final long HOLD_NANOS = 120_000_000L;

    /** Sustained resting time before an axis' current value becomes its baseline. */
    public static final long SETTLE_NANOS = 150_000_000L;

    private static final long UNSET = Long.MIN_VALUE;

    /** Kept baseline per axis; NaN = not known yet. */
    private final float[] rest;

    /** When each axis began its current settle streak (UNSET = streak broken). */
    private final long[] settleSince;

    /** Axes that are never considered. */
    private final boolean[] excluded;

    /** Candidate the current hold is timing; -1 = no candidate. */
    private int candidate = -1;
    private boolean candidatePositive;
    private long candidateSince;

    private int leadingAxis = -1;
    private DetectionStage stage = DetectionStage.WAITING;

    private ChannelDetector(float[] baseline, boolean[] excluded) {
        rest = new float[baseline.length];
        settleSince = new long[baseline.length];
        for (int i = 0; i < baseline.length; i++) {
            // A baseline value outside the rest zone, or NaN, is not kept; that axis must settle
            // before it can lead.
            rest[i] = atRest(baseline[i]) ? baseline[i] : Float.NaN;
            settleSince[i] = UNSET;
        }
        // A shorter exclusion array leaves the remaining axes included.
        this.excluded = excluded == null ? new boolean[0] : excluded.clone();
    }

    /**
     * A detector for a centered channel: axes resting in the given baseline
     * are kept as their baseline, the others settle later.
     */
    public static ChannelDetector centered(float[] baseline, boolean[] excluded) {
        return new ChannelDetector(baseline, excluded);
    }

    private static boolean atRest(float value) {
        return !Float.isNaN(value) && Math.abs(value) <= CENTERED_THRESHOLD;
    }

    public boolean restKnown(int axis) {
        return axis >= 0 && axis < rest.length && !Float.isNaN(rest[axis]);
    }

    @Override
    public int leadingAxis() {
        return leadingAxis;
    }

    @Override
    public DetectionStage stage() {
        return stage;
    }

    /** 0..1, fraction of {@link #HOLD_NANOS} accumulated at {@code nanoTime}. */
    @Override
    public float progress(long nanoTime) {
        if (candidate < 0) return 0f;
        // Example: 60 ms after the candidate appeared this reads 0.5. It caps at 1 while the hold
        // keeps confirming.
        return Math.min(1f, (nanoTime - candidateSince) / (float) HOLD_NANOS);
    }

    private boolean skip(int axis) {
        return axis < excluded.length && excluded[axis];
    }

    /**
     * Keep the current value of an axis with no baseline yet, once it has
     * been resting for {@link #SETTLE_NANOS}.
     */
    private boolean settled(int axis, float value, long nanoTime) {
        // Once known, a baseline is never replaced.
        if (!Float.isNaN(rest[axis])) return true;
        if (!atRest(value)) {
            settleSince[axis] = UNSET;
            return false;
        }
        // The first resting frame only opens the streak. The value is adopted on a resting frame
        // at least 150 ms later, and any frame outside the rest zone starts over.
        if (settleSince[axis] == UNSET) {
            settleSince[axis] = nanoTime;
            return false;
        }
        if (nanoTime - settleSince[axis] < SETTLE_NANOS) return false;
        rest[axis] = value;
        return true;
    }

    /**
     * Feed one poll frame. Returns a detection only once a candidate has
     * been held for {@link #HOLD_NANOS}; otherwise null.
     */
    @Override
    public Detection update(float[] axes, long nanoTime) {
        int n = Math.min(axes.length, rest.length);
        int best = -1;
        float bestDelta = 0f;
        float second = 0f;
        for (int i = 0; i < n; i++) {
            if (skip(i)) continue;
            float v = axes[i];
            if (Float.isNaN(v)) continue;
            // Only axes with a known baseline take part.
            if (!settled(i, v, nanoTime)) continue;
            float delta = v - rest[i];
            float d = Math.abs(delta);
            // Strict > keeps the lower-indexed axis on a tie.
            if (best < 0 || d > Math.abs(bestDelta)) {
                // The dethroned leader still counts as runner-up for the dominance test.
                if (best >= 0) second = Math.max(second, Math.abs(bestDelta));
                best = i;
                bestDelta = delta;
            } else {
                second = Math.max(second, d);
            }
        }
        float bestMagnitude = Math.abs(bestDelta);
        // Drift below the lead threshold shows no leader at all.
        leadingAxis = best >= 0 && bestMagnitude > LEAD_THRESHOLD ? best : -1;
        // Example: a lead of 0.3 shows a leading axis and TOO_SMALL, and drops any running hold.
        if (best < 0 || bestMagnitude < CENTERED_THRESHOLD) {
            stage = leadingAxis >= 0 ? DetectionStage.TOO_SMALL : DetectionStage.WAITING;
            candidate = -1;
            return null;
        }
        // Only a clear lead is a single move; otherwise report the ambiguity
        // instead of arming the wrong channel.
        if (second > bestMagnitude * DOMINANCE) {
            stage = DetectionStage.AMBIGUOUS;
            candidate = -1;
            return null;
        }
        stage = DetectionStage.HOLDING;
        return hold(best, bestDelta > 0f, nanoTime);
    }

    private Detection hold(int axis, boolean positive, long nanoTime) {
        // The first frame of a candidate only starts the timer, so a detection needs at least two
        // frames 120 ms apart.
        if (axis != candidate || positive != candidatePositive) {
            // New (or direction-flipped) candidate: restart the hold timer.
            candidate = axis;
            candidatePositive = positive;
            candidateSince = nanoTime;
            return null;
        }
        // The candidate is not cleared, so every later frame still holding it returns another
        // detection.
        if (nanoTime - candidateSince >= HOLD_NANOS) {
            // The second argument negates the move's sign: true for a move toward lower raw
            // values.
            return new Detection(axis, !positive);
        }
        return null;
    }

    @Override
    public String toString() {
        return "ChannelDetector[rest=" + Arrays.toString(rest) + "]";
    }
}
