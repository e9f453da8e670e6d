package de.synetra.propwash.input;

/**
 * Latest published radio frame. The frame is swapped as a whole, so a reader on another
 * thread sees the fields of one frame together.
 */
public final class RadioState {

    public static final RadioState INSTANCE = new RadioState();

    /**
     * Each getter reads this reference once. Two separate getter calls may therefore see two
     * different frames.
     */
    private volatile RadioFrame frame = RadioFrame.NONE;
    private volatile long frameCount;
    private final ArmSourceWatch armWatch = new ArmSourceWatch();

    private RadioState() {
    }

    public boolean connected() {
        return frame.connected();
    }

    public String deviceName() {
        return frame.deviceName();
    }

    /** The four sticks of the current frame. */
    public StickPositions sticks() {
        return frame.sticks();
    }

    /** Throttle of the current frame, clamped to 0..1. */
    public float throttle3d() {
        return frame.throttle3d();
    }

    public boolean isActive(SwitchFunction function) {
        return function != null && SwitchEvaluator.isSet(frame.activeSwitches(), function);
    }

    /** Copy of the current frame's raw axes. */
    public float[] rawAxes() {
        // Cloned, so callers cannot change the arrays of the published frame.
        return frame.axes().clone();
    }

    public boolean[] rawButtons() {
        return frame.buttons().clone();
    }

    public RadioSource source() {
        return frame.source();
    }

    public String deviceGuid() {
        return frame.deviceGuid();
    }

    public int activeSwitches() {
        return frame.activeSwitches();
    }

    public int readableSwitches() {
        return frame.readableSwitches();
    }

    public long frameCount() {
        return frameCount;
    }

    public int armRevision() {
        return armWatch.revision();
    }

    public void publish(RadioFrame next) {
        publish(next, SwitchAssignment.none());
    }

    public void publish(RadioFrame next, SwitchAssignment arm) {
        // A null frame publishes as NONE, which reads as disconnected.
        RadioFrame published = next == null ? RadioFrame.NONE : next;
        armWatch.observe(published.source(), published.deviceGuid(), arm);
        frame = published;
        // This counts every publish, including NONE frames.
        frameCount++;
    }
}
