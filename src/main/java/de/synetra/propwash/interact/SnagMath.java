package de.synetra.propwash.interact;

import de.synetra.propwash.sim.SnagField;

/**
 * The pure math behind {@link SnagSampler}: per-point material exposure into drag, prop load
 * and hold, the per-prop wear a touching packet accrues, and the capture decision. No world,
 * no physics types.
 */
public final class SnagMath {

    private SnagMath() {}

    /**
     * Read per-point exposures into the sim's field: the five-point average of every
     * material's linear drag, quadratic drag and hold, plus each material's prop load on
     * the four motor points.
     */
    public static void fill(double[][] exposure, SnagField out) {
        // The field is built with +=, so values from the previous sample must be cleared first or
        // they would add up. Hold is summed locally and written once after the loop.
        out.clear();
        double hold = 0;
        for (int i = 0; i < 5; i++) {
            for (SnagMaterial m : SnagMaterial.VALUES) {
                double e = exposure[i][m.ordinal()];
                if (e > 0) {
                    // Each point adds a fifth, so the five per-point entries sum to the five-point
                    // average. For example, full exposure at one point alone gives a fifth of the
                    // material's drag.
                    out.linear[i] += e * m.linear() / 5;
                    out.quadratic[i] += e * m.quadratic() / 5;
                    hold += e * m.hold() / 5;
                    // Only points 0..3 are motors; point 4 is the hull center. Prop load is not
                    // averaged, so each motor takes its own full exposure times the material load.
                    if (i < 4) out.propLoad[i] += e * m.propLoad();
                }
            }
        }
        out.hold = hold;
    }

    /** The fraction of segment p0→p1 inside the AABB [min, max]; 0 when it never enters. */
    public static double segmentFraction(double x0, double y0, double z0,
                                         double x1, double y1, double z1,
                                         double minX, double minY, double minZ,
                                         double maxX, double maxY, double maxZ) {
        double[] range = new double[2];
        return clip(x0, y0, z0, x1, y1, z1, minX, minY, minZ, maxX, maxY, maxZ, range)
                ? range[1] - range[0] : 0;
    }

    /**
     * Liang-Barsky: clip segment p0→p1 against an AABB, writing the surviving parameter
     * range into {@code range} = {t0, t1} and returning whether any of it survives.
     */
    public static boolean clip(double x0, double y0, double z0, double x1, double y1, double z1,
                               double minX, double minY, double minZ,
                               double maxX, double maxY, double maxZ, double[] range) {
        double lo = 0, hi = 1;
        double dx = x1 - x0;
        // A near-zero component means the segment runs parallel to this slab. It then survives
        // only if its start lies inside, and the division by a tiny delta is avoided.
        if (Math.abs(dx) < 1e-12) {
            if (x0 < minX || x0 > maxX) return false;
        } else {
            // These are the entry and exit parameters for this slab; min/max orders them when the
            // delta is negative. lo and hi start at 0 and 1, so the result stays within the
            // segment itself.
            double a = (minX - x0) / dx, b = (maxX - x0) / dx;
            lo = Math.max(lo, Math.min(a, b));
            hi = Math.min(hi, Math.max(a, b));
        }
        double dy = y1 - y0;
        if (Math.abs(dy) < 1e-12) {
            if (y0 < minY || y0 > maxY) return false;
        } else {
            double a = (minY - y0) / dy, b = (maxY - y0) / dy;
            lo = Math.max(lo, Math.min(a, b));
            hi = Math.min(hi, Math.max(a, b));
        }
        double dz = z1 - z0;
        if (Math.abs(dz) < 1e-12) {
            if (z0 < minZ || z0 > maxZ) return false;
        } else {
            double a = (minZ - z0) / dz, b = (maxZ - z0) / dz;
            lo = Math.max(lo, Math.min(a, b));
            hi = Math.min(hi, Math.max(a, b));
        }
        // The negated test also rejects NaN and zero-length overlaps, so a segment that only
        // grazes an edge counts as not entering.
        if (!(hi > lo)) return false;
        range[0] = lo;
        range[1] = hi;
        return true;
    }

    /**
     * The covered length of unioned intervals, clamped to 1. Sorts {@code lo}/{@code hi}
     * in place; {@code count} is how many pairs are valid.
     */
    public static double unionLength(double[] lo, double[] hi, int count) {
        // Insertion sort by lo.
        for (int i = 1; i < count; i++) {
            double l = lo[i], h = hi[i];
            int j = i - 1;
            while (j >= 0 && lo[j] > l) {
                lo[j + 1] = lo[j];
                hi[j + 1] = hi[j];
                j--;
            }
            lo[j + 1] = l;
            hi[j + 1] = h;
        }
        // NaN marks "no open interval yet"; with count 0 the result is 0.
        double total = 0, start = Double.NaN, end = Double.NaN;
        for (int i = 0; i < count; i++) {
            // The strict > merges intervals that just touch. For example, [0,0.3], [0.2,0.5] and
            // [0.7,0.8] give 0.5 + 0.1 = 0.6.
            if (Double.isNaN(start) || lo[i] > end) {
                if (!Double.isNaN(start)) total += end - start;
                start = lo[i];
                end = hi[i];
            } else {
                end = Math.max(end, hi[i]);
            }
        }
        if (!Double.isNaN(start)) total += end - start;
        return Math.min(1, total);
    }

    /** Slack over the fastest material wear, and the hard per-packet cap on one prop's wear. */
    public static final float WEAR_SLACK = 1.5f;
    public static final float MAX_WEAR_PER_PACKET = 0.10f;

    /**
     * Add one packet's wear per prop: a resting prop takes nothing, and the rate scales with
     * each motor's RPM fraction (capped at 1) and the materials touching that prop's point.
     */
    public static void addWear(double[][] exposure, double[] rpmFraction, double seconds, double[] wear) {
        // The negated test also rejects a NaN interval.
        if (!(seconds > 0)) return;
        for (int i = 0; i < 4; i++) {
            double rpm = rpmFraction[i];
            if (!(rpm > 0)) continue;
            double rate = 0;
            for (SnagMaterial m : SnagMaterial.VALUES) {
                double e = exposure[i][m.ordinal()];
                if (e > 0) rate += e * m.propWear();
            }
            // An RPM fraction above 1 adds no extra wear. For example, exposure 0.5, propWear 0.2,
            // rpm 0.5 over 0.1 s gives 0.5·0.2·0.5·0.1 = 0.005.
            wear[i] += rate * Math.min(1.0, rpm) * seconds;
        }
    }

    /**
     * The most wear one prop may absorb in a packet: the fastest material wear over at least
     * one second, with slack, capped at {@link #MAX_WEAR_PER_PACKET}.
     */
    public static float wearAllowance(double seconds) {
        // Packets shorter than a second still get a full second's allowance. For example, a
        // fastest wear of 0.02/s over 0.05 s allows 0.02·1·1.5 = 0.03. Any result is then capped
        // at 0.10 and floored at 0.
        double allowed = SnagMaterial.maxPropWear() * Math.max(1, seconds) * WEAR_SLACK;
        return (float) Math.min(MAX_WEAR_PER_PACKET, Math.max(0, allowed));
    }

    /** Capture needs full hold and a nearly stopped drone. */
    public static final double CAUGHT_SPEED = 1.0;
    public static final double CAUGHT_HOLD = 1.0;

    /** Hard capture: hold at or above the threshold and speed below it. */
    public static boolean caught(double speed, double hold) {
        // Hold of exactly 1 counts, but a speed of exactly 1 does not.
        return hold >= CAUGHT_HOLD && speed < CAUGHT_SPEED;
    }
}
