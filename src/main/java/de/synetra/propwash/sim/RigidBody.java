package de.synetra.propwash.sim;

/**
 * The six-degree-of-freedom state of one airframe: position and velocity, attitude as a unit
 * quaternion (body-to-world), angular momentum, and the derived rotation terms. Contains no forces;
 * it only owns the state and its integration.
 *
 * <p>The orientation is {@code (qw, qx, qy, qz)} for body-to-world. Angular momentum is what gets
 * integrated ({@code L_dot = tau}); the body and world angular rates are derived from it through the
 * diagonal inertia every step. Units: meters, radians, seconds, SI throughout.</p>
 */
final class RigidBody {

    /**
     * Fixed predictor-corrector iterations on the attitude midpoint rate. The loop is fixed-length.
     */
    static final int MIDPOINT_ITERATIONS = 2;

    /** World position (m). */
    double px;
    double py;
    double pz;
    /** World velocity (m/s). */
    double vx;
    double vy;
    double vz;

    /** Body-to-world orientation quaternion (unit), {@code (qw, qx, qy, qz)}. */
    double qw = 1;
    double qx;
    double qy;
    double qz;

    /** Angular momentum in world coordinates (kg m^2/s); the integrated state, {@code L_dot = tau}. */
    double lx;
    double ly;
    double lz;

    /**
     * Rotation matrix (body to world) from the quaternion; column k is the body axis expressed in
     * world coordinates, so world = R * body. Refreshed by {@link #updateDerived}.
     */
    double r00 = 1;
    double r01;
    double r02;
    double r10;
    double r11 = 1;
    double r12;
    double r20;
    double r21;
    double r22 = 1;

    /** Body angular rate (rad/s), recovered from the angular momentum through the inertia. */
    double wbx;
    double wby;
    double wbz;
    /** World angular rate (rad/s): the rate the attitude kinematics integrate. */
    double wwx;
    double wwy;
    double wwz;

    /** Midpoint-rate scratch: the world attitude rate at the step midpoint, reused every step. */
    private double midX;
    private double midY;
    private double midZ;

    // Mass (kg) and principal moments of inertia (kg m^2).
    double mass = 1;
    double ixx = 1;
    double iyy = 1;
    double izz = 1;

    /**
     * Rates are re-derived because they depend on the inertia. All three moments must be non-zero,
     * since updateRates divides by them.
     */
    void configure(double mass, double ixx, double iyy, double izz) {
        this.mass = mass;
        this.ixx = ixx;
        this.iyy = iyy;
        this.izz = izz;
        updateDerived();
    }

    /** Body level, yaw set to {@code headingRad}; keeps the angular momentum. */
    void setUpright(double headingRad) {
        // Heading is a rotation about body y, hence the half angle in qw and qy. Heading π/2 gives
        // qw = qy ≈ 0.7071.
        double half = 0.5 * headingRad;
        qw = SimMath.cos(half);
        qx = 0;
        qy = SimMath.sin(half);
        qz = 0;
        updateDerived();
    }

    /** Rotation matrix rebuilt from the quaternion. */
    void updateRotation() {
        double w = qw;
        double x = qx;
        double y = qy;
        double z = qz;
        r00 = 1 - 2 * (y * y + z * z);
        r01 = 2 * (x * y - w * z);
        r02 = 2 * (x * z + w * y);
        r10 = 2 * (x * y + w * z);
        r11 = 1 - 2 * (x * x + z * z);
        r12 = 2 * (y * z - w * x);
        r20 = 2 * (x * z - w * y);
        r21 = 2 * (y * z + w * x);
        r22 = 1 - 2 * (x * x + y * y);
    }

    /** Derives the body and world angular rates from the angular momentum (current rotation). */
    void updateRates() {
        // Body rate is Rᵀ·L divided per axis by the diagonal inertia. This requires the rotation
        // matrix to be current.
        double bx = (r00 * lx + r10 * ly + r20 * lz) / ixx;
        double by = (r01 * lx + r11 * ly + r21 * lz) / iyy;
        double bz = (r02 * lx + r12 * ly + r22 * lz) / izz;
        wbx = bx;
        wby = by;
        wbz = bz;
        // World rate is R times the body rate.
        wwx = r00 * bx + r01 * by + r02 * bz;
        wwy = r10 * bx + r11 * by + r12 * bz;
        wwz = r20 * bx + r21 * by + r22 * bz;
    }

