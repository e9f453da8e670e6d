package de.synetra.propwash.core;

import java.util.List;

/**
 * Penetration-free translation of an axis-aligned mover past rotated boxes.
 *
 * <p>Each box is swept with the separating axis theorem over fifteen axes:
 * the three world axes, the box's three local axes and their nine cross
 * products. The mover then slides along the surface it hit, for up to
 * {@link #MAX_PASSES} passes.
 */
public final class OrientedSweep {

    /**
     * How far the mover keeps clear of a surface after contact.
     */
    public static final double SKIN = 1.0e-5;

    /** Maximum number of collision-response passes per clip. */
    public static final int MAX_PASSES = 4;

    private static final double AXIS_EPSILON = 1.0e-12;
    private static final double MOTION_EPSILON = 1.0e-12;

    /**
     *
     * @param time
     * fraction of the movement at which the boxes first touch
     * @param nx
     * x of the outward normal
     * @param ny
     * y of the outward normal
     * @param nz
     * z of the outward normal
     * @param inside
     * whether the mover already overlaps the box
     */
    public record Hit(double time, double nx, double ny, double nz, boolean inside) {
    }

    /** Result of {@link #clip}; reusable. */
    public static final class Result {
        /** Clipped movement along x. */
        public double dx;
        /** Clipped movement along y. */
        public double dy;
        /** Clipped movement along z. */
        public double dz;
        /** Whether a box stopped the movement. */
        public boolean hit;
        /** Outward normal of the first box hit. */
        public double nx;
        /** ny. */
        public double ny;
        /** nz. */
        public double nz;
        /** Number of contacts resolved. */
        public int contacts;

        /** Resets every field. */
        public void clear() {
            dx = 0.0;
            dy = 0.0;
            dz = 0.0;
            hit = false;
            nx = 0.0;
            ny = 0.0;
            nz = 0.0;
            contacts = 0;
        }
    }

    private OrientedSweep() {
    }

    /**
     *
     * @param minX
     * x min of the mover's bounding box
     * @param minY
     * y min of the mover's bounding box
     * @param minZ
     * z min of the mover's bounding box
     * @param maxX
     * x max of the mover's bounding box
     * @param maxY
     * y max of the mover's bounding box
     * @param maxZ
     * z max of the mover's bounding box
     * @param dx
     * x movement
     * @param dy
     * y movement
     * @param dz
     * z movement
     * @param target
     * box to sweep against
     * @return null when the movement fully clears the box
     */
    public static Hit sweep(double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ,
                            double dx, double dy, double dz, OrientedBox target) {
        // The mover is treated as an axis-aligned box centred between its min and max.
        double hx = (maxX - minX) * 0.5;
        double hy = (maxY - minY) * 0.5;
        double hz = (maxZ - minZ) * 0.5;

        // Mover centre relative to the box centre.
        double sx = (minX + maxX) * 0.5 - target.cx();
        double sy = (minY + maxY) * 0.5 - target.cy();
        double sz = (minZ + maxZ) * 0.5 - target.cz();

        // Latest entry and earliest exit over all axes; the boxes overlap only between the two.
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        double enterX = 0.0, enterY = 0.0, enterZ = 0.0;

        double leastDepth = Double.POSITIVE_INFINITY;
        double leastX = 0.0, leastY = 0.0, leastZ = 0.0;

        // Axes 0 to 2 are world x, y, z and 3 to 5 are the target's local axes. Axes 6 to 14 cross
        // world axis (k - 6) / 3 with local axis (k - 6) % 3.
        for (int k = 0; k < 15; k++) {
            double lx, ly, lz;
            if (k < 3) {
                lx = k == 0 ? 1.0 : 0.0;
                ly = k == 1 ? 1.0 : 0.0;
                lz = k == 2 ? 1.0 : 0.0;
            } else if (k < 6) {
                lx = target.axisX(k - 3);
                ly = target.axisY(k - 3);
                lz = target.axisZ(k - 3);
            } else {
                int world = (k - 6) / 3;
                int own = (k - 6) % 3;
                double ax = target.axisX(own);
                double ay = target.axisY(own);
                double az = target.axisZ(own);
                // World unit axis crossed with the local axis: x gives (0, -az, ay), y gives (az,
                // 0, -ax), z gives (-ay, ax, 0).
                lx = world == 0 ? 0.0 : world == 1 ? az : -ay;
                ly = world == 0 ? -az : world == 1 ? 0.0 : ax;
                lz = world == 0 ? ay : world == 1 ? -ax : 0.0;
                double length = lx * lx + ly * ly + lz * lz;
                // A local axis parallel to the world axis yields no usable cross axis.
                if (length < AXIS_EPSILON) continue;
                // Normalised so that depths on different axes compare as distances and the normal
                // has unit length.
                double inverse = 1.0 / Math.sqrt(length);
                lx *= inverse;
                ly *= inverse;
                lz *= inverse;
            }

            // Combined projected radius of both boxes on this axis.
            double reach = hx * Math.abs(lx) + hy * Math.abs(ly) + hz * Math.abs(lz)
                    + target.radius(lx, ly, lz);
            double offset = sx * lx + sy * ly + sz * lz;
            double speed = dx * lx + dy * ly + dz * lz;

            // Positive depth is the current overlap along this axis; zero or negative means
            // separated now.
            double depth = reach - Math.abs(offset);
            if (depth < leastDepth) {
                leastDepth = depth;
                // Point the normal from the box towards the mover.
                double sign = offset >= 0.0 ? 1.0 : -1.0;
                leastX = lx * sign;
                leastY = ly * sign;
                leastZ = lz * sign;
            }
            // With no motion along this axis, a present separation lasts for the whole move, so
            // there is no hit.
            if (Math.abs(speed) < AXIS_EPSILON) {
                if (depth <= 0.0) return null;
                continue;
            }

            // Times at which the projections start and stop overlapping. With reach 2, offset 5
            // and speed -10, t0 = 0.7 and t1 = 0.3, so in is 0.3 and out is 0.7.
            double t0 = (-reach - offset) / speed;
            double t1 = (reach - offset) / speed;
            double in = Math.min(t0, t1);
            double out = Math.max(t0, t1);
            if (in > enter) {
                enter = in;
                // The normal always opposes the movement.
                double sign = speed > 0.0 ? -1.0 : 1.0;
                enterX = lx * sign;
                enterY = ly * sign;
                enterZ = lz * sign;
            }
            exit = Math.min(exit, out);
            // Touching without overlap is no hit.
            if (enter >= exit || exit <= 0.0 || enter >= 1.0) return null;
        }

        // Also reached when every axis was static or skipped, leaving enter at negative infinity
        // and exit at positive infinity.
        if (enter >= exit || exit <= 0.0 || enter >= 1.0) return null;
        if (enter < 0.0) {
            // Already overlapping: push out along the axis of least
            // penetration, unless the mover is already moving away.
            if (leastDepth <= 0.0 || dx * leastX + dy * leastY + dz * leastZ >= 0.0) return null;
            return new Hit(0.0, leastX, leastY, leastZ, true);
        }
        return new Hit(enter, enterX, enterY, enterZ, false);
    }

