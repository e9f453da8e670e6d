package de.synetra.propwash.sim;

/**
 * Working state of one breaking collision: hull contacts against the patch, the shard mass the
 * drone picks up, the angular impulse about the drone's center of mass, prop strikes, and the
 * resulting body rate change.
 */
final class BreakSolver {

    final HullShape hull = new HullShape();
    /**
     * One entry per hull point (12). struckRpm has one entry per motor (4).
     */
    final boolean[] inside = new boolean[12];
    final boolean[] leading = new boolean[12];
    final double[] struckRpm = new double[4];
    int contacts;
    int struck;
    double spin;
    double share;
    double area;
    double plug;
    double lostShards;
    double rateX;
    double rateY;
    double rateZ;

    void clear() {
        for (int k = 0; k < 12; k++) {
            inside[k] = false;
            leading[k] = false;
        }
        for (int i = 0; i < 4; i++) {
            struckRpm[i] = 0;
        }
        contacts = 0;
        struck = 0;
        spin = 0;
        share = 0;
        area = 0;
        plug = 0;
        lostShards = 0;
        rateX = 0;
        rateY = 0;
        rateZ = 0;
    }

    /**
     * Solve the collision along the unit direction (ux, uy, uz). {@code speedAfterFracture} and
     * {@code lostFracture} are fixed by the caller before any shards; the strength lives in the contact.
     */
    void solve(AirframeSpec p, RigidBody b, PowerSystem power, SimTuning tuning,
               double spinSign, double mass, double ux, double uy, double uz,
               double speedAfterFracture, double lostFracture, BreakContact contact) {
        // Cleared first, so the early return below leaves an all-zero result.
        clear();
        double s = BreakImpulse.strength(contact.strength());
        if (s <= 0) {
            return;
        }

        // Derived body state must be current before the hull points are placed from it.
        b.updateDerived();
        hull.update(p, b);

        // hull contacts: lateral gap against the patch bounds; at least the nearest point counts
        int n = 0;
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 12; i++) {
            double gap = lateralGap(contact, ux, uy, uz, b.px + hull.wx[i], b.py + hull.wy[i], b.pz + hull.wz[i]);
            boolean in = gap <= BreakImpulse.EDGE_MARGIN;
            inside[i] = in;
            if (in) {
                n++;
            }
            if (gap < best) {
                best = gap;
                nearest = i;
            }
        }
        // The nearest point is forced in, so n ≥ 1. This keeps the divisions by n safe and share
        // at least 1/12.
        if (n == 0) {
            inside[nearest] = true;
            n = 1;
        }
        // For example, 3 contacts give 0.25.
        share = n / 12.0;

        // hit area: axis projection in body frame, gated by the contacted hull fraction
        double nbx = b.r00 * ux + b.r10 * uy + b.r20 * uz;
        double nby = b.r01 * ux + b.r11 * uy + b.r21 * uz;
        double nbz = b.r02 * ux + b.r12 * uy + b.r22 * uz;
        area = BreakImpulse.hitArea(p.areaX, p.areaY, p.areaZ, nbx, nby, nbz, share);

        // shard mass thrown onto the drone (only its coupled fraction is counted in the transfer)
        plug = BreakImpulse.plugMass(contact.shardKgPerM2(), area, s);
        // Speed lost to the plug, taken from the speed left after fracture.
        lostShards = speedAfterFracture - BreakImpulse.afterShards(mass, speedAfterFracture, plug);

        // front-most contact along the hit direction and the plain centroid of the contacts
        double front = Double.POSITIVE_INFINITY;
        double sx = 0;
        double sy = 0;
        double sz = 0;
        for (int i = 0; i < 12; i++) {
            if (inside[i]) {
                // front is the smallest projection of a contact onto the hit direction. Points
                // within LEAD_BAND (2 cm) of it count as leading.
                front = Math.min(front, hull.wx[i] * ux + hull.wy[i] * uy + hull.wz[i] * uz);
                sx += hull.wx[i];
                sy += hull.wy[i];
                sz += hull.wz[i];
            }
        }
        sx /= n;
        sy /= n;
        sz /= n;
        // impulse point: contacts weighted by exponential falloff behind the front
        double reach = Math.sqrt(p.hullX(0) * p.hullX(0) + p.hullZ(0) * p.hullZ(0));
        // Floored at 1 mm so a zero reach cannot divide by zero in the falloff.
        double depth = Math.max(0.001, BreakImpulse.CONTACT_DEPTH * reach);
        double lx = 0;
        double ly = 0;
        double lz = 0;
        double weights = 0;
        for (int i = 0; i < 12; i++) {
            if (inside[i]) {
                double behind = hull.wx[i] * ux + hull.wy[i] * uy + hull.wz[i] * uz - front;
                if (behind <= BreakImpulse.LEAD_BAND) {
                    leading[i] = true;
                    contacts |= 1 << i;
                }
                // The front point weighs 1, so weights ≥ 1 and the division below is safe. With
                // depth 0.05 m, a point 5 cm behind weighs e^-1 ≈ 0.37.
                double weight = Math.exp(-behind / depth);
                lx += weight * hull.wx[i];
                ly += weight * hull.wy[i];
                lz += weight * hull.wz[i];
                weights += weight;
            }
        }
        lx /= weights;
        ly /= weights;
        lz /= weights;

