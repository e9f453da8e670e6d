package de.synetra.propwash.interact;

import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.SnagField;

import java.util.Arrays;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Five test points — one per prop disc and one at the hull center — each checked against
 * the boxes near the path it swept since the last sample. Each point gets a
 * per-{@link SnagMaterial} exposure: 1 when it currently sits inside a box, otherwise the
 * covered fraction of its swept segment. The world adapter only supplies boxes per block
 * cell.
 */
public final class SnagSampler {

    /** Four props plus the hull center. */
    private static final int POINTS = 5;

    /** Box collector, one adapter per world: stages the boxes of the cell at {x,y,z}. */
    public interface World {
        void boxes(int x, int y, int z, SnagSampler into);
    }

    /**
     * Hull test-point half-extent as a fraction of the motor offset, with a floor so small
     * airframes still catch.
     */
    public static final double CENTER_HALF_FACTOR = 0.35, CENTER_HALF_MIN = 0.03;

    /** Prop points count as a thin disc of blade, not a solid ball. */
    public static final double DISC_HALF_THICKNESS = 0.01;

    /** A center move farther than this is treated as a jump: nothing is swept. */
    public static final double MAX_JUMP = 4.0;

    /** The broadphase cap; larger sweeps gather nothing. */
    public static final int MAX_CELLS = 64;

    /** Box storage for one sample; overflow drops further boxes. */
    public static final int MAX_BOXES = 96;

    /**
     * The previous sample's positions; each point's swept segment runs from last to now.
     */
    private final double[] lastX = new double[POINTS], lastY = new double[POINTS], lastZ = new double[POINTS];
    private final double[] nowX = new double[POINTS], nowY = new double[POINTS], nowZ = new double[POINTS];
    /** Per-point half-extents. */
    private final double[] extX = new double[POINTS], extY = new double[POINTS], extZ = new double[POINTS];
    /** exposure[point][material] in 0..1. */
    private final double[][] exposure = new double[POINTS][SnagMaterial.COUNT];

    private final SnagMaterial[] boxMaterial = new SnagMaterial[MAX_BOXES];
    private final double[] boxes = new double[MAX_BOXES * 6];
    private final double[] spanLo = new double[MAX_BOXES], spanHi = new double[MAX_BOXES];
    private final double[] range = new double[2];
    private final Vector3d position = new Vector3d(), scratch = new Vector3d();
    private final Quaterniond attitude = new Quaterniond();

    private int boxCount;
    private boolean primed;
    private boolean touching;

    public void reset() {
        primed = false;
        touching = false;
        for (double[] row : exposure) Arrays.fill(row, 0);
    }

    /** Did any point overlap anything in the last sample. */
    public boolean touching() {
        return touching;
    }

    public double exposure(int point, SnagMaterial material) {
        return exposure[point][material.ordinal()];
    }

    /** Average exposure to one material over all five points. */
    public double exposure(SnagMaterial material) {
        double sum = 0;
        for (int i = 0; i < POINTS; i++) sum += exposure[i][material.ordinal()];
        return sum / POINTS;
    }

    /** Raw per-point profile for the shared field read. */
    public double[][] exposures() {
        return exposure;
    }

    /** Current world-space test-point position, for visuals and diagnostics. */
    public double pointX(int point) { return nowX[point]; }
    public double pointY(int point) { return nowY[point]; }
    public double pointZ(int point) { return nowZ[point]; }

    /**
     * Re-pose the test points from the live sim, gather the boxes around their swept paths,
     * and fill {@code out}. Returns whether any point touched anything.
     */
    public boolean sample(DroneSim sim, World world, SnagField out) {
        AirframeSpec p = sim.params();
        sim.getPosition(position);
        sim.getAttitude(attitude);
        scratch.set(0, 1, 0);
        attitude.transform(scratch);
        double ux = scratch.x, uy = scratch.y, uz = scratch.z;
        double r = p.propRadius;
        // The half-extent of a disc of radius r along an axis is r·sqrt(1 − u²), where u is that
        // axis's component of the body up vector. A level drone gets r+0.01 in X and Z and only
        // 0.01 in Y. max(0, …) guards rounding when |u| slightly exceeds 1.
        double discX = r * Math.sqrt(Math.max(0, 1 - ux * ux)) + DISC_HALF_THICKNESS;
        double discY = r * Math.sqrt(Math.max(0, 1 - uy * uy)) + DISC_HALF_THICKNESS;
        double discZ = r * Math.sqrt(Math.max(0, 1 - uz * uz)) + DISC_HALF_THICKNESS;
        for (int i = 0; i < 4; i++) {
            scratch.set(p.motorX(i), p.motorY(i), p.motorZ(i));
            attitude.transform(scratch);
            nowX[i] = position.x + scratch.x;
            nowY[i] = position.y + scratch.y;
            nowZ[i] = position.z + scratch.z;
            extX[i] = discX;
            extY[i] = discY;
            extZ[i] = discZ;
        }
        // For example, a motor offset of 0.05 gives 0.0175, which is raised to the 0.03 floor.
        double half = Math.max(CENTER_HALF_MIN, CENTER_HALF_FACTOR * p.motorOffset);
        nowX[4] = position.x; nowY[4] = position.y; nowZ[4] = position.z;
        extX[4] = extY[4] = extZ[4] = half;
        // The first sample or a large jump sweeps nothing: only overlap where it lands counts.
        if (!primed || jumped()) {
            System.arraycopy(nowX, 0, lastX, 0, POINTS);
            System.arraycopy(nowY, 0, lastY, 0, POINTS);
            System.arraycopy(nowZ, 0, lastZ, 0, POINTS);
            primed = true;
        }
        // expose only writes positive entries, so rows must start at zero each sample.
        for (double[] row : exposure) Arrays.fill(row, 0);
        boxCount = 0;
        collect(world);
        boolean any = false;
        // With no boxes every exposure stays zero.
        for (int i = 0; i < POINTS && boxCount > 0; i++) any |= expose(i);
        // Recorded after expose, so the next sample sweeps from these positions.
        System.arraycopy(nowX, 0, lastX, 0, POINTS);
        System.arraycopy(nowY, 0, lastY, 0, POINTS);
        System.arraycopy(nowZ, 0, lastZ, 0, POINTS);
        SnagMath.fill(exposure, out);
        touching = any;
        return any;
    }

