package de.synetra.propwash.sim;

/**
 * Projected Gauss-Seidel contact solver for the airframe's ground points against a horizontal
 * plane. Penetration is resolved with a bounded push-out velocity, arriving points get
 * restitution, and fast arrivals on digging points gain extra grip.
 */
final class GroundSolver {
    /**
     * Twenty slots per point array; touchMask and newContacts set bit k for point k, so every
     * index fits in an int.
     */
    static final int POINTS = 20;
    static final int ITERATIONS = 64;
    static final double TOLERANCE = 1e-7; //per-point impulse change, scaled by mass
    /**
     * A point still above the plane counts as arriving if, at its closing speed, it would cover
     * the gap within max(h, IMPACT_TIME) seconds.
     */
    static final double IMPACT_TIME = 0.002;
    static final double LOSS_ONSET = 0.3; //restitution loss onset as a fraction of crash speed
    static final double LOSS_EXPONENT = 0.25; //falloff exponent of restitution past the onset
		
    static final double DIG_GAIN = 4.0; //extra stiction gained when a point digs in
    /**
     * Points up to 2 cm above the plane are already solved, so they can be caught before they pass
     * through it.
     */
    static final double REACH = 0.02;
    static final double SLOP = 5e-4; //penetration left unresolved
    static final double PUSH_RATE = 20.0; //push-out speed per meter of penetration, 1/s
    static final double PUSH_MAX = 0.3; //max correction speed, m/s

    /**
     * Ground point offsets from the body origin, in world orientation, for the active points.
     */
    private final double[] rx = new double[POINTS], ry = new double[POINTS], rz = new double[POINTS];
    private final double[] target = new double[POINTS], lambda = new double[POINTS];
    private final double[] frictionX = new double[POINTS], frictionZ = new double[POINTS];
    private final double[] massN = new double[POINTS], grip = new double[POINTS];
    private final double[] massX = new double[POINTS], massZ = new double[POINTS];
    private final boolean[] active = new boolean[POINTS];
    /** Per-point contact flags from the last solve. */
    final boolean[] touching = new boolean[POINTS];

    private final boolean[] wasTouching = new boolean[POINTS];
    private final double[] warmN = new double[POINTS];
    private final double[] warmX = new double[POINTS];
    private final double[] warmZ = new double[POINTS];

    /** Linear velocity and angular momentum after the last solve. */
    double vx, vy, vz, lx, ly, lz;

    /**
     * wx..wz is the angular velocity that matches lx..lz; ix..iz is scratch output of
     * inverseInertia.
     */
    private double wx, wy, wz, ix, iy, iz;

    /** Clears the contact history so the next solve starts cold. */
    void forget() {
        for (int k = 0; k < POINTS; k++) {
            wasTouching[k] = false;
            touching[k] = false;
            warmN[k] = 0;
            warmX[k] = 0;
            warmZ[k] = 0;
        }
        touchMask = 0;
    }

    /** Linear and angular impulses applied by the last solve. */
    double impulseX, impulseY, impulseZ;
    double angularX, angularY, angularZ;
    double normalImpulse; //total normal impulse; nonzero = at least one point in contact
    int newContacts, touchMask; //bit k = point k began touching this step;
                                // mask = every point touching this step
    double approachSpeed, tangentialSpeed; //closing speed and tangential speed at the start
                                           // of a step in which a new contact arrived

    /** Lowest ground point's y offset from the body origin, in world orientation. */
    double lowest(AirframeSpec p, RigidBody b) {
        double low = Double.POSITIVE_INFINITY;
        for (int k = 0; k < p.groundCount(); ++k) low = Math.min(low,
                b.r10 * p.groundX(k) + b.r11 * p.groundY(k) + b.r12 * p.groundZ(k));
        return low;
    }

    // Applies the world-space inverse inertia tensor to (x, y, z); result in ix, iy, iz.
    private void inverseInertia(RigidBody b, double x, double y, double z) {
        // Rotates into the body frame (R transposed), divides by the principal inertias, then
        // rotates back. This assumes a diagonal body-frame inertia.
        double bx = (b.r00 * x + b.r10 * y + b.r20 * z) / b.ixx;
        double by = (b.r01 * x + b.r11 * y + b.r21 * z) / b.iyy;
        double bz = (b.r02 * x + b.r12 * y + b.r22 * z) / b.izz;
        ix = b.r00 * bx + b.r01 * by + b.r02 * bz;
        iy = b.r10 * bx + b.r11 * by + b.r12 * bz;
        iz = b.r20 * bx + b.r21 * by + b.r22 * bz;
    }

    /**
     * Must follow every change to lx..lz, because point velocities are read from wx..wz.
     */
    private void rates(RigidBody b) {
        inverseInertia(b, lx, ly, lz);
        wx = ix;
        wy = iy;
        wz = iz;
    }

