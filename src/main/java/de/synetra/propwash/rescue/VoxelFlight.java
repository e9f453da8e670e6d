package de.synetra.propwash.rescue;

import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.MoveReport;
import de.synetra.propwash.sim.PilotInput;
import de.synetra.propwash.sim.SimEnvironment;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.sim.StepResult;

/**
 * Flies a {@link DroneSim} through a {@link RescueWorld}: each frame the sim is
 * stepped and the resulting deltas are clipped against solid voxels, one axis at
 * a time, using the drone's axis-aligned hitbox. No {@code net.minecraft} imports,
 * so any {@link RescueWorld} implementation can drive it.
 */
public final class VoxelFlight {

    /** Tolerance for cell boundary tests. */
    private static final double EPS = 1.0e-7;
    /** Downward probe range for the ground-distance sensor. */
    private static final double RAYCAST_RANGE = 5.0;
    /** Downward probe depth used to measure the support gap under the body. */
    private static final double SUPPORT_PROBE = 0.05;

    /**
     * Body origin and hitbox shape. The hitbox spans halfWidth either side of x and z, and rises
     * height above y + foot.
     */
    private final RescueWorld world;
    private final double halfWidth;
    private final double height;
    private final double foot;

    public final DroneSim sim;

    /** The pilot's stick/switch input. */
    public final PilotInput input = new PilotInput();

    /**
     * Reused every frame. frame() overwrites env.groundDistance, and wind() sets the rest.
     */
    private final SimEnvironment env = new SimEnvironment();
    private final StepResult result = new StepResult();
    private final MoveReport report = new MoveReport();

    /** Hitbox corners, reused to avoid allocation. */
    private final double[] min = new double[3];
    private final double[] max = new double[3];
    private final int[] cell = new int[3];

    /** Body origin; the hitbox bottom sits at {@code y + foot}. */
    private double x, y, z;

    public VoxelFlight(DroneSim sim, RescueWorld world) {
        this.sim = sim;
        this.world = world;
        this.halfWidth = 0.5 * sim.params().hitboxWidth;
        this.height = sim.params().hitboxHeight;
        this.foot = sim.params().hitboxFootOffset;
        input.mode = StabMode.ANGLE;
    }

    /** Place the body with its bottom at {@code (bottomX, bottomY, bottomZ)} and reset the sim there. */
    public void place(double bottomX, double bottomY, double bottomZ, double headingRad) {
        // The caller gives the bottom face, so the origin sits foot below it.
        this.x = bottomX;
        this.y = bottomY - foot;
        this.z = bottomZ;
        sim.reset(x, y, z, headingRad);
    }

    /** Place the body without resetting the sim. */
    public void adopt(double bottomX, double bottomY, double bottomZ) {
        this.x = bottomX;
        this.y = bottomY - foot;
        this.z = bottomZ;
    }

    public double x() { return x; }
    public double bottom() { return y + foot; }
    public double z() { return z; }

    /** Set the wind and gust intensity fed to the sim. */
    public void wind(double windX, double windY, double windZ, double gustIntensity) {
        env.windX = windX;
        env.windY = windY;
        env.windZ = windZ;
        env.gustIntensity = gustIntensity;
    }

    /** Arm the sim: throttle to zero, switch off for one frame, then on. */
    public void arm() {
        input.throttle = 0;
        input.armSwitch = false;
        frame(0L);                    // one disarmed frame so the switch sees a rising edge
        input.armSwitch = true;
        // Second frame with the switch on, which the sim sees as the rising edge.
        frame(0L);
    }

    /** Copy the autopilot's sticks into the pilot input. */
    public void apply(RescueAutopilot autopilot) {
        input.mode = StabMode.ANGLE;
        input.roll = autopilot.roll();
        input.pitch = autopilot.pitch();
        input.yaw = autopilot.yaw();
        input.throttle = autopilot.throttle();
        if (autopilot.wantsDisarm()) input.armSwitch = false;
    }

    /** Step the sim one frame and move the body by its result. */
    public void frame(long nanos) {
        // Measured from the position before this frame's move.
        env.groundDistance = groundDistance();
        sim.step(nanos, input, env, result);
        move(result.dx, result.dy, result.dz);
    }

