package de.synetra.propwash.video.record.path;

/**
 * How densely camera keyframes are emitted. {@link #EVERY_TICK} keeps one keyframe per tick;
 * {@link #REDUCED} thins by position and angular tolerance.
 */
public enum KeyframeDensity {
    /**
     * Arguments are key, position tolerance and angle tolerance. EVERY_TICK sets both tolerances
     * to zero.
     */
    EVERY_TICK("every_tick", 0.0, 0.0),
    REDUCED("reduced", 0.01, 0.5);

    private final String key;
    private final double positionTolerance;
    private final double angleTolerance;

    KeyframeDensity(String key, double positionTolerance, double angleTolerance) {
        this.key = key;
        this.positionTolerance = positionTolerance;
        this.angleTolerance = angleTolerance;
    }

    public String key() {
        return key;
    }

    public double positionTolerance() {
        return positionTolerance;
    }

    public double angleTolerance() {
        return angleTolerance;
    }
}