    /** Full refresh after an orientation change (instant pose, reset). */
    void updateDerived() {
        updateRotation();
        updateRates();
    }

    /** Sets the body rates directly, keeping the quaternion. */
    void setBodyRates(double bx, double by, double bz) {
        // Body momentum is I·b, mapped to world as L = R·(I·b). The current rotation matrix must
        // match the quaternion.
        double lbx = ixx * bx;
        double lby = iyy * by;
        double lbz = izz * bz;
        lx = r00 * lbx + r01 * lby + r02 * lbz;
        ly = r10 * lbx + r11 * lby + r12 * lbz;
        lz = r20 * lbx + r21 * lby + r22 * lbz;
        updateRates();
    }

    /**
     * Advances one step: velocity and momentum integrate first, and position then uses the velocity
     * already updated within this step. The attitude rate is evaluated at the step midpoint
     * ({@link #MIDPOINT_ITERATIONS} iterations) and the quaternion advanced by an exact axis-angle
     * rotation. Speed is clamped to 150 m/s and body rate to 100 rad/s.
     */
    void integrate(double h, double ax, double ay, double az, double tx, double ty, double tz) {
        // Velocity is integrated before position (semi-implicit Euler), so position moves with the
        // end-of-step velocity.
        vx += h * ax;
        vy += h * ay;
        vz += h * az;
        double speed2 = vx * vx + vy * vy + vz * vz;
        // Scaling the whole vector caps the speed at 150 m/s and keeps its direction.
        if (speed2 > 150.0 * 150.0) {
            double s = 150.0 / Math.sqrt(speed2);
            vx *= s;
            vy *= s;
            vz *= s;
        }
        px += h * vx;
        py += h * vy;
        pz += h * vz;
        // Momentum is held in world coordinates, so the torque passed in must also be in world
        // coordinates.
        lx += h * tx;
        ly += h * ty;
        lz += h * tz;

        // These rates come from the new momentum at the start-of-step attitude. They seed the
        // midpoint estimate.
        updateRates();
        double wx = wwx;
        double wy = wwy;
        double wz = wwz;
        // The quaternion derivative is 0.5 * w * q, so a half step advances it by 0.25 * h * w * q.
        for (int k = 0; k < MIDPOINT_ITERATIONS; k++) {
            midpointRate(0.25 * h, wx, wy, wz);
            wx = midX;
            wy = midY;
            wz = midZ;
        }
        // The full step is taken with the midpoint rate; the first-order steps above only served
        // to estimate it.
        rotate(h, wx, wy, wz);
        // For the same momentum, a new attitude changes the body and world rates, so both are
        // re-derived.
        updateDerived();
        // The clamp scales momentum, which keeps the rate direction. 100 rad/s is about 5730
        // deg/s.
        clampRates();
    }

    /**
     * World rate at the midpoint attitude: the quaternion is advanced by the given rate, normalized,
     * and the current angular momentum is mapped through the resulting rotation and the inertia.
     * The result is written to the reused midpoint fields; no objects are allocated.
     */
    private void midpointRate(double halfH, double wx, double wy, double wz) {
        double w = qw;
        double x = qx;
        double y = qy;
        double z = qz;
        double dx = halfH * wx;
        double dy = halfH * wy;
        double dz = halfH * wz;
        // This is a first-order step, q + (0, d)⊗q, with the world rate on the left. It leaves the
        // unit sphere, so it is normalized below.
        double mw = w - dx * x - dy * y - dz * z;
        double mx = x + dx * w + dy * z - dz * y;
        double my = y - dx * z + dy * w + dz * x;
        double mz = z + dx * y - dy * x + dz * w;
        double inv = 1.0 / Math.sqrt(mw * mw + mx * mx + my * my + mz * mz);
        mw *= inv;
        mx *= inv;
        my *= inv;
        mz *= inv;

        double a00 = 1 - 2 * (my * my + mz * mz);
        double a01 = 2 * (mx * my - mw * mz);
        double a02 = 2 * (mx * mz + mw * my);
        double a10 = 2 * (mx * my + mw * mz);
        double a11 = 1 - 2 * (mx * mx + mz * mz);
        double a12 = 2 * (my * mz - mw * mx);
        double a20 = 2 * (mx * mz - mw * my);
        double a21 = 2 * (my * mz + mw * mx);
        double a22 = 1 - 2 * (mx * mx + my * my);
        // Momentum in the midpoint body frame, then its midpoint world rate.
        double bx = (a00 * lx + a10 * ly + a20 * lz) / ixx;
        double by = (a01 * lx + a11 * ly + a21 * lz) / iyy;
        double bz = (a02 * lx + a12 * ly + a22 * lz) / izz;
        midX = a00 * bx + a01 * by + a02 * bz;
        midY = a10 * bx + a11 * by + a12 * bz;
        midZ = a20 * bx + a21 * by + a22 * bz;
    }

