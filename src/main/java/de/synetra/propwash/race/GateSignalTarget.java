package de.synetra.propwash.race;

/**
 * Where a gate's redstone signal goes: a <em>support</em> block and the <em>face</em> of that block whose
 * neighbouring cell is the emitter. Plain ints only, no Minecraft types.
 *
 * <p>The {@code face} follows Minecraft's {@code Direction} 3-D data value (DOWN 0, UP 1, NORTH 2,
 * SOUTH 3, WEST 4, EAST 5) and points outward from the support. The emitter sits one step along it.
 */
public record GateSignalTarget(int x, int y, int z, int face) {

    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    /** How deep the support is pushed behind the surface plane, so it lands inside the surface block. */
    private static final double INSIDE = 1.0 / 32.0;

    // ---- A face's outward unit step (the emitter's offset from the support) ----

    public static int stepX(int face) {
        // Any face other than WEST or EAST, including values outside 0..5, steps 0 on x.
        return face == WEST ? -1 : face == EAST ? 1 : 0;
    }

    public static int stepY(int face) {
        return face == DOWN ? -1 : face == UP ? 1 : 0;
    }

    public static int stepZ(int face) {
        return face == NORTH ? -1 : face == SOUTH ? 1 : 0;
    }

    /** The emitter's block position: one step from the support along the face. */
    public int emitterX() {
        return x + stepX(face);
    }

    public int emitterY() {
        return y + stepY(face);
    }

    public int emitterZ() {
        return z + stepZ(face);
    }

    // ---- Resolving a surface + facing direction to a target ----

    /** Snap a horizontal {@code (dx, dz)} direction to the dominant cardinal face. */
    public static int horizontal(double dx, double dz) {
        // A tie, |dx| == |dz|, goes to the z axis, so (0, 0) gives NORTH.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? EAST : WEST;
        return dz > 0 ? SOUTH : NORTH;
    }

    /**
     * The outward face for a surface: a floor faces UP, a ceiling faces DOWN, and a wall faces horizontally
     * along {@code (dx, dz)}.
     */
    public static int outward(GateMount.Surface surface, double dx, double dz) {
        return switch (surface) {
            case FLOOR -> UP;
            case CEILING -> DOWN;
            case WALL -> horizontal(dx, dz);
        };
    }

    /**
     * The target of a gate mounted on {@code surface} at mount point {@code (px, py, pz)} facing along the
     * horizontal {@code (fx, fz)}: the outward direction gives the face, and the support is the block just
     * behind the mount point, opposite the face.
     */
    public static GateSignalTarget mounted(GateMount.Surface surface, double px, double py, double pz,
                                           double fx, double fz) {
        int face = outward(surface, fx, fz);
        // The mount point is pushed 1/32 back against the face before flooring. A point exactly on
        // a block boundary then lands in the block behind the surface. Example: a floor at y =
        // 64.0 facing UP gives sy = 63.96875, so the support is y 63 and the emitter is y 64.
        // Without the push the support would floor to 64.
        double sx = px - stepX(face) * INSIDE;
        double sy = py - stepY(face) * INSIDE;
        double sz = pz - stepZ(face) * INSIDE;
        // Math.floor rather than a cast, so negative coordinates round down: -0.5 becomes -1, not
        // 0.
        return new GateSignalTarget((int) Math.floor(sx), (int) Math.floor(sy), (int) Math.floor(sz), face);
    }

    /**
     * The signal target for a placed gate. A freeform gate resolves from its region; a flat floor or ceiling
     * gate resolves at its bar's centreline; any other gate at its mount point.
     */
    public static GateSignalTarget of(GateGeometry gate) {
        FreeformRegion region = gate.region();
        if (region != null) {
            return freeform(region, FreeformBlocks.plane(gate),
                    FreeformBlocks.minA(gate), FreeformBlocks.minB(gate));
        }
        double[] mp = GatePlacement.mountPoint(gate);
        GateMount mount = gate.mount();
        if (mount != GateMount.FLOOR_FLAT && mount != GateMount.CEILING_FLAT) {
            return mounted(mount.surface(), mp[0], mp[1], mp[2], gate.facingX(), gate.facingZ());
        }
        // Flat gates take x/z half a frame in, on the bar's centreline.
        double halfFrame = gate.frame() * 0.5;
        // Only x and z move to the bar's centreline; y stays the mount point's.
        return mounted(mount.surface(), gate.worldX(0, halfFrame, 0), mp[1],
                gate.worldZ(0, halfFrame, 0), gate.facingX(), gate.facingZ());
    }

    /**
     * A freeform gate's signal target: the support is the block below the middle filled cell of the lowest
     * filled row, facing SOUTH for a horizontal region and UP otherwise. With no filled cell it falls back to
     * the block below the seed cell.
     */
    public static GateSignalTarget freeform(FreeformRegion region, int plane, int minA, int minB) {
        int face = region.horizontal() ? SOUTH : UP;
        // One slot per column is enough for every filled cell of a row.
        int[] cells = new int[region.width()];
        // Rows are scanned from r = 0 upward; the first row with any filled cell decides the
        // target.
        for (int r = 0; r < region.height(); r++) {
            int count = 0;
            for (int a = 0; a < region.width(); a++) {
                if (region.contains(a, r)) {
                    cells[count++] = a;
                }
            }
            if (count > 0) {
                // (count - 1) / 2 takes the lower middle for an even count: 4 cells give index 1.
                // The row index minus 1 selects the cell one row below.
                int[] s = FreeformBlocks.world(region.axis(), plane,
                        minA + cells[(count - 1) / 2], minB + r - 1);
                return new GateSignalTarget(s[0], s[1], s[2], face);
            }
        }
        // Reached only when no cell of the region is filled.
        int[] w = FreeformBlocks.world(region.axis(), plane,
                minA + region.seedA(), minB + region.seedB() - 1);
        return new GateSignalTarget(w[0], w[1], w[2], face);
    }
}
