package de.synetra.propwash.drone.trail;

/**
 * Drives one drone's trail: feeds sampled positions into a {@link TrailBuffer}, with sample
 * lifetime depending on the drone's smoothed speed, and restarting the trail on a jump.
 */
public final class TrailEmitter {

    private final TrailBuffer buffer;

    /** Timestamp of the last processed update; {@code NaN} before the first one. */
    private double lastUpdate = Double.NaN;

    /**
     * Smoothed speed in blocks per second. Reset to 0 while not emitting and after a jump.
     */
    private double speed;
    /** Timestamp up to which {@link #speed} has been smoothed. */
    private double smoothedUntil = Double.NEGATIVE_INFINITY;
    private boolean emitting;

    public TrailEmitter(int capacity) {
        this.buffer = new TrailBuffer(capacity);
    }

    public TrailBuffer buffer() {
        return buffer;
    }

    public double speed() {
        return speed;
    }

    public boolean emitting() {
        return emitting;
    }

    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    /** Drops all samples and returns the emitter to its initial state. */
    public void reset() {
        buffer.clear();
        lastUpdate = Double.NaN;
        speed = 0;
        smoothedUntil = Double.NEGATIVE_INFINITY;
        emitting = false;
    }

    /**
     * Registers the drone at a new position, stamped with the {@code now} the caller read its
     * position at. Idempotent per timestamp: repeated calls at the same {@code now} never
     * change the trail.
     */
    public void update(double now, double x, double y, double z, boolean emits) {
        // Non-finite input is dropped entirely; lastUpdate stays untouched.
        if (!Double.isFinite(now) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }
        // Small backward steps of the clock are ignored; larger ones restart the trail.
        if (!Double.isNaN(lastUpdate) && now < lastUpdate) {
            // Example: lastUpdate 10.0 with now 9.5 is ignored. With now 8.0 the trail resets and
            // now becomes the first update.
            if (lastUpdate - now <= 1.0) {
                return;
            }
            reset();
        }
        // While lastUpdate is NaN this comparison is false, so the first call passes.
        if (now == lastUpdate) {
            return;
        }
        lastUpdate = now;
        // Expiry runs before the emits check, so samples still age out while emission is off.
        buffer.expire(now);

        emitting = emits;
        if (!emits) {
            speed = 0;
            return;
        }

        if (buffer.isEmpty()) {
            buffer.push(now, x, y, z, TrailModel.life(speed));
            return;
        }

        // The gap since the newest sample gives the instantaneous speed.
        int newest = buffer.newest();
        double dt = now - buffer.time(newest);
        // lastUpdate has already advanced, but the gap is measured from the newest sample. Short
        // steps therefore accumulate until the interval is reached.
        if (dt < TrailModel.SAMPLE_INTERVAL) {
            return;
        }
        double dx = x - buffer.x(newest);
        double dy = y - buffer.y(newest);
        double dz = z - buffer.z(newest);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Teleport: the old trail must not stretch across the jump.
        if (TrailModel.isJump(distance, dt)) {
            buffer.clear();
            speed = 0;
            // After a jump the trail restarts at the new position with the minimum lifetime.
            buffer.push(now, x, y, z, TrailModel.life(0));
            return;
        }

        // Speed is updated before the spacing check, so hovering still pulls it down.
        speed = TrailModel.smoothSpeed(speed, distance / dt, now - Math.max(buffer.time(newest), smoothedUntil));
        smoothedUntil = now;

        // Barely moved: no new sample.
        if (distance < TrailModel.MIN_SPACING) {
            return;
        }
        buffer.push(now, x, y, z, TrailModel.life(speed));
    }
}
