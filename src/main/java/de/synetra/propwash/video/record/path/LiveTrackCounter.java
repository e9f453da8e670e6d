package de.synetra.propwash.video.record.path;

/**
 * Incrementally resamples a growing track into a {@link PathFrames}, thins it, and counts the
 * camera and FOV keyframes the track would produce.
 */
public final class LiveTrackCounter {

    private final PathFrames frames = new PathFrames();
    private final TrackThinner thinner;
    private final Simplification tolerance;

    private int segment;
    /**
     * MIN_VALUE means no tick has been resampled yet. The first update replaces it with
     * ceil(firstTick).
     */
    private int nextTick = Integer.MIN_VALUE;
    private int fovKeys;
    private float fovCurrent;
    private int lastFovTick = Integer.MIN_VALUE;

    public LiveTrackCounter(Simplification tolerance) {
        this.tolerance = tolerance;
        this.thinner = new TrackThinner(frames, tolerance);
    }

    public Simplification tolerance() {
        return tolerance;
    }

    /**
     * Appends every tick the buffer can newly resample and advances the thinner. Does nothing when
     * nothing new arrived.
     */
    public void update(CameraPathBuffer buffer) {
        int n = buffer.size();
        // Interpolation needs at least two samples.
        if (n < 2) {
            return;
        }
        if (nextTick == Integer.MIN_VALUE) {
            nextTick = (int) Math.ceil(buffer.firstTick());
            segment = 0;
        }
        double last = buffer.lastTick();
        boolean added = false;
        while (nextTick <= last) {
            int tick = nextTick;
            // The segment only moves forward and stops at n - 2, so segment + 1 stays a valid
            // index.
            while (segment + 2 < n && buffer.tick(segment + 1) < tick) {
                segment++;
            }
            PathSample a = buffer.get(segment);
            PathSample b = buffer.get(segment + 1);
            double span = b.tick() - a.tick();
            // Equal sample ticks give alpha 0 instead of dividing by zero.
            double alpha = span > 0.0 ? (tick - a.tick()) / span : 0.0;
            TickPose pose = PathResampler.pose(tick, a, b, Math.max(0.0, Math.min(1.0, alpha)));
            // nextTick is not advanced on a rejected frame, so the same tick is tried again on the
            // next update.
            if (!frames.add(pose)) {
                break;
            }
            countFov(pose);
            nextTick++;
            added = true;
        }
        if (added) {
            thinner.advance();
        }
    }

    /** Counts a new fov keyframe whenever the fov moves more than 0.05 from the current value. */
    private void countFov(TickPose pose) {
        float value = (float) pose.fov();
        if (fovKeys == 0) {
            fovKeys = 1;
            fovCurrent = value;
            lastFovTick = pose.tick();
            return;
        }
        // Compares against the last counted value, not the previous frame. A slow drift 70.00,
        // 70.03, 70.06 therefore counts a key at 70.06.
        if (Math.abs(value - fovCurrent) > 0.05) {
            fovCurrent = value;
            fovKeys++;
            lastFovTick = pose.tick();
        }
    }

    /** Frames resampled so far. */
    public int ticks() {
        return frames.size();
    }

    public int cameraKeyframes() {
        return thinner.keyframes();
    }

    /** Counted fov keyframes plus a closing one at the last tick if none lies there. */
    public int fovKeyframes() {
        if (fovKeys == 0) {
            return 0;
        }
        // Adds a closing keyframe when the last counted change lies before the final frame.
        return fovKeys + (frames.size() > 0 && lastFovTick != frames.lastTick() ? 1 : 0);
    }

    public PathFrames frames() {
        return frames;
    }
}
