/*
 * Collects loads other than thrust for one body: up to sixteen timed pushes, each with a force, an
 * application point and a lifetime, plus one provider force and torque that persists until
 * cleared. add and setProvider scale their inputs down to the force, arm and torque caps.
 * accumulate then sums everything into the forceX..torqueZ fields for the current step and ages
 * the pushes, dropping expired ones. Pushes live in parallel arrays at indices 0..count-1, kept
 * packed by swap-removal, so their order changes as they expire.
 */
package de.synetra.propwash.sim;

/**
 * Non-thruster loads on the body: timed pushes plus one optional aggregate provider force and
 * torque. Everything is clamped to the MAX_* limits.
 */
final class ExternalLoads {
    static final int MAX_PUSHES = 16;
    static final double MAX_FORCE = 500.0;
    static final double MAX_TORQUE = 50.0;
    static final double MAX_IMPULSE = 50.0;
    /**
     * Lifetime cap for one push; add shortens longer requests to this.
     */
    static final double MAX_SECONDS = 30.0;
    static final double MAX_ARM = 2.0;
    static final double WAKE_FORCE = 0.5;
    static final double WAKE_TORQUE = 2.0e-3;
    /**
     * Slot i of fx..fz, px..pz, remaining and body together describe one push; only slots below
     * count are live.
     */
    private final double[] fx = new double[MAX_PUSHES], fy = new double[MAX_PUSHES], fz = new double[MAX_PUSHES];
    private final double[] px = new double[MAX_PUSHES], py = new double[MAX_PUSHES], pz = new double[MAX_PUSHES];
    private final double[] remaining = new double[MAX_PUSHES];
    private final boolean[] body = new boolean[MAX_PUSHES];
    private int count;
    double providerFx;
    double providerFy;
    double providerFz;
    double providerTx;
    double providerTy;
    double providerTz;
    boolean providerActive;
    /**
     * Net force and torque written by accumulate for the latest step, provider load included.
     */
    double forceX;
    double forceY;
    double forceZ;
    double torqueX;
    double torqueY;
    double torqueZ;

    boolean active() {
        return count > 0 || providerActive;
    }

    int pushes() {
        return count;
    }

    /**
     * Returns false when any argument is NaN or infinite, seconds is zero or negative, or all
     * slots are taken. Force and arm are scaled as vectors, so direction is kept: force (600, 0,
     * 800) has magnitude 1000 and scale 0.5 and is stored as (300, 0, 400); point (3, 0, 4) has
     * length 5 and becomes (1.2, 0, 1.6).
     */
    boolean add(double forceX, double forceY, double forceZ, boolean bodyFrame, double pointX, double pointY,
                double pointZ, double seconds) {
        // One finiteness test on the sum is enough, since any NaN or infinite term makes the sum
        // non-finite.
        if (!Double.isFinite(forceX + forceY + forceZ + pointX + pointY + pointZ + seconds) || seconds <= 0.0) {
            return false;
        }
        if (count >= MAX_PUSHES) {
            return false;
        }
        double magnitude = Math.sqrt(forceX * forceX + forceY * forceY + forceZ * forceZ);
        double scale = magnitude > MAX_FORCE ? MAX_FORCE / magnitude : 1.0;
        double arm = Math.sqrt(pointX * pointX + pointY * pointY + pointZ * pointZ);
        double armScale = arm > MAX_ARM ? MAX_ARM / arm : 1.0;
        int i = count++;
        fx[i] = forceX * scale;
        fy[i] = forceY * scale;
        fz[i] = forceZ * scale;
        px[i] = pointX * armScale;
        py[i] = pointY * armScale;
        pz[i] = pointZ * armScale;
        body[i] = bodyFrame;
        remaining[i] = Math.min(MAX_SECONDS, seconds);
        return true;
    }

