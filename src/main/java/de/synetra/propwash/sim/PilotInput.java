package de.synetra.propwash.sim;

/** Normalized pilot command: sticks plus modes. */
public final class PilotInput {
    public double roll;
    public double pitch;
    public double yaw;
    public double throttle;

    /**
     * ACRO unless set otherwise.
     */
    public StabMode mode = StabMode.ACRO;
    public boolean armSwitch;

    /** true when the receiver link is healthy. */
    public boolean linkOk = true;

    /** Flight mode switches. */
    public boolean altHold;
    public boolean posHold;
    public boolean mode3d;

    /** TURTLE flip-back mode active. */
    public boolean turtle;

    /** Bit set of special pilot actions. */
    public int actions;

    /**
     * Copies every field into dst. A new field must be added here, or dst keeps its stale value.
     */
    public void copyTo(PilotInput dst) {
        dst.roll = roll;
        dst.pitch = pitch;
        dst.yaw = yaw;
        dst.throttle = throttle;
        dst.mode = mode;
        dst.armSwitch = armSwitch;
        dst.linkOk = linkOk;
        dst.altHold = altHold;
        dst.posHold = posHold;
        dst.mode3d = mode3d;
        dst.turtle = turtle;
        dst.actions = actions;
    }
}
