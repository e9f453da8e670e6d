package de.synetra.propwash.input;

/**
 * Learns a switch binding by watching for a change against captured baselines.
 * A button counts when it leaves its captured level; an axis only when it is deflected
 * far enough from its baseline. A result only arises once source and value have stayed
 * stable for a short time.
 */
public final class SwitchDetector {

    /** minimum deflection from the baseline for an axis to count */
    public static final float AXIS_THRESHOLD = 0.45f;

    /** a candidate axis may move within this much before its timer restarts */
    public static final long HOLD_NANOS = 200_000_000L;

    /** a button press must be held this long to count */
    public static final long BUTTON_HOLD_NANOS = 50_000_000L;

    /** tolerance for a candidate axis value to be considered stable */
    public static final float STABLE_TOLERANCE = 0.08f;

    private final float[] baselineAxes;
    private final boolean[] baselineButtons;
    private final boolean[] excludedAxes;

    // current candidate and when it was first seen
    private SwitchSource candidateSource = SwitchSource.NONE;
    private int candidateIndex = -1;
    private float candidateValue;
    private boolean candidateState;
    private long candidateSince;

    public SwitchDetector(float[] axes, boolean[] buttons, boolean[] excludedAxes) {
        // Baselines are cloned so that the caller reusing its arrays cannot shift them.
        this.baselineAxes = axes.clone();
        this.baselineButtons = buttons.clone();
        // Null excludes nothing. Axes beyond a shorter array are not excluded.
        this.excludedAxes = excludedAxes == null ? new boolean[0] : excludedAxes.clone();
    }

    /** current candidate for the learning display, NONE if nothing is being tracked */
    public SwitchSource candidateSource() {
        return candidateSource;
    }

    public int candidateIndex() {
        return candidateIndex;
    }

    /**
     * One frame of detection. Returns the found assignment, otherwise null — then keep
     * polling with the same baselines.
     */
    public SwitchAssignment update(float[] axes, boolean[] buttons, long nanos) {
        // a changed button takes precedence over any axis; pressed buttons are checked first
        int newButton = changedButton(buttons, true);
        // A button released from its captured pressed level counts only when no button is newly
        // pressed.
        if (newButton < 0) {
            newButton = changedButton(buttons, false);
        }
        if (newButton >= 0) {
            boolean state = buttons[newButton];
            if (candidateSource != SwitchSource.BUTTON
                    || candidateIndex != newButton
                    || candidateState != state) {
                // A different button or a flipped state restarts the debounce timer.
                start(SwitchSource.BUTTON, newButton, 0f, state, nanos);
                return null; // a brief debounce, otherwise jitter would force a decision
            }
            if (nanos - candidateSince >= BUTTON_HOLD_NANOS) {
                // A button held pressed passes false, one released from its baseline passes true.
                return SwitchAssignment.button(newButton, !state);
            }
            return null;
        }

        int bestAxis = -1;
        float bestDeflection = 0f;
        // Arrays of differing length are compared only over their common part.
        int liveAxes = Math.min(axes.length, baselineAxes.length);
        for (int i = 0; i < liveAxes; i++) {
            if (i < excludedAxes.length && excludedAxes[i]) {
                continue;
            }
            if (Float.isNaN(axes[i])) {
                continue;
            }
            float deflection = Math.abs(axes[i] - baselineAxes[i]);
            // Strict comparison keeps the lower index on equal deflection.
            if (deflection > bestDeflection) {
                bestDeflection = deflection;
                bestAxis = i;
            }
        }

        // no axis deflected far enough: drop any candidate
        if (bestAxis < 0 || bestDeflection < AXIS_THRESHOLD) {
            start(SwitchSource.NONE, -1, 0f, false, nanos);
            return null;
        }

        float value = axes[bestAxis];
        if (candidateSource != SwitchSource.AXIS
                || candidateIndex != bestAxis
                || Math.abs(value - candidateValue) > STABLE_TOLERANCE) {
            start(SwitchSource.AXIS, bestAxis, value, false, nanos);
            return null;
        }

        // The value must stay within tolerance for 200 ms after tracking started.
        if (nanos - candidateSince >= HOLD_NANOS) {
            return SwitchAssignment.axisAround(bestAxis, value);
        }
        return null;
    }

    private int changedButton(boolean[] buttons, boolean pressed) {
        int liveButtons = Math.min(buttons.length, baselineButtons.length);
        for (int i = 0; i < liveButtons; i++) {
            if (buttons[i] == pressed && baselineButtons[i] != pressed) {
                return i;
            }
        }
        return -1;
    }

    private void start(SwitchSource source, int index, float value, boolean state, long nanos) {
        this.candidateSource = source;
        this.candidateIndex = index;
        this.candidateValue = value;
        this.candidateState = state;
        this.candidateSince = nanos;
    }
}
