package de.synetra.propwash.sim;

/**
 * Resolves a contact of the drone hull with a surface: normal impulse with
 * restitution, Coulomb friction, prop strikes, and a cap on the body-rate
 * change of one contact step.
 *
 * <p>Contact geometry comes from {@link HullShape}. Not thread-safe.</p>
 */
final class CollisionSolver {

    /** Body-rate change cap for one contact step, rad/s. */
    static final double MAX_RATE_CHANGE = 30.0;

    /** Minimum rotor speed for a strike, fraction of hover omega. */
    static final double STRIKE_OMEGA_FRACTION = 0.3;

    /** Fraction of omega left after the strike. */
    static final double STRIKE_REMAINING = 0.2;

    /** Fraction of the rotor's angular momentum handed to the body on a strike. */
    static final double STRIKE_YAW_TRANSFER = 0.8;

    /** Body-y component of the contact normal below which strikes are checked. */
    static final double STRIKE_NORMAL_LIMIT = 0.7;

    /** Contact geometry of the last resolve. */
    final HullShape hull = new HullShape();

    /** Strike flags per prop, reset on every resolve. */
    final boolean[] struck = new boolean[4];

    /** Rotor speed at the strike per struck prop, RPM. */
    final double[] struckRpm = new double[4];

    /** True iff the last {@link #resolve} applied an impulse. */
    boolean resolved;

    /** Closing speed of the centre of mass along the normal, m/s, of the last impact. */
    double impactSpeed;

    /** Tangential speed of the centre of mass before the impact, m/s. */
    double tangentialSpeed;

    /** Normal impulse of the last impact. */
    double normalImpulse;

    /**
     * These are scratch outputs of applyInverseInertia, kept as fields to avoid allocation; they
     * are part of why this class is not thread-safe.
     */
    private double invInertiaWorldX, invInertiaWorldY, invInertiaWorldZ;

    /**
     * Rotates the world vector into the body frame, divides by the principal inertias, and rotates
     * it back. The inertias must be non-zero.
     */
    private void applyInverseInertia(RigidBody b, double x, double y, double z) {
        double bx = (b.r00 * x + b.r10 * y + b.r20 * z) / b.ixx;
        double by = (b.r01 * x + b.r11 * y + b.r21 * z) / b.iyy;
        double bz = (b.r02 * x + b.r12 * y + b.r22 * z) / b.izz;
        invInertiaWorldX = b.r00 * bx + b.r01 * by + b.r02 * bz;
        invInertiaWorldY = b.r10 * bx + b.r11 * by + b.r12 * bz;
        invInertiaWorldZ = b.r20 * bx + b.r21 * by + b.r22 * bz;
    }

    /**
     * Returns 1/m + n·((I⁻¹(r×n))×r), the divisor that turns a velocity change along n into an
     * impulse.
     */
    private double effectiveMass(RigidBody b, double rx, double ry, double rz,
                                 double nx, double ny, double nz) {
        double cx = ry * nz - rz * ny;
        double cy = rz * nx - rx * nz;
        double cz = rx * ny - ry * nx;
        applyInverseInertia(b, cx, cy, cz);
        double ix = invInertiaWorldX, iy = invInertiaWorldY, iz = invInertiaWorldZ;
        double kx = iy * rz - iz * ry;
        double ky = iz * rx - ix * rz;
        double kz = ix * ry - iy * rx;
        return 1.0 / b.mass + nx * kx + ny * ky + nz * kz;
    }