    /**
     * Applies impulse j at point k: the linear velocity changes by j/m and the angular momentum by
     * r x j.
     */
    private void push(RigidBody b, int k, double jx, double jy, double jz) {
        double m = b.mass;
        vx += jx / m;
        vy += jy / m;
        vz += jz / m;
        double x = rx[k], y = ry[k], z = rz[k];
        lx += y * jz - z * jy;
        ly += z * jx - x * jz;
        lz += x * jy - y * jx;
        rates(b);
    }

    /** Restitution for an arriving point: the base value, reduced once the speed passes an
     *  onset tied to the crash speed, capped at 0.95. */
    static double restitution(double base, double speed, double crashSpeed) {
        // The negated test also returns 0 for a NaN base.
        if (!(base > 0)) return 0;
        // The onset never drops below 0.4 m/s. Example: crashSpeed 5 gives onset 1.5; at speed 6
        // the loss is 4^-0.25 = 0.707, so a base of 0.5 becomes 0.354.
        double onset = Math.max(LOSS_ONSET * crashSpeed, 0.4);
        double loss = speed > onset ? StrictMath.pow(speed / onset, -LOSS_EXPONENT) : 1.0;
        return SimMath.clamp(base * loss, 0, 0.95);
    }

    /** Points below 12 can dig in, except 8, 9 and 11. */
    static boolean digs(int k) {
        if (k >= 12) return false;
        return k != 8 && k != 9 && k != 11;
    }

    /** Points that use the soft bounce value. */
    static boolean soft(int k) { return k == 8 || k == 9 || k >= 12 && k < 16; }