    /** Applies the rotation about the world rate for {@code h} onto the quaternion (exact axis-angle). */
    void rotate(double h, double wx, double wy, double wz) {
        double rate = SimMath.hypot3(wx, wy, wz);
        double theta = rate * h;
        double dw;
        double dx;
        double dy;
        double dz;
        // Below 1e-9 rad a first-order increment is used instead of sin(θ/2)/rate. That ratio
        // would be 0/0 at zero rate.
        if (theta < 1e-9) {
            dw = 1;
            dx = 0.5 * h * wx;
            dy = 0.5 * h * wy;
            dz = 0.5 * h * wz;
        } else {
            double s = SimMath.sin(0.5 * theta) / rate;
            dw = SimMath.cos(0.5 * theta);
            dx = s * wx;
            dy = s * wy;
            dz = s * wz;
        }
        double w = qw;
        double x = qx;
        double y = qy;
        double z = qz;
        double nw = dw * w - dx * x - dy * y - dz * z;
        double nx = dw * x + dx * w + dy * z - dz * y;
        double ny = dw * y - dx * z + dy * w + dz * x;
        double nz = dw * z + dx * y - dy * x + dz * w;
        // Renormalizing every step stops rounding from drifting the quaternion off unit length.
        double norm = Math.sqrt(nw * nw + nx * nx + ny * ny + nz * nz);
        qw = nw / norm;
        qx = nx / norm;
        qy = ny / norm;
        qz = nz / norm;
    }

    /** Rate bound (100 rad/s body rate) applied after the attitude update. */
    void clampRates() {
        double rate2 = wbx * wbx + wby * wby + wbz * wbz;
        if (rate2 > 100.0 * 100.0) {
            double s = 100.0 / Math.sqrt(rate2);
            lx *= s;
            ly *= s;
            lz *= s;
            updateRates();
        }
    }

    /** Tilt angle, radians: the body up axis's angle to world vertical. 0 level, pi/2 sideways, pi
     *  fully inverted. Read from the rotation matrix. */
    double tiltRad() {
        // r11 is the world-vertical component of body y. The clamp keeps rounding past ±1 from
        // turning acos into NaN.
        return StrictMath.acos(SimMath.clamp(r11, -1.0, 1.0));
    }

    /** World heading about the vertical, radians: {@code atan2(R02, R22)}. Identity reads 0. */
    double headingRad() {
        // After setUpright(h), r02 = sin h and r22 = cos h, so this returns h.
        return StrictMath.atan2(r02, r22);
    }

    /** Kinetic energy (J), linear plus rotational.
     *  Rotational energy uses the body diagonal inertia: {@code 0.5 * (ixx wbx^2 + iyy wby^2 + izz wbz^2)}. */
    double kineticEnergy() {
        double lin = 0.5 * mass * (vx * vx + vy * vy + vz * vz);
        // Rotational energy uses the body rates, because only in the body frame is the inertia
        // diagonal.
        double rot = 0.5 * (ixx * wbx * wbx + iyy * wby * wby + izz * wbz * wbz);
        return lin + rot;
    }
}