    /** Distance from the body origin down to the top face of the first solid within {@link #RAYCAST_RANGE}. */
    private double groundDistance() {
        final int bx = WorldProbe.floor(x);
        final int bz = WorldProbe.floor(z);
        final int first = WorldProbe.floor(y);
        final int last = WorldProbe.floor(y - RAYCAST_RANGE);
        for (int cellY = first; cellY >= last; cellY--) {
            if (world.solid(bx, cellY, bz)) {
                // Gap from the origin to the block top. Example: y = 10.3 with a solid cell at 8
                // gives top 9 and gap 1.3. The gap can be negative when the origin is inside a
                // solid cell, so it is clamped to 0.
                final double gap = y - (cellY + 1);
                return gap <= RAYCAST_RANGE ? Math.max(0.0, gap) : Double.POSITIVE_INFINITY;
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Apply the sim's deltas with collision: Y first, then the larger horizontal axis, then the other. */
    private void move(double right, double up, double fwd) {
        // clip() reads min/max, so the box must be refreshed after every axis move. Otherwise the
        // next axis would test the old position.
        updateBox();
        final double cy = clip(1, up);
        y += cy;
        updateBox();
        final double cx, cz;
        // The larger horizontal delta is clipped first, against the box already moved vertically.
        if (Math.abs(right) >= Math.abs(fwd)) {
            cx = clip(0, right); x += cx;
            updateBox();
            cz = clip(2, fwd);   z += cz;
        } else {
            cz = clip(2, fwd);   z += cz;
            updateBox();
            cx = clip(0, right); x += cx;
        }
        final MoveReport r = report;
        r.clear();
        r.requestedX = right; r.requestedY = up; r.requestedZ = fwd;
        r.actualX = cx; r.actualY = cy; r.actualZ = cz;
        // An axis counts as hit when its clipped delta falls short of the request by more than
        // EPS.
        r.hitX = Math.abs(cx - right) > EPS;
        r.hitY = Math.abs(cy - up) > EPS;
        r.hitZ = Math.abs(cz - fwd) > EPS;
        // Support gap: how far the body could drop within the probe depth.
        updateBox();
        // A 0.05 downward test clip. The result lies in [0, 0.05], and 0 means the body rests on a
        // solid face.
        r.supportGap = -clip(1, -SUPPORT_PROBE);
        sim.afterMove(r);
    }

    /** Recompute the hitbox bounds from the current position. */
    private void updateBox() {
        final double b = y + foot;
        min[0] = x - halfWidth; min[1] = b;          min[2] = z - halfWidth;
        max[0] = x + halfWidth; max[1] = b + height; max[2] = z + halfWidth;
    }

    /**
     * Swept clip along one axis: the cell planes the moving face crosses are tested
     * in order and the first blocked one caps the motion. Zero and non-finite moves
     * clip to 0.
     */
    private double clip(int axis, double d) {
        // Non-finite deltas (NaN or infinite) never move the body.
        if (d == 0.0 || !Double.isFinite(d)) return 0.0;
        final int a1 = (axis + 1) % 3;
        final int a2 = (axis + 2) % 3;
        // EPS makes the box edges exclusive. A box from 3.0 to 4.0 covers only cell 3, not its
        // neighbours.
        final int lo1 = WorldProbe.floor(min[a1] + EPS);
        final int hi1 = WorldProbe.floor(max[a1] - EPS);
        final int lo2 = WorldProbe.floor(min[a2] + EPS);
        final int hi2 = WorldProbe.floor(max[a2] - EPS);

        if (d > 0) {
            // Example: max = 2.3, d = 1.5 gives start 3 and end ceil(3.8) - 1 = 3. If cell 3 is
            // solid, the move becomes 3 - 2.3 = 0.7.
            final int start = (int) Math.ceil(max[axis] - EPS);           // first plane at/over the face
            final int end = (int) Math.ceil(max[axis] + d) - 1;           // last plane the face reaches
            for (int c = start; c <= end; c++) {
                if (slabSolid(axis, c, a1, lo1, hi1, a2, lo2, hi2)) {
                    // The lower bound of 0 stops a box that already overlaps from being pushed
                    // backwards.
                    return Math.max(0.0, Math.min(d, c - max[axis]));
                }
            }
        } else {
            // Example: min = 5.2, d = -1.5 tests cells 4 down to 3. If cell 4 is solid, the move
            // becomes 5 - 5.2 = -0.2.
            final int start = WorldProbe.floor(min[axis] + EPS) - 1;      // first cell under a negative face
            final int end = WorldProbe.floor(min[axis] + d);              // last cell the face reaches
            for (int c = start; c >= end; c--) {
                if (slabSolid(axis, c, a1, lo1, hi1, a2, lo2, hi2)) {
                    return Math.min(0.0, Math.max(d, c + 1 - min[axis]));
                }
            }
        }
        return d;
    }

    /**
     * Tests every cell of the box's cross-section in layer c. It writes into the shared cell
     * array, so calls must not overlap.
     */
    private boolean slabSolid(int axis, int c, int a1, int lo1, int hi1, int a2, int lo2, int hi2) {
        cell[axis] = c;
        for (int i = lo1; i <= hi1; i++) {
            cell[a1] = i;
            for (int j = lo2; j <= hi2; j++) {
                cell[a2] = j;
                if (world.solid(cell[0], cell[1], cell[2])) return true;
            }
        }
        return false;
    }
}
