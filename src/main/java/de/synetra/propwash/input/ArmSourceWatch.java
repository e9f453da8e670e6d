package de.synetra.propwash.input;

/**
 * Which controller senses the arm switches, and what its binding was when
 * that was decided: a fold of (source, guid, binding) that reports every
 * change to any of the three.
 *
 * <p>Without a source the binding is ignored and stored as none.
 */
public final class ArmSourceWatch {

    private RadioSource source = RadioSource.NONE;
    private String guid = "";
    private SwitchAssignment binding = SwitchAssignment.none();
    private int revision;

    /** Incremented each time {@link #observe} sees a change. */
    public int revision() {
        return revision;
    }

    /**
     * @return whether anything changed
     */
    public boolean observe(RadioSource source, String guid, SwitchAssignment binding) {
        // Nulls fold onto the same defaults the fields start with, so observing (null, null, null)
        // on a fresh watch reports no change.
        RadioSource accepted = source == null ? RadioSource.NONE : source;
        String sourceGuid = guid == null ? "" : guid;
        SwitchAssignment accepted2 = binding == null || accepted == RadioSource.NONE
                ? SwitchAssignment.none() : binding;
        if (accepted == this.source
                && sourceGuid.equals(this.guid)
                && accepted2.equals(this.binding)) {
            return false;
        }
        this.source = accepted;
        this.guid = sourceGuid;
        this.binding = accepted2.copy();
        // Moves only when true is returned. Being an int, it wraps negative after
        // Integer.MAX_VALUE changes, so compare revisions for equality only.
        revision++;
        return true;
    }
}