    /** Test/adapter entry: stage one solid AABB for the current {@link #sample}. */
    public void box(SnagMaterial material, double minX, double minY, double minZ,
                    double maxX, double maxY, double maxZ) {
        // Boxes past MAX_BOXES and boxes with a null material are silently dropped. Each box takes
        // six slots: min xyz, then max xyz.
        if (boxCount >= MAX_BOXES || material == null) return;
        boxMaterial[boxCount] = material;
        int o = boxCount * 6;
        boxes[o] = minX;
        boxes[o + 1] = minY;
        boxes[o + 2] = minZ;
        boxes[o + 3] = maxX;
        boxes[o + 4] = maxY;
        boxes[o + 5] = maxZ;
        boxCount++;
    }

    private boolean jumped() {
        double dx = nowX[4] - lastX[4], dy = nowY[4] - lastY[4], dz = nowZ[4] - lastZ[4];
        // Compared squared (16). The negated <= also treats a NaN distance as a jump.
        return !(dx * dx + dy * dy + dz * dz <= MAX_JUMP * MAX_JUMP);
    }

    /** The block-grid walk: every cell the swept bounds of all points cover. */
    private void collect(World world) {
        // The bounds span both ends of every point's segment, padded by that point's half-extents.
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < POINTS; i++) {
            minX = Math.min(minX, Math.min(lastX[i], nowX[i]) - extX[i]);
            minY = Math.min(minY, Math.min(lastY[i], nowY[i]) - extY[i]);
            minZ = Math.min(minZ, Math.min(lastZ[i], nowZ[i]) - extZ[i]);
            maxX = Math.max(maxX, Math.max(lastX[i], nowX[i]) + extX[i]);
            maxY = Math.max(maxY, Math.max(lastY[i], nowY[i]) + extY[i]);
            maxZ = Math.max(maxZ, Math.max(lastZ[i], nowZ[i]) + extZ[i]);
        }
        // Non-finite bounds gather nothing, and neither do sweeps over more than MAX_CELLS cells.
        if (!Double.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) return;
        int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY), z0 = (int) Math.floor(minZ);
        int x1 = (int) Math.floor(maxX), y1 = (int) Math.floor(maxY), z1 = (int) Math.floor(maxZ);
        // long keeps the product from overflowing. For example, an X span of 0.2..2.7 covers cells
        // 0..2; 3·3·3 = 27 passes, while 5·5·5 = 125 gathers nothing.
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // A non-positive count catches int spans that wrapped.
        if (cells <= 0 || cells > MAX_CELLS) return;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) world.boxes(x, y, z, this);
    }

    private boolean expose(int i) {
        double ex = extX[i], ey = extY[i], ez = extZ[i];
        double px = nowX[i], py = nowY[i], pz = nowZ[i];
        boolean any = false;
        double[] row = exposure[i];
        for (SnagMaterial m : SnagMaterial.VALUES) {
            int count = 0;
            boolean inside = false;
            // Growing each box by the point's half-extents reduces the box-versus-box test to a
            // point or segment test. The loop stops on the first containing box, since exposure is
            // then already 1.
            for (int k = 0; k < boxCount && !inside; k++) {
                if (boxMaterial[k] != m) continue;
                int o = k * 6;
                double minX = boxes[o] - ex, minY = boxes[o + 1] - ey, minZ = boxes[o + 2] - ez;
                double maxX = boxes[o + 3] + ex, maxY = boxes[o + 4] + ey, maxZ = boxes[o + 5] + ez;
                if (px >= minX && px <= maxX && py >= minY && py <= maxY && pz >= minZ && pz <= maxZ) {
                    inside = true;
                } else if (SnagMath.clip(lastX[i], lastY[i], lastZ[i], px, py, pz,
                        minX, minY, minZ, maxX, maxY, maxZ, range)) {
                    // count never exceeds boxCount, so the span arrays fit.
                    spanLo[count] = range[0];
                    spanHi[count] = range[1];
                    count++;
                }
            }
            // The union keeps overlapping boxes of one material from being counted twice.
            double e = inside ? 1 : SnagMath.unionLength(spanLo, spanHi, count);
            if (e > 0) {
                row[m.ordinal()] = e;
                any = true;
            }
        }
        return any;
    }
}