    /**
     * Resolves a contact against a surface with normal {@code (nx, ny, nz)}.
     *
     * @param spinSign overall prop spin direction sign
     */
    void resolve(AirframeSpec p, RigidBody b, PowerSystem power, SimTuning tuning,
                 double spinSign, double nx, double ny, double nz,
                 double grip, double restitution, double approachLimit) {
        // Reset the outputs of the previous call.
        resolved = false;
        impactSpeed = 0;
        tangentialSpeed = 0;
        normalImpulse = 0;
        for (int i = 0; i < 4; i++) {
            struck[i] = false;
            struckRpm[i] = 0;
        }
        b.updateDerived();
        hull.update(p, b);
        hull.contact(nx, ny, nz);
        double rx = hull.contactX, ry = hull.contactY, rz = hull.contactZ;

        // Velocity of the contact point, v + ω × r, using world rates.
        double vcx = b.vx + (b.wwy * rz - b.wwz * ry);
        double vcy = b.vy + (b.wwz * rx - b.wwx * rz);
        double vcz = b.vz + (b.wwx * ry - b.wwy * rx);
        double vn = vcx * nx + vcy * ny + vcz * nz;
        // A separating or resting contact gets no impulse: resolved stays false and all outputs
        // stay zero.
        if (vn >= 0.0) {
            return;
        }

        // Centre-of-mass closing and tangential speeds, before any impulse.
        double vDotN = b.vx * nx + b.vy * ny + b.vz * nz;
        impactSpeed = -vDotN;
        double tx0 = b.vx - vDotN * nx;
        double ty0 = b.vy - vDotN * ny;
        double tz0 = b.vz - vDotN * nz;
        tangentialSpeed = Math.sqrt(tx0 * tx0 + ty0 * ty0 + tz0 * tz0);

        // A negative restitution means the airframe's own value is used.
        double e0 = restitution >= 0 ? restitution : p.restitution;
        double vcr = p.impactTolerance * tuning.crashSpeedScale;
        // Restitution vanishes for slow contacts and fades towards the crash speed.
        double speed = Math.min(-vn, approachLimit);
        // For example, with e0 = 0.5, a scale of 1 and speed at or above vcr, e = 0.5 × 0.4 = 0.2.
        // Below 0.4 m/s the contact is fully inelastic.
        double e = speed < 0.4 ? 0.0
                : SimMath.clamp(e0 * tuning.restitutionScale
                        * (1.0 - 0.6 * SimMath.smoothstep(0.30 * vcr, vcr, speed)),
                        0.0, 0.95);
        // Rates are saved before any impulse, so the cap covers the normal, friction and strike
        // changes together.
        double oldWx = b.wbx, oldWy = b.wby, oldWz = b.wbz;
        double kn = effectiveMass(b, rx, ry, rz, nx, ny, nz);
        // This impulse makes the normal velocity after impact equal to -e times the velocity
        // before it.
        double jn = -(1.0 + e) * vn / kn;
        applyImpulse(b, rx, ry, rz, jn * nx, jn * ny, jn * nz);
        normalImpulse = jn;

        double mu = p.friction * Math.max(0.0, grip);
        // Recomputed after the normal impulse, so friction acts on the post-impact slip.
        vcx = b.vx + (b.wwy * rz - b.wwz * ry);
        vcy = b.vy + (b.wwz * rx - b.wwx * rz);
        vcz = b.vz + (b.wwx * ry - b.wwy * rx);
        vn = vcx * nx + vcy * ny + vcz * nz;
        double vtx = vcx - vn * nx;
        double vty = vcy - vn * ny;
        double vtz = vcz - vn * nz;
        double vt = Math.sqrt(vtx * vtx + vty * vty + vtz * vtz);
        if (vt > 1e-6 && mu > 0.0) {
            double tx = vtx / vt, ty = vty / vt, tz = vtz / vt;
            double kt = effectiveMass(b, rx, ry, rz, tx, ty, tz);
            // The friction impulse is capped by the Coulomb limit mu·jn and by the amount that
            // just stops slip, so it never reverses sliding.
            double jt = Math.min(mu * jn, vt / kt);
            applyImpulse(b, rx, ry, rz, -jt * tx, -jt * ty, -jt * tz);
        }

        // Prop strike: rotors in contact lose most of their speed and hand
        // part of their angular momentum to the body.
        if (!p.ducted && tuning.propStrikes) {
            // The normal's component along the body y axis. For example, 0.7 corresponds to about
            // 45.6 degrees.
            double normalBodyY = b.r01 * nx + b.r11 * ny + b.r21 * nz;
            if (normalBodyY < STRIKE_NORMAL_LIMIT) {
                for (int i = 0; i < 4; i++) {
                    double w = power.omega[i];
                    if (hull.inContact[i]
                            && Math.abs(w) > STRIKE_OMEGA_FRACTION * p.hoverOmega) {
                        struck[i] = true;
                        struckRpm[i] = Math.abs(w) * 60.0 / (2.0 * Math.PI);
                        // The rotor keeps its spin sign at 20% of its speed.
                        power.omega[i] = STRIKE_REMAINING * w;
                        // The momentum handed over is 0.8·I·w, taken from the speed before the
                        // strike and applied along the body y axis.
                        double dl = -spinSign * p.spin(i)
                                * p.rotorInertiaEff * STRIKE_YAW_TRANSFER * w;
                        b.lx += dl * b.r01;
                        b.ly += dl * b.r11;
                        b.lz += dl * b.r21;
                    }
                }
                b.updateRates();
            }
        }

        // Cap the body-rate change of one contact step.
        double dx = b.wbx - oldWx;
        double dy = b.wby - oldWy;
        double dz = b.wbz - oldWz;
        double dw = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The direction is kept and the magnitude scaled; for example, dw = 60 halves the change.
        // Linear velocity is left untouched.
        if (dw > MAX_RATE_CHANGE) {
            double s = MAX_RATE_CHANGE / dw;
            b.setBodyRates(oldWx + dx * s, oldWy + dy * s, oldWz + dz * s);
        }
        resolved = true;
    }

    private void applyImpulse(RigidBody b, double rx, double ry, double rz,
                              double jx, double jy, double jz) {
        double m = b.mass;
        b.vx += jx / m;
        b.vy += jy / m;
        b.vz += jz / m;
        // Adds r × j to the world angular momentum.
        b.lx += ry * jz - rz * jy;
        b.ly += rz * jx - rx * jz;
        b.lz += rx * jy - ry * jx;
        // Rates are refreshed after every impulse so later contact-velocity reads include it.
        b.updateRates();
    }
}
