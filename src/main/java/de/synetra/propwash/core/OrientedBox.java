package de.synetra.propwash.core;

/**
 * A rotated box, described by its center, three spanning axes and half-extent
 * along each axis.
 */
public record OrientedBox(
        double cx, double cy, double cz,
        double ux, double uy, double uz,
        double vx, double vy, double vz,
        double wx, double wy, double wz,
        double hu, double hv, double hw) {

    /** Sentinel returned by {@link #clip} when the segment misses the box. */
    public static final double NO_HIT = -1.0;

    private static final double ALIGN_EPSILON = 1.0e-9;
    private static final double AXIS_EPSILON = 1.0e-12;

    /**
     * Axis-aligned box spanning the given bounds.
     */
    public static OrientedBox ofBounds(double minX, double minY, double minZ,
                                       double maxX, double maxY, double maxZ) {
        return new OrientedBox(
                (minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5,
                1.0, 0.0, 0.0,
                0.0, 1.0, 0.0,
                0.0, 0.0, 1.0,
                (maxX - minX) * 0.5, (maxY - minY) * 0.5, (maxZ - minZ) * 0.5);
    }

    /**
     * Half-width of the enclosing axis-aligned box along x. Each local axis contributes its x
     * share times its half-extent. With u = (0.6, 0.8, 0), hu = 2, v = (-0.8, 0.6, 0), hv = 1 and
     * w along z, this gives 1.2 + 0.8 + 0 = 2.0.
     */
    public double extentX() {
        return Math.abs(ux) * hu + Math.abs(vx) * hv + Math.abs(wx) * hw;
    }

    public double extentY() {
        return Math.abs(uy) * hu + Math.abs(vy) * hv + Math.abs(wy) * hw;
    }

    public double extentZ() {
        return Math.abs(uz) * hu + Math.abs(vz) * hv + Math.abs(wz) * hw;
    }

    // ---- world-space bounds of the enclosing axis-aligned box ----

    public double minX() {
        return cx - extentX();
    }

    public double minY() {
        return cy - extentY();
    }

    public double minZ() {
        return cz - extentZ();
    }

    public double maxX() {
        return cx + extentX();
    }

    public double maxY() {
        return cy + extentY();
    }

    public double maxZ() {
        return cz + extentZ();
    }

    /**
     * Whether every local axis points along a single world axis.
     */
    public boolean aligned() {
        return single(ux, uy, uz) && single(vx, vy, vz) && single(wx, wy, wz);
    }

    /**
     * True when exactly two components are near zero, so the axis lies along one world axis. A
     * zero vector has three near-zero components and fails.
     */
    private static boolean single(double x, double y, double z) {
        int zero = 0;
        if (Math.abs(x) < ALIGN_EPSILON) zero++;
        if (Math.abs(y) < ALIGN_EPSILON) zero++;
        if (Math.abs(z) < ALIGN_EPSILON) zero++;
        return zero == 2;
    }

    /**
     * Half-length of the box's projection onto the axis {@code (lx, ly, lz)}.
     */
    public double radius(double lx, double ly, double lz) {
        return hu * Math.abs(ux * lx + uy * ly + uz * lz)
                + hv * Math.abs(vx * lx + vy * ly + vz * lz)
                + hw * Math.abs(wx * lx + wy * ly + wz * lz);
    }

    /**
     * X component of local axis {@code 0..2}.
     */
    public double axisX(int axis) {
        // Any index other than 0 or 1 yields the w axis; the index is not range-checked.
        return axis == 0 ? ux : axis == 1 ? vx : wx;
    }

    /**
     * Y component of local axis {@code 0..2}.
     */
    public double axisY(int axis) {
        return axis == 0 ? uy : axis == 1 ? vy : wy;
    }

    /**
     * Z component of local axis {@code 0..2}.
     */
    public double axisZ(int axis) {
        return axis == 0 ? uz : axis == 1 ? vz : wz;
    }

    /**
     * Half-extent along local axis {@code 0..2}.
     */
    public double half(int axis) {
        return axis == 0 ? hu : axis == 1 ? hv : hw;
    }

    public OrientedBox moved(double dx, double dy, double dz) {
        return new OrientedBox(cx + dx, cy + dy, cz + dz, ux, uy, uz, vx, vy, vz, wx, wy, wz, hu, hv, hw);
    }

    /**
     * Shrinks every half-extent by {@code amount}, not below zero.
     */
    public OrientedBox deflated(double amount) {
        // A negative amount grows the box instead.
        return new OrientedBox(cx, cy, cz, ux, uy, uz, vx, vy, vz, wx, wy, wz,
                Math.max(0.0, hu - amount), Math.max(0.0, hv - amount), Math.max(0.0, hw - amount));
    }

    /**
     * Whether a point is strictly inside the box.
     */
    public boolean contains(double px, double py, double pz) {
        double dx = px - cx;
        double dy = py - cy;
        double dz = pz - cz;
        // The comparisons are strict, so points on a face are outside and a zero half-extent
        // contains nothing. These are true distances only when the axes are unit vectors.
        return Math.abs(dx * ux + dy * uy + dz * uz) < hu
                && Math.abs(dx * vx + dy * vy + dz * vz) < hv
                && Math.abs(dx * wx + dy * wy + dz * wz) < hw;
    }

    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersects(ofBounds(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Separating axis test against another oriented box; touching counts as
     * separated.
     */
    public boolean intersects(OrientedBox other) {
        double tx = other.cx - cx;
        double ty = other.cy - cy;
        double tz = other.cz - cz;

        for (int i = 0; i < 3; i++) {
            if (separates(this, other, axisX(i), axisY(i), axisZ(i), tx, ty, tz)
                    || separates(this, other, other.axisX(i), other.axisY(i), other.axisZ(i), tx, ty, tz)) {
                return false;
            }
        }
        // Edge-to-edge axes are the cross products of every pair of local axes.
        for (int i = 0; i < 3; i++) {
            double ax = axisX(i), ay = axisY(i), az = axisZ(i);
            for (int j = 0; j < 3; j++) {
                double bx = other.axisX(j), by = other.axisY(j), bz = other.axisZ(j);
                double cross_x = ay * bz - az * by;
                double cross_y = az * bx - ax * bz;
                double cross_z = ax * by - ay * bx;
                // Near-parallel pairs give a near-zero axis. On it the distance and both radii
                // vanish, so the >= test would report a false separation. Such axes are skipped.
                if (cross_x * cross_x + cross_y * cross_y + cross_z * cross_z > AXIS_EPSILON
                        && separates(this, other, cross_x, cross_y, cross_z, tx, ty, tz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean separates(OrientedBox a, OrientedBox b,
                                     double lx, double ly, double lz,
                                     double tx, double ty, double tz) {
        // The axis need not be unit length. The distance and both radii scale by its length alike,
        // so the comparison still holds for raw cross products.
        double distance = Math.abs(tx * lx + ty * ly + tz * lz);
        // Using >= makes boxes that only touch count as separated.
        return distance >= a.radius(lx, ly, lz) + b.radius(lx, ly, lz);
    }

    /**
     * Fraction along the segment at which it enters the box, using the local
     * slabs.
     *
     * @return entry fraction in {@code [0, 1]}, or {@link #NO_HIT}
     */
    public double clip(double x0, double y0, double z0, double x1, double y1, double z1) {
        double px = x0 - cx, py = y0 - cy, pz = z0 - cz;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // Clamping to [0, 1] keeps the result on the segment; a start inside the box yields 0.
        double near = 0.0;
        double far = 1.0;

        for (int i = 0; i < 3; i++) {
            double ax = axisX(i), ay = axisY(i), az = axisZ(i);
            double origin = px * ax + py * ay + pz * az;
            double direction = dx * ax + dy * ay + dz * az;
            double extent = half(i);
            // The segment is parallel to this slab. It can hit only if the start already lies
            // within the slab, and a start exactly on the face counts.
            if (Math.abs(direction) < AXIS_EPSILON) {
                if (Math.abs(origin) > extent) return NO_HIT;
                continue;
            }
            // Entry and exit fractions for this slab. With origin -5, extent 1 and direction 10,
            // t0 = 0.4 and t1 = 0.6.
            double t0 = (-extent - origin) / direction;
            double t1 = (extent - origin) / direction;
            // A negative direction enters through the positive face, so the pair is reordered.
            if (t0 > t1) {
                double swap = t0;
                t0 = t1;
                t1 = swap;
            }
            near = Math.max(near, t0);
            far = Math.min(far, t1);
            // The slab intervals no longer overlap.
            if (near > far) return NO_HIT;
        }
        return near;
    }
}
