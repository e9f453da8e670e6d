package de.synetra.propwash.sim;

/**
 * Force and torque from the snag zones.
 */
final class SnagDrag {
    /** Upper bound on the drag rate times the step length. */
    static final double MAX_STEP = 0.5;
    /** At or below this speed the airframe is treated as stopped and friction takes over. */
    static final double STICK_SPEED = 0.05;

    /**
     * Outputs of compute. ax..az is an acceleration added to the free acceleration; tx..tz is the
     * summed moment times mass.
     */
    double ax, ay, az;
    double tx, ty, tz;

    /**
     * @param freeX acceleration the airframe has before the snag response,
     *        needed for the friction decision; likewise {@code freeY} and {@code freeZ}
     */
    void compute(RigidBody b, AirframeSpec p, SnagField f, double h,
            double freeX, double freeY, double freeZ) {
        ax = 0.0; ay = 0.0; az = 0.0;
        tx = 0.0; ty = 0.0; tz = 0.0;
        double vx = b.vx, vy = b.vy, vz = b.vz;
        double wx = b.wwx, wy = b.wwy, wz = b.wwz;
        double rate = 0.0;
        double spin = 0.0;
        // Zones 0..3 sit at the motor offsets. Zone 4 stays at the centre of mass, so its r is
        // zero and it adds no torque.
        for (int i = 0; i < 5; i++) {
            double lin = f.linear[i];
            double quad = f.quadratic[i];
            // A zone counts when either coefficient is positive.
            if (lin <= 0.0 && quad <= 0.0) {
                continue;
            }
            double rx = 0.0;
            double ry = 0.0;
            double rz = 0.0;
            if (i != 4) {
                double mx = p.motorX(i), my = p.motorY(i), mz = p.motorZ(i);
                // r = M * motorOffset
                rx = b.r00 * mx + b.r01 * my + b.r02 * mz;
                ry = b.r10 * mx + b.r11 * my + b.r12 * mz;
                rz = b.r20 * mx + b.r21 * my + b.r22 * mz;
            }
            // velocity of the zone, including rotation about the centre of mass
            double pvx = vx + (wy * rz - wz * ry);
            double pvy = vy + (wz * rx - wx * rz);
            double pvz = vz + (wx * ry - wy * rx);
            double speed = Math.sqrt(pvx * pvx + pvy * pvy + pvz * pvz);
            // Example: lin 0.2, quad 0.1 and speed 3 give k 0.5.
            double k = lin + quad * speed;
            rate += k;
            spin += k * (rx * rx + ry * ry + rz * rz);
            double fx = -k * pvx, fy = -k * pvy, fz = -k * pvz;
            ax += fx;
            ay += fy;
            az += fz;
            tx += ry * fz - rz * fy;
            ty += rz * fx - rx * fz;
            tz += rx * fy - ry * fx;
        }
        double m = p.massKg;
        // Limit the drag so it cannot overshoot within one step.
        if (rate * h > MAX_STEP) {
            // Example: rate 20 and h 0.05 give rate·h 1, so the force is halved.
            double scale = MAX_STEP / (rate * h);
            ax *= scale;
            ay *= scale;
            az *= scale;
        }
        // The smallest principal inertia bounds the worst axis. The 1e-9 floor keeps the division
        // finite.
        double inertia = Math.max(1.0e-9,
                Math.min(p.inertiaXx, Math.min(p.inertiaYy, p.inertiaZz)));
        double angular = spin * m / inertia;
        double torqueScale = angular * h > MAX_STEP ? MAX_STEP / (angular * h) : 1.0;
        tx *= m * torqueScale;
        ty *= m * torqueScale;
        tz *= m * torqueScale;

        double hold = f.hold;
        if (hold <= 0.0) {
            return;
        }
        // Friction acts on the free acceleration plus the already limited drag.
        double sx = freeX + ax;
        double sy = freeY + ay;
        double sz = freeZ + az;
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (speed > STICK_SPEED) {
            // Moving: add at most `hold` deceleration along the velocity,
            // never enough to reverse it within the step.
            double along = speed + h * (sx * vx + sy * vy + sz * vz) / speed;
            double dec = Math.min(hold, Math.max(0.0, along) / h);
            ax -= dec * vx / speed;
            ay -= dec * vy / speed;
            az -= dec * vz / speed;
            return;
        }
        double free = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (free <= hold) {
            // Friction takes it completely: it stays.
            ax = -freeX - vx / h;
            ay = -freeY - vy / h;
            az = -freeZ - vz / h;
            return;
        }
        // free exceeds hold > 0 here, so the division is finite and hold acts against the net
        // acceleration.
        ax -= hold * sx / free;
        ay -= hold * sy / free;
        az -= hold * sz / free;
    }
}