    /**
     * Translates the box by {@code (dx, dy, dz)} without penetrating any of
     * {@code boxes}, by repeated collision-response passes.
     *
     * @param minX
     * x min of the mover's bounding box
     * @param minY
     * y min of the mover's bounding box
     * @param minZ
     * z min of the mover's bounding box
     * @param maxX
     * x max of the mover's bounding box
     * @param maxY
     * y max of the mover's bounding box
     * @param maxZ
     * z max of the mover's bounding box
     * @param dx
     * x movement
     * @param dy
     * y movement
     * @param dz
     * z movement
     * @param boxes
     * boxes to collide with
     * @param out
     * is cleared first
     */
    public static void clip(double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ,
                            double dx, double dy, double dz,
                            List<OrientedBox> boxes, Result out) {
        // Clearing first lets one Result be reused across calls.
        out.clear();
        // ox, oy, oz is the movement applied so far; rx, ry, rz is what is left to place.
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;
        double rx = dx;
        double ry = dy;
        double rz = dz;

        for (int pass = 0; pass < MAX_PASSES; pass++) {
            // Remaining movement shorter than 1e-6 is dropped.
            if (rx * rx + ry * ry + rz * rz < MOTION_EPSILON) {
                rx = 0.0;
                ry = 0.0;
                rz = 0.0;
                break;
            }

            // The earliest contact decides. Ties resolve to the first box.
            Hit best = null;
            for (OrientedBox box : boxes) {
                Hit hit = sweep(minX + ox, minY + oy, minZ + oz,
                        maxX + ox, maxY + oy, maxZ + oz, rx, ry, rz, box);
                // Strict less-than keeps the earlier box when times are equal.
                if (hit != null && (best == null || hit.time() < best.time())) {
                    best = hit;
                }
            }
            if (best == null) {
                ox += rx;
                oy += ry;
                oz += rz;
                rx = 0.0;
                ry = 0.0;
                rz = 0.0;
                break;
            }
            // Only the first pass's normal is reported, while contacts counts every pass.
            if (!out.hit) {
                out.hit = true;
                out.nx = best.nx();
                out.ny = best.ny();
                out.nz = best.nz();
            }
            out.contacts++;

            // Stop short of the surface by SKIN along the approach direction.
            double approach = -(rx * best.nx() + ry * best.ny() + rz * best.nz());
            double fraction = best.time();
            // An overlapping start keeps time 0 and is not backed off. The max keeps the fraction
            // from going negative.
            if (approach > 0.0 && !best.inside()) {
                fraction = Math.max(0.0, fraction - SKIN / approach);
            }
            ox += rx * fraction;
            oy += ry * fraction;
            oz += rz * fraction;
            rx *= 1.0 - fraction;
            ry *= 1.0 - fraction;
            rz *= 1.0 - fraction;

            // Slide along the plane: only the velocity into it is removed.
            double into = rx * best.nx() + ry * best.ny() + rz * best.nz();
            // Movement already leaving the surface is kept whole. After an inside hit the full
            // movement remains, minus its part into the normal.
            if (into < 0.0) {
                rx -= best.nx() * into;
                ry -= best.ny() * into;
                rz -= best.nz() * into;
            }
            // Movement left after the last pass was never swept, so it is dropped rather than
            // applied.
            if (pass == MAX_PASSES - 1) {
                // Out of passes: drop the remaining movement.
                rx = 0.0;
                ry = 0.0;
                rz = 0.0;
            }
        }
        // rx, ry, rz are zero on every way out of the loop, so this is the applied offset.
        out.dx = ox + rx;
        out.dy = oy + ry;
        out.dz = oz + rz;
    }
}