        // deterministic jitter on the plane perpendicular to the hit axis
        double hx = Math.abs(uy) < 0.9 ? 0 : 1;
        double hy = Math.abs(uy) < 0.9 ? 1 : 0;
        double t1x = hy * uz;
        double t1y = -hx * uz;
        double t1z = hx * uy - hy * ux;
        double t1 = Math.sqrt(t1x * t1x + t1y * t1y + t1z * t1z);
        t1x /= t1;
        t1y /= t1;
        t1z /= t1;
        // t2 = u × t1. Since u is a unit vector perpendicular to t1, t1 and t2 form a unit basis
        // of the plane.
        double t2x = uy * t1z - uz * t1y;
        double t2y = uz * t1x - ux * t1z;
        double t2z = ux * t1y - uy * t1x;
        double jitter = BreakImpulse.IRREGULARITY * reach;
        // Streams 0 and 1 give two independent offsets, so a seed always reproduces the same
        // impulse point.
        double px = jitter * BreakImpulse.unit(contact.seed(), 0);
        double pz = jitter * BreakImpulse.unit(contact.seed(), 1);
        lx += px * t1x + pz * t2x;
        ly += px * t1y + pz * t2y;
        lz += px * t1z + pz * t2z;

        // angular impulse: fracture loss about the weighted impulse point, shard loss about the
        // contact centroid
        double gain = BreakImpulse.tumbleShare(s);
        double jf = gain * mass * lostFracture;
        double js = gain * mass * lostShards;
        double wx0 = b.wbx;
        double wy0 = b.wby;
        double wz0 = b.wbz;
        // Angular momentum gains J·(r × u), with r the offset from the center of mass.
        b.lx += jf * (ly * uz - lz * uy) + js * (sy * uz - sz * uy);
        b.ly += jf * (lz * ux - lx * uz) + js * (sz * ux - sx * uz);
        b.lz += jf * (lx * uy - ly * ux) + js * (sx * uy - sy * ux);

        // prop strikes: leading motors spinning above 30 % of hover speed lose rotor speed, and the
        // lost rotor momentum goes into the body along its up axis
        if (!p.ducted && tuning.propStrikes && nby < 0.7) {
            double severe = BreakImpulse.strikeLoss(s);
            for (int i = 0; i < 4; i++) {
                double omega = power.omega[i];
                // Hull points 0–3 stand for motors 0–3 here. Only rotors above 30 % of hover speed
                // can be struck.
                if (leading[i] && Math.abs(omega) > 0.3 * p.hoverOmega) {
                    struck |= 1 << i;
                    // rad/s to rpm. For example, 2000 rad/s ≈ 19 099 rpm.
                    struckRpm[i] = Math.abs(omega) * 60.0 / (2 * Math.PI);
                    spin = Math.max(spin, Math.abs(omega) / p.hoverOmega);
                    power.omega[i] = (1.0 - severe) * omega;
                    // The rotor momentum removed (I·severe·ω) goes into the body along its up
                    // axis, signed by spin direction.
                    double dl = -spinSign * p.spin(i) * p.rotorInertiaEff * severe * omega;
                    b.lx += dl * b.r01;
                    b.ly += dl * b.r11;
                    b.lz += dl * b.r21;
                }
            }
        }

        // Rates must be recomputed from the new angular momentum before the change is measured.
        b.updateRates();

        // sanity cap on this collision's rate change
        double dx = b.wbx - wx0;
        double dy = b.wby - wy0;
        double dz = b.wbz - wz0;
        double dw = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Scales the change down while keeping its direction. A 24 rad/s change is halved on every
        // axis, and the reported rates are the capped ones.
        if (dw > BreakImpulse.MAX_RATE_CHANGE) {
            double scale = BreakImpulse.MAX_RATE_CHANGE / dw;
            dx *= scale;
            dy *= scale;
            dz *= scale;
            b.setBodyRates(wx0 + dx, wy0 + dy, wz0 + dz);
        }
        rateX = dx;
        rateY = dy;
        rateZ = dz;
    }

    /** Gap between the patch bounds and a world-space point, ignoring axes close to the hit direction. */
    private static double lateralGap(BreakContact c, double ux, double uy, double uz, double x, double y, double z) {
        // An axis holding at least half of the unit hit direction adds no gap. Two axes can both
        // qualify.
        double gx = Math.abs(ux) >= 0.5 ? 0 : Math.max(0, Math.max(c.minX() - x, x - c.maxX()));
        double gy = Math.abs(uy) >= 0.5 ? 0 : Math.max(0, Math.max(c.minY() - y, y - c.maxY()));
        double gz = Math.abs(uz) >= 0.5 ? 0 : Math.max(0, Math.max(c.minZ() - z, z - c.maxZ()));
        return Math.sqrt(gx * gx + gy * gy + gz * gz);
    }
}
