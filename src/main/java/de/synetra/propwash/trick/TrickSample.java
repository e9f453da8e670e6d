package de.synetra.propwash.trick;

import java.util.Arrays;

/**
 * One frame of the state the detector reads: the drone's full pose, its velocity,
 * and what surrounds it.
 */
public final class TrickSample {

    /** Number of clearance probe directions. */
    public static final int PROBES = 4;

    /** Sample time — the {@link Trick} clock. */
    public double time;

    public double x, y, z;
    /**
     * y is the vertical axis; horizontalSpeed uses only vx and vz.
     */
    public double vx, vy, vz;
    /** Attitude as an orientation quaternion. */
    public double qx, qy, qz, qw = 1;

    /** The drone is armed. */
    public boolean armed;
    /** A flight-assist preset is active. */
    public boolean assisted;
    /** The flight's crash count, so a crash breaks the combo instead of awarding. */
    public int crashCount;
    /** Collisions weaker than a crash. */
    public int impactCount;

    /** Feet are resting on a surface. */
    public boolean grounded;
    public double throttle;
    public boolean mode3d;

    /**
     * Distance to the nearest surface along each probe, or
     * {@link Double#POSITIVE_INFINITY} when nothing was found.
     */
    public final double[] clearance = new double[PROBES];
    /** Vertical component of each probe's direction or hit, per probe. */
    public final double[] clearanceDirY = new double[PROBES];
    /** {@code clearance} is meaningful for this frame. */
    public boolean clearanceKnown;

    /**
     * Java zero-fills new arrays, and a clearance of 0 would read as touching a surface, so probes
     * start as open instead.
     */
    public TrickSample() {
        clearNearby();
    }

    /** Marks every clearance direction as open, for a sample whose nearby world has
     *  not been measured. */
    public void clearNearby() {
        clearanceKnown = false;
        // The arrays are final and filled in place, so any reference already held to them stays
        // valid.
        java.util.Arrays.fill(clearance, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(clearanceDirY, 0);
    }

    /** Magnitude of the velocity. */
    public double speed() {
        // For example, (3, 4, 12) gives 13.
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    public double horizontalSpeed() {
        // For example, vx = 3 and vz = 4 give 5, whatever vy is.
        return Math.sqrt(vx * vx + vz * vz);
    }

    /** Copies the whole state into {@code dst}. */
    public void copyTo(TrickSample dst) {
        // Every field must be listed here. The arrays are copied element by element into dst's own
        // final arrays, so the two samples never share them.
        dst.time = time;
        dst.x = x;
        dst.y = y;
        dst.z = z;
        dst.vx = vx;
        dst.vy = vy;
        dst.vz = vz;
        dst.qx = qx;
        dst.qy = qy;
        dst.qz = qz;
        dst.qw = qw;
        dst.armed = armed;
        dst.assisted = assisted;
        dst.crashCount = crashCount;
        dst.impactCount = impactCount;
        dst.grounded = grounded;
        dst.throttle = throttle;
        dst.mode3d = mode3d;
        dst.clearanceKnown = clearanceKnown;
        System.arraycopy(clearance, 0, dst.clearance, 0, PROBES);
        System.arraycopy(clearanceDirY, 0, dst.clearanceDirY, 0, PROBES);
    }
}