    /** @return true if any point carried a normal impulse on this step. */
    boolean solve(AirframeSpec p, RigidBody b, double plane, double h, double mu,
            double bounce, double softBounce, double crashSpeed, boolean substep,
            double vx0, double vy0, double vz0, double lx0, double ly0, double lz0) {
        vx = vx0;
        vy = vy0;
        vz = vz0;
        lx = lx0;
        ly = ly0;
        lz = lz0;
        normalImpulse = 0;
        newContacts = 0;
        touchMask = 0;
        approachSpeed = 0;
        tangentialSpeed = 0;
        double m = b.mass;
        boolean any = false;
        int count = p.groundCount();
        rates(b);
        // All POINTS slots are cleared, not just count, because the final pass reads every slot.
        for (int k = 0; k < POINTS; ++k) {
            active[k] = false;
            lambda[k] = 0;
            frictionX[k] = 0;
            frictionZ[k] = 0;
        }

        for (int idx = 0; idx < count; ++idx) {
            if (!p.groundUsed(idx)) continue;
            double x = b.r00 * p.groundX(idx) + b.r01 * p.groundY(idx) + b.r02 * p.groundZ(idx);
            double y = b.r10 * p.groundX(idx) + b.r11 * p.groundY(idx) + b.r12 * p.groundZ(idx);
            double z = b.r20 * p.groundX(idx) + b.r21 * p.groundY(idx) + b.r22 * p.groundZ(idx);
            double depth = plane - (b.py + y);
            // The negated test also skips a NaN depth.
            if (!(depth > -REACH)) continue;
            active[idx] = true;
            any = true;
            rx[idx] = x;
            ry[idx] = y;
            rz[idx] = z;
            inverseInertia(b, -z, 0, x);
            // Effective mass along the world y normal at this point, 1/(1/m + n.((I^-1(r x n)) x
            // r)), where r x y = (-z, 0, x).
            massN[idx] = 1 / (1 / m + iz * x - ix * z);
            inverseInertia(b, 0, z, -y);
            massX[idx] = 1 / (1 / m + iy * z - iz * y);
            inverseInertia(b, y, -x, 0);
            massZ[idx] = 1 / (1 / m + ix * y - iy * x);
            double vn = vy + (wz * x - wx * z);
            double goal;
            // Example: 0.01 m above with h = 0.005 gives -2 m/s, so the point may keep descending
            // at 2 m/s before any impulse acts.
            if (depth < 0) goal = depth / h; //still above the plane: allow closing the gap this step
            else if (substep && depth > SLOP) goal = Math.min(PUSH_MAX, PUSH_RATE * (depth - SLOP));
            else goal = 0;
            double base = soft(idx) ? softBounce : bounce;
            // Grip persists while contact continues, so a dug-in point keeps its extra grip until
            // it lifts off.
            if (!wasTouching[idx]) grip[idx] = 1;
            boolean arriving = depth >= 0 || vn * Math.max(h, IMPACT_TIME) <= depth;
            // Bounce applies only on a point's first contact and above 0.4 m/s, the same floor as
            // the restitution onset.
            if (arriving && !wasTouching[idx] && vn < -0.4) {
                double speed = -vn;
                double e = restitution(base, speed, crashSpeed);
                // Max, so a bounce never lowers the push-out goal.
                goal = Math.max(goal, e * speed);
                // Grip ramps from 1 at 0.3 * crashSpeed up to 1 + DIG_GAIN = 5 at crashSpeed.
                if (digs(idx)) grip[idx] = Math.max(grip[idx],
                        1 + GroundSolver.DIG_GAIN * SimMath.smoothstep(0.3 * crashSpeed,
								crashSpeed, speed));
            }
            target[idx] = goal;
        }

        if (!any) {
            forget(); //no point near the ground: drop the contact history
            return false;
        }

        // Body velocities are captured before the warm start; approachSpeed and tangentialSpeed
        // report these values.
        double startVy = vy;
        double startT = Math.sqrt(vx * vx + vz * vz);

        // Warm start from the previous substep's impulses on points still in contact.
        if (substep) for (int k = 0; k < count; ++k) {
            if (active[k] && wasTouching[k] && warmN[k] > 0) {
                lambda[k] = warmN[k];
                frictionX[k] = warmX[k];
                frictionZ[k] = warmZ[k];
                push(b, k, warmX[k], warmN[k], warmZ[k]);
            }
        }

        // Impulse changes are scaled by mass, so the loop stops once no velocity moves by more
        // than about 1e-7 m/s.
        double tolerance = TOLERANCE * m;
        for (int it = 0; it < ITERATIONS; ++it) {
            double change = 0;
            for (int n = 0; n < count; ++n) {
                // Alternating the order keeps later points from always having the last word.
                int k = (it & 1) == 0 ? n : count - 1 - n; //alternate sweep direction each iteration
                if (!active[k]) continue;
                double x = rx[k], y = ry[k], z = rz[k];
                double vn = vy + (wz * x - wx * z);
                // The accumulated total is clamped at zero, not the increment, so a later sweep
                // can take back impulse it added earlier.
                double next = Math.max(0, lambda[k] + (target[k] - vn) * massN[k]);
                double dn = next - lambda[k];
                lambda[k] = next;
                if (dn != 0) {
                    push(b, k, 0, dn, 0);
                    change = Math.max(change, Math.abs(dn));
                }

                // The friction limit uses this sweep's normal impulse, times grip.
                double limit = grip[k] * mu * next;
                // With no normal impulse the friction resets to zero, which releases any stored
                // friction.
                double fx = frictionX[k], fz = frictionZ[k], nx = 0, nz = 0;
                if (limit > 0) {
                    double ux = vx + (wy * z - wz * y);
                    double uz = vz + (wx * y - wy * x);
                    // The goal is zero tangential velocity at the point.
                    nx = fx - ux * massX[k];
                    nz = fz - uz * massZ[k];
                    double size = Math.sqrt(nx * nx + nz * nz);
                    // The clamp scales uniformly to the circle, keeping the direction of the
                    // friction.
                    if (size > limit) {
                        nx *= limit / size;
                        nz *= limit / size;
                    }
                }
                if (nx != fx || nz != fz) {
                    frictionX[k] = nx;
                    frictionZ[k] = nz;
                    push(b, k, nx - fx, 0, nz - fz);
                    change = Math.max(change, Math.max(Math.abs(nx - fx), Math.abs(nz - fz)));
                }
            }
            // Otherwise the solve stops after ITERATIONS sweeps.
            if (change < tolerance) break;
        }

        double total = 0;
        for (int k = 0; k < POINTS; ++k) {
            // An active point with zero normal impulse does not count as touching.
            boolean touch = active[k] && lambda[k] > 0;
            if (touch) {
                total += lambda[k];
                touchMask |= 1 << k;
                if (!wasTouching[k]) newContacts |= 1 << k;
            }
            touching[k] = touch;
            wasTouching[k] = touch;
            // On non-substeps the previous warm impulses are kept as they are.
            if (substep) {
                warmN[k] = touch ? lambda[k] : 0;
                warmX[k] = touch ? frictionX[k] : 0;
                warmZ[k] = touch ? frictionZ[k] : 0;
            }
        }
        normalImpulse = total;
        if (newContacts != 0) {
            // Body vertical velocity, with downward counted positive; 0 when moving up.
            approachSpeed = Math.max(0, -startVy);
            tangentialSpeed = startT;
        }

        // Net momentum change, including the warm-start impulses.
        impulseX = (vx - vx0) * m;
        impulseY = (vy - vy0) * m;
        impulseZ = (vz - vz0) * m;
        angularX = lx - lx0;
        angularY = ly - ly0;
        angularZ = lz - lz0;
        return total > 0;
    }
}
