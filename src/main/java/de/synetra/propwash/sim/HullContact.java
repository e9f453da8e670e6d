package de.synetra.propwash.sim;

/** Penalty contact of the 12 hull points with a ground plane: a critically damped spring for
 *  the normal force, regularized Coulomb friction, and rolling damping on the rotation. */
final class HullContact {
    /** Sink depth at which the spring alone carries the airframe's weight. */
    static final double STATIC_SINK = 2e-3;
    /**
     * A ratio of 1 gives critical damping, so a point settles without bouncing.
     */
    static final double DAMPING_RATIO = 1.0;
    static final double SLIP_SPEED = 0.05; //regularized Coulomb knee
    static final double ROLLING_DAMPING = 0.02; //as fraction of normal force

    double fx, fy, fz, tx, ty, tz;
    double normal; //total normal force
    int points;

    void clear() { fx = fy = fz = tx = ty = tz = 0; normal = 0; points = 0; }

    /** Lowest hull point's y offset from the body origin, in world orientation. */
    static double lowest(AirframeSpec p, RigidBody b) {
        double low = Double.POSITIVE_INFINITY;
        for (int k = 0; k < 12; ++k) low = Math.min(low,
                b.r10 * p.hullX(k) + b.r11 * p.hullY(k) + b.r12 * p.hullZ(k));
        return low;
    }

    void solve(AirframeSpec p, RigidBody b, double groundY, double friction, double g) {
        clear();
        double m = p.massKg;
        // Example: massKg 0.5 and g 9.81 give k = 2452.5 N/m and c of about 70 N*s/m.
        double k = m * g / STATIC_SINK;
        double c = 2 * DAMPING_RATIO * Math.sqrt(k * m);
        for (int i = 0; i < 12; ++i) {
            double hx = p.hullX(i), hy = p.hullY(i), hz = p.hullZ(i);
            double rx = b.r00 * hx + b.r01 * hy + b.r02 * hz;
            double ry = b.r10 * hx + b.r11 * hy + b.r12 * hz;
            double rz = b.r20 * hx + b.r21 * hy + b.r22 * hz;
            double depth = groundY - (b.py + ry);
            if (depth <= 0) continue;
            // Point velocity v + w x r.
            double vx = b.vx + b.wwy * rz - b.wwz * ry;
            double vy = b.vy + b.wwz * rx - b.wwx * rz;
            double vz = b.vz + b.wwx * ry - b.wwy * rx;
            // Upward point velocity (vy > 0) reduces the push.
            double n = k * depth - c * vy;
            if (n <= 0) continue; //damper pulling out of the ground: contacts push, never pull
            double slide = Math.sqrt(vx * vx + vz * vz);
            double gx = 0, gz = 0;
            if (slide > 1e-9) {
                // tanh gives viscous friction below SLIP_SPEED, so there is no sign flip at zero
                // slide. At 0.05 m/s it reaches 76% of friction * n.
                double f = friction * n * StrictMath.tanh(slide / SLIP_SPEED) / slide;
                gx = -f * vx;
                gz = -f * vz;
            }
            fx += gx; fy += n; fz += gz;
            // Torque r x F, about the body origin in world axes.
            tx += ry * gz - rz * n;
            ty += rz * gx - rx * gz;
            tz += rx * n - ry * gx;
            normal += n;
            ++points;
        }
        if (points > 0) {
            //rolling damping opposes rotation while in contact, scaled by normal force and motor arm
            double roll = ROLLING_DAMPING * normal * p.motorOffset;
            tx -= roll * b.wwx; ty -= roll * b.wwy; tz -= roll * b.wwz;
        }
    }
}
