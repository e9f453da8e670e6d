package de.synetra.propwash.video.record.path;

import java.util.Arrays;

/**
 * The growing, recorded camera motion: one camera pose per sample, stored flat and grown by
 * doubling {@code double[]} arrays from {@value #INITIAL} up to {@value #MAX_SAMPLES} samples.
 * <p>
 * Not thread-safe.
 */
public final class CameraPathBuffer {

    /** Hard sample cap. */
    public static final int MAX_SAMPLES = 1 << 20;

    private static final int INITIAL = 1024;

    private double[] ticks = new double[INITIAL];
    private double[] positions = new double[INITIAL * 3];
    private double[] rotations = new double[INITIAL * 4];
    private double[] fovs = new double[INITIAL];
    private int size;

    /**
     * @return {@code true} when the sample was recorded; {@code false} when it is not finite, its
     * tick does not strictly advance, or the buffer has reached {@link #MAX_SAMPLES}.
     */
    public boolean add(PathSample sample) {
        // Rejected samples leave the buffer unchanged, so callers can retry or drop them without
        // any cleanup.
        if (!sample.finite()) {
            return false;
        }
        // Ticks stay strictly increasing. An equal tick is rejected as well, which keeps spanTicks
        // positive once two samples exist.
        if (size > 0 && sample.tick() <= ticks[size - 1]) {
            return false;
        }
        // The cap is checked before grow, so grow is only ever asked for room below MAX_SAMPLES.
        if (size >= MAX_SAMPLES) {
            return false;
        }
        grow();
        ticks[size] = sample.tick();
        positions[size * 3] = sample.x();
        positions[size * 3 + 1] = sample.y();
        positions[size * 3 + 2] = sample.z();
        // Sign-continuity: a unit quaternion and its negation are the same rotation (q == -q).
        // Negate any sample that dot-products negative with its predecessor so interpolation
        // between neighbours never takes the long way round. The stored quaternion is normalised.
        double norm = Math.sqrt(sample.qx() * sample.qx() + sample.qy() * sample.qy()
                + sample.qz() * sample.qz() + sample.qw() * sample.qw());
        // A dot of exactly 0 keeps the sample's own sign.
        double sign = 1.0;
        if (size > 0) {
            double dot = rotations[(size - 1) * 4] * sample.qx()
                    + rotations[(size - 1) * 4 + 1] * sample.qy()
                    + rotations[(size - 1) * 4 + 2] * sample.qz()
                    + rotations[(size - 1) * 4 + 3] * sample.qw();
            sign = dot < 0.0 ? -1.0 : 1.0;
        }
        // The predecessor is stored normalised, so only the sign of the dot above matters, not its
        // size.
        rotations[size * 4] = sign * sample.qx() / norm;
        rotations[size * 4 + 1] = sign * sample.qy() / norm;
        rotations[size * 4 + 2] = sign * sample.qz() / norm;
        rotations[size * 4 + 3] = sign * sample.qw() / norm;
        fovs[size] = sample.fov();
        size++;
        return true;
    }

    private void grow() {
        if (size < ticks.length) {
            return;
        }
        // Capacity doubles from 1024 and reaches exactly 1 << 20 after ten growths, because every
        // step is a power of two.
        int capacity = Math.min(MAX_SAMPLES, ticks.length * 2);
        // All four arrays grow together. Positions use 3 slots and rotations 4 slots per sample,
        // so sample i starts at i * 3 and i * 4.
        ticks = Arrays.copyOf(ticks, capacity);
        positions = Arrays.copyOf(positions, capacity * 3);
        rotations = Arrays.copyOf(rotations, capacity * 4);
        fovs = Arrays.copyOf(fovs, capacity);
    }

    public void clear() {
        // Capacity and old values are kept. Later adds overwrite the old values, and readers go
        // only up to size.
        size = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** The tick of the first sample, or NaN when empty. */
    public double firstTick() {
        return size == 0 ? Double.NaN : ticks[0];
    }

    /** The tick of the last sample, or NaN when empty. */
    public double lastTick() {
        return size == 0 ? Double.NaN : ticks[size - 1];
    }

    /** Elapsed ticks from first to last sample — 0 for fewer than two samples. */
    public double spanTicks() {
        return size < 2 ? 0 : ticks[size - 1] - ticks[0];
    }

    /** The stored sample at {@code index}; throws when out of range. */
    public PathSample get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return new PathSample(
                ticks[index],
                positions[index * 3], positions[index * 3 + 1], positions[index * 3 + 2],
                rotations[index * 4], rotations[index * 4 + 1], rotations[index * 4 + 2], rotations[index * 4 + 3],
                fovs[index]
        );
    }

    // Package-reader access — avoids allocating a PathSample per sample in hot loops.

    double tick(int index) {
        // No range check here. The caller must pass 0 <= index < size, or it gets stale or zero
        // data.
        return ticks[index];
    }

}
