package de.synetra.propwash.video;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3d;

/**
 * A ring buffer of recent timed poses that can be sampled at any time between them.
 *
 * <p>Positions are linearly interpolated and unit quaternions are slerped on one hemisphere,
 * falling back to normalized linear interpolation when nearly parallel. A discontinuity cut is
 * stored on the pose that follows it, so sampling never blends across it.</p>
 *
 * <p>Not thread-safe.</p>
 */
public final class PoseHistory {
    /**
     * Also returned by oldestNanos and newestNanos when the history is empty.
     */
    private static final long NO_CUT = Long.MIN_VALUE;

    private final int capacity;
    private final long[] times;
    private final long[] cuts;
    private final double[] positions;
    private final float[] rotations;
    private int start;
    private int size;
    private long pendingCut = NO_CUT;

    public PoseHistory(int capacity) {
        // At least two slots, so an interpolation bracket can exist.
        if (capacity < 2) {
            throw new IllegalArgumentException("capacity must be at least 2: " + capacity);
        }
        this.capacity = capacity;
        times = new long[capacity];
        cuts = new long[capacity];
        // Each slot holds 3 doubles (x, y, z) and 4 floats (x, y, z, w).
        positions = new double[capacity * 3];
        rotations = new float[capacity * 4];
    }

    public int capacity() {
        return capacity;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * The arrays keep their old contents; size alone decides what is read.
     */
    public void clear() {
        start = 0;
        size = 0;
        pendingCut = NO_CUT;
    }

    /**
     * Marks a discontinuity. The next accepted pose later than the previous newest carries that
     * discontinuity instead of being interpolated across it.
     */
    public void cut(long simNanos) {
        // Only one cut is queued at a time; a second cut before the next accepted pose is ignored,
        // and so is a cut on an empty history.
        if (size == 0 || pendingCut != NO_CUT) {
            return;
        }
        long newest = newestNanos();
        if (simNanos > newest) {
            pendingCut = simNanos;
        } else if (newest < Long.MAX_VALUE) {
            // A cut at or before the newest pose moves just past it, so it still separates that
            // pose from the next one. At Long.MAX_VALUE no newer pose can be recorded, so the cut
            // is dropped.
            pendingCut = newest + 1L;
        }
    }

    /** {@code true} after a queued cut has not yet tagged an accepted newer pose. */
    public boolean cutPending() {
        return pendingCut != NO_CUT;
    }

    public long oldestNanos() {
        return size == 0 ? NO_CUT : times[start];
    }

    public long newestNanos() {
        return size == 0 ? NO_CUT : times[slot(size - 1)];
    }

    public boolean record(long simNanos,
                          double x,
                          double y,
                          double z,
                          Quaternionfc rotation) {
        return record(simNanos, x, y, z, rotation.x(), rotation.y(), rotation.z(), rotation.w());
    }

    /**
     * Adds a strictly newer pose.
     *
     * @return {@code false} for a non-finite pose or a non-newer time
     */
    public boolean record(long simNanos,
                          double x,
                          double y,
                          double z,
                          float qx,
                          float qy,
                          float qz,
                          float qw) {
        // Times must increase strictly. The binary search relies on this, and so does the positive
        // divisor in the interpolation.
        if (size > 0 && simNanos <= newestNanos()) {
            return false;
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }

        double length = Math.sqrt((double) qx * qx + (double) qy * qy
                + (double) qz * qz + (double) qw * qw);
        // A zero-length or non-finite quaternion is stored as identity.
        if (!Double.isFinite(length) || length < 1.0e-6) {
            qx = 0.0f;
            qy = 0.0f;
            qz = 0.0f;
            qw = 1.0f;
            length = 1.0;
        }

        int slot;
        if (size < capacity) {
            slot = slot(size);
            size++;
        } else {
            slot = start;
            // A full buffer overwrites the oldest slot and moves start past it.
            start = start + 1 == capacity ? 0 : start + 1;
        }
        times[slot] = simNanos;
        /*
         * A non-newer pose cannot clear the queued cut: it is rejected above, so the next newer
         * pose expresses the same discontinuity instead.
         */
        cuts[slot] = pendingCut == NO_CUT ? NO_CUT : Math.min(pendingCut, simNanos);
        pendingCut = NO_CUT;
        positions[slot * 3] = x;
        positions[slot * 3 + 1] = y;
        positions[slot * 3 + 2] = z;
        rotations[slot * 4] = (float) (qx / length);
        rotations[slot * 4 + 1] = (float) (qy / length);
        rotations[slot * 4 + 2] = (float) (qz / length);
        rotations[slot * 4 + 3] = (float) (qw / length);
        return true;
    }

    /**
     * Samples the pose at {@code simNanos}, clamped to the oldest and newest pose. A pending cut at
     * or before {@code simNanos} suspends sampling; a cut inside the sampled span snaps exactly at
     * the boundary.
     *
     * @return {@code false} if no pose is available or sampling is suspended by a pending cut
     */
    public boolean sample(long simNanos, Vector3d outPosition, Quaternionf outRotation) {
        // The newest pose precedes the queued discontinuity, so times at or past it are refused
        // until a newer pose arrives.
        if (size == 0 || (pendingCut != NO_CUT && simNanos >= pendingCut)) {
            return false;
        }

        int last = size - 1;
        // This also covers a single pose, whose oldest and newest are the same.
        if (simNanos <= times[start]) {
            copy(start, outPosition, outRotation);
            return true;
        }
        if (simNanos >= times[slot(last)]) {
            copy(slot(last), outPosition, outRotation);
            return true;
        }

        int lo = 0;
        int hi = last;
        // Invariant: times[lo] ≤ simNanos < times[hi], so the loop ends with hi = lo + 1.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (times[slot(mid)] <= simNanos) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        int a = slot(lo);
        int b = slot(hi);
        // A cut belongs to the later pose of the pair it separates.
        long cut = cuts[b];
        if (cut != NO_CUT) {
            copy(simNanos >= cut ? b : a, outPosition, outRotation);
            return true;
        }

        // The denominator is positive because times increase strictly, so t lies in [0, 1).
        double t = (double) (simNanos - times[a]) / (times[b] - times[a]);
        outPosition.set(lerp(positions[a * 3], positions[b * 3], t),
                lerp(positions[a * 3 + 1], positions[b * 3 + 1], t),
                lerp(positions[a * 3 + 2], positions[b * 3 + 2], t));
        slerp(rotations, a * 4, b * 4, t, outRotation);
        return true;
    }

    private int slot(int offset) {
        int slot = start + offset;
        // offset is below capacity, so one subtraction wraps it without a modulo.
        return slot >= capacity ? slot - capacity : slot;
    }

    private void copy(int slot, Vector3d outPosition, Quaternionf outRotation) {
        outPosition.set(positions[slot * 3], positions[slot * 3 + 1], positions[slot * 3 + 2]);
        outRotation.set(rotations[slot * 4],
                rotations[slot * 4 + 1],
                rotations[slot * 4 + 2],
                rotations[slot * 4 + 3]);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Near-parallel quaternions degrade to normalized linear interpolation. The second quaternion
     * is negated when needed so the shortest branch is taken.
     */
    static void slerp(float[] rotations, int a, int b, double t, Quaternionf out) {
        double ax = rotations[a];
        double ay = rotations[a + 1];
        double az = rotations[a + 2];
        double aw = rotations[a + 3];
        double bx = rotations[b];
        double by = rotations[b + 1];
        double bz = rotations[b + 2];
        double bw = rotations[b + 3];

        double cosine = ax * bx + ay * by + az * bz + aw * bw;
        // q and −q are the same rotation; flipping one onto the same hemisphere takes the short
        // arc.
        if (cosine < 0.0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            cosine = -cosine;
        }

        double wa;
        double wb;
        // Above 0.9995 the angle is about 0.032 rad, where dividing by sin θ loses precision, so
        // linear weights are used.
        if (cosine > 0.9995) {
            wa = 1.0 - t;
            wb = t;
        } else {
            double theta = Math.acos(Math.min(cosine, 1.0));
            double sine = Math.sin(theta);
            wa = Math.sin((1.0 - t) * theta) / sine;
            wb = Math.sin(t * theta) / sine;
        }

        double x = wa * ax + wb * bx;
        double y = wa * ay + wb * by;
        double z = wa * az + wb * bz;
        double w = wa * aw + wb * bw;
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        // If the blend collapses toward zero length, the first quaternion is returned unchanged.
        if (length < 1.0e-9) {
            out.set((float) ax, (float) ay, (float) az, (float) aw);
        } else {
            out.set((float) (x / length), (float) (y / length),
                    (float) (z / length), (float) (w / length));
        }
    }
}
