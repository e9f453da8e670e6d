/*
 * Holds the latest motor and airflow parameters written by one thread and read by another. Every
 * setter clamps its input through sanitize. Non-finite input becomes the lower bound, except in
 * setDoppler, so the reader only sees values within fixed ranges. Impulses are counted rather than
 * flagged, so a reader compares impulseCount with the last count it saw to detect new hits. The
 * version counter is the only volatile field, and publish bumps it after a batch of writes.
 */
package de.synetra.propwash.audio;

/**
 * Handoff between the physics tick (writer) and the audio thread (reader). The writer fills
 * per-motor state, wash/airflow/impulse values, a pitch multiplier and loudness, then calls
 * {@link #publish()} once. The reader reads the current values at the start of each render.
 */
public final class MotorControl {

    /**
     * setMotor ignores indices outside 0..MOTORS-1, while rpm(int) and load(int) index the arrays
     * directly.
     */
    public static final int MOTORS = 4;

    /**
     * Upper clamp in setMotor: an rpm of 250,000 is stored as 200,000.
     */
    public static final float MAX_RPM = 200_000f;

    // per-motor state

    private final float[] rpm = new float[MOTORS];

    private final float[] load = new float[MOTORS];

    // shared values

    private float wash;

    private float airflow;

    /**
     * Neutral pitch multiplier; setDoppler keeps it within 0.5..2.0.
     */
    private float doppler = 1f;

    private float gain;

    /**
     * Both defaults lie inside the ranges their setters clamp to.
     */
    private float brightnessHz = 14_000f;

    private float smoothingSeconds = 0.03f;

    private boolean active = true;

    private boolean onboard = true;

    private int impulseCount;

    private float impulseStrength;

    private volatile int version;

    // writer (physics thread)

    public void setMotor(int motor, double rpm, double load) {
        // An out-of-range motor index is dropped without any effect.
        if (motor < 0 || motor >= MOTORS) {
            return;
        }
        this.rpm[motor] = (float) sanitize(rpm, 0.0, MAX_RPM);
        this.load[motor] = (float) sanitize(load, 0.0, 1.0);
    }

    public void setWash(double wash) {
        this.wash = (float) sanitize(wash, 0.0, 1.0);
    }

    public void setAirflow(double airflow) {
        this.airflow = (float) sanitize(airflow, 0.0, 1.0);
    }

    public void setDoppler(double factor) {
        // Non-finite input falls back to the neutral 1 rather than sanitize's lower bound of 0.5.
        this.doppler = Double.isFinite(factor) ? (float) sanitize(factor, 0.5, 2.0) : 1f;
    }

    public void setGain(double gain) {
        this.gain = (float) sanitize(gain, 0.0, 2.0);
    }

    public void setBrightnessHz(double hz) {
        // For example, 50 Hz or NaN is stored as 200 Hz.
        this.brightnessHz = (float) sanitize(hz, 200.0, 20_000.0);
    }

    public void setSmoothingSeconds(double seconds) {
        // The 0.001 lower bound keeps the smoothing time strictly positive.
        this.smoothingSeconds = (float) sanitize(seconds, 0.001, 0.5);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setOnboard(boolean onboard) {
        this.onboard = onboard;
    }

    public void impulse(double strength) {
        // Each call overwrites the previous strength, while the count still grows, so two
        // equal-strength impulses remain distinguishable.
        this.impulseStrength = (float) sanitize(strength, 0.0, 1.0);
        this.impulseCount++;
    }

    /** Publishes current state to the audio thread. Call once per control update. */
    public void publish() {
        // A reader can compare this counter with an earlier read to tell whether new state was
        // published.
        version++;
    }

    // reader (audio thread)

    public int version() {
        return version;
    }

    public float rpm(int motor) {
        return rpm[motor];
    }

    public float load(int motor) {
        return load[motor];
    }

    public float wash() {
        return wash;
    }

    public float airflow() {
        return airflow;
    }

    public float doppler() {
        return doppler;
    }

    public float gain() {
        return gain;
    }

    public float brightnessHz() {
        return brightnessHz;
    }

    public float smoothingSeconds() {
        return smoothingSeconds;
    }

    public boolean active() {
        return active;
    }

    public boolean onboard() {
        return onboard;
    }

    public int impulseCount() {
        return impulseCount;
    }

    public float impulseStrength() {
        return impulseStrength;
    }

    public float maxRpm() {
        // Starts at 0 and rpm is never stored below 0, so the result is 0 when every motor is
        // stopped.
        float max = 0f;
        for (int i = 0; i < MOTORS; i++) {
            max = Math.max(max, rpm[i]);
        }
        return max;
    }

    private static double sanitize(double value, double lo, double hi) {
        // NaN and infinities map to lo, so sanitize(NaN, 0.5, 2.0) returns 0.5; finite values are
        // clamped into [lo, hi].
        if (!Double.isFinite(value)) {
            return lo;
        }
        return value < lo ? lo : value > hi ? hi : value;
    }
}
