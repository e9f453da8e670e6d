package de.synetra.propwash.input;

/**
 * Where the detector stands, for the wizard to read back to the user.
 */
public enum DetectionStage {
    /** Nothing deliberate is happening. */
    WAITING,
    /** The leader moved, but stayed under threshold. */
    TOO_SMALL,
    /** More than one axis moved; a single channel is not identifiable. */
    AMBIGUOUS,
    /** One end of the travel has been seen. */
    ONE_END,
    /** One candidate is being held for the confirmation window. */
    HOLDING,
    /** A detection is being confirmed. */
    CONFIRM
}