    /** Sets the aggregate provider load, clamped; non-finite input clears it. */
    void setProvider(double cfx, double cfy, double cfz, double ctx, double cty, double ctz) {
        if (!Double.isFinite(cfx + cfy + cfz + ctx + cty + ctz)) {
            clearProvider();
            return;
        }
        // Force and torque are capped separately, for example torque (0, 0, 100) becomes (0, 0,
        // 50).
        double force = Math.sqrt(cfx * cfx + cfy * cfy + cfz * cfz);
        double fs = force > MAX_FORCE ? MAX_FORCE / force : 1.0;
        double torque = Math.sqrt(ctx * ctx + cty * cty + ctz * ctz);
        double ts = torque > MAX_TORQUE ? MAX_TORQUE / torque : 1.0;
        providerFx = cfx * fs;
        providerFy = cfy * fs;
        providerFz = cfz * fs;
        providerTx = ctx * ts;
        providerTy = cty * ts;
        providerTz = ctz * ts;
        // An all-zero call stores zeros and leaves the provider inactive, like clearProvider.
        providerActive = force > 0.0 || torque > 0.0;
    }

    void clearProvider() {
        providerFx = 0.0;
        providerFy = 0.0;
        providerFz = 0.0;
        providerTx = 0.0;
        providerTy = 0.0;
        providerTz = 0.0;
        providerActive = false;
    }

    /**
     * Slot contents are not zeroed, only the count, and later add calls overwrite them; the
     * forceX..torqueZ totals keep their last values until the next accumulate.
     */
    void clear() {
        count = 0;
        clearProvider();
    }

    /**
     * Starts from the provider load and adds each live push. A body-frame force is multiplied by
     * the r00..r22 matrix of B before summing, while a world-frame force is used as stored. The
     * point is always multiplied by that matrix, and the torque adds the cross product of that
     * point with the force. A push counts for this step before its lifetime drops by dt, so one
     * with 0.001 s left and dt 0.0005 contributes on two steps.
     */
    void accumulate(RigidBody B, double dt) {
        double sx = providerFx;
        double sy = providerFy;
        double sz = providerFz;
        double tx = providerTx;
        double ty = providerTy;
        double tz = providerTz;
        // The header has no increment: after removeAt moves the last push into slot i, the same
        // index is examined again.
        for (int i = 0; i < count; ) {
            double wx, wy, wz;
            if (body[i]) {
                wx = B.r00 * fx[i] + B.r01 * fy[i] + B.r02 * fz[i];
                wy = B.r10 * fx[i] + B.r11 * fy[i] + B.r12 * fz[i];
                wz = B.r20 * fx[i] + B.r21 * fy[i] + B.r22 * fz[i];
            } else {
                wx = fx[i];
                wy = fy[i];
                wz = fz[i];
            }
            double rx = B.r00 * px[i] + B.r01 * py[i] + B.r02 * pz[i];
            double ry = B.r10 * px[i] + B.r11 * py[i] + B.r12 * pz[i];
            double rz = B.r20 * px[i] + B.r21 * py[i] + B.r22 * pz[i];
            sx += wx;
            sy += wy;
            sz += wz;
            tx += ry * wz - rz * wy;
            ty += rz * wx - rx * wz;
            tz += rx * wy - ry * wx;
            remaining[i] -= dt;
            // The tolerance absorbs rounding left by repeated dt subtraction, so a lifetime that
            // is a whole multiple of dt ends on schedule.
            if (remaining[i] <= 1.0e-12) {
                removeAt(i);
            } else {
                i++;
            }
        }
        forceX = sx;
        forceY = sy;
        forceZ = sz;
        torqueX = tx;
        torqueY = ty;
        torqueZ = tz;
    }

    /**
     * Swap-removal copies the last live push into slot i and shrinks count, so push order is not
     * preserved.
     */
    private void removeAt(int i) {
        int last = --count;
        if (i == last) {
            return;
        }
        fx[i] = fx[last];
        fy[i] = fy[last];
        fz[i] = fz[last];
        px[i] = px[last];
        py[i] = py[last];
        pz[i] = pz[last];
        body[i] = body[last];
        remaining[i] = remaining[last];
    }
}
