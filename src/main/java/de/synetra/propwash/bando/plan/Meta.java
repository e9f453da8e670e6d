package de.synetra.propwash.bando.plan;

/**
 * Numeric metadata for plan cells: axes, horizontal facings and face connection bits,
 * with helpers to rotate them by quarter turns.
 */
public final class Meta {
    private Meta() {
    }

    // axis
    public static final int AXIS_Y = 0;
    public static final int AXIS_X = 1;
    public static final int AXIS_Z = 2;

    // horizontal facing
    public static final int NORTH = 0;
    public static final int EAST = 1;
    public static final int SOUTH = 2;
    public static final int WEST = 3;

    // top-half bit
    public static final int TOP = 4;

    // solid bit
    public static final int SOLID = 32;

    // connection bits: one per horizontal facing, plus up
    public static final int FACE_NORTH = 1;
    public static final int FACE_EAST = 2;
    public static final int FACE_SOUTH = 4;
    public static final int FACE_WEST = 8;
    public static final int FACE_UP = 16;

    /**
     * Both arrays are indexed by facing: NORTH is -z, EAST +x, SOUTH +z, WEST -x.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    public static int dx(int facing) {
        // The & 3 wraps any int into 0..3; for example -1 & 3 = 3, which is WEST.
        return DX[facing & 3];
    }

    public static int dz(int facing) {
        return DZ[facing & 3];
    }

    public static int opposite(int facing) {
        return (facing + 2) & 3;
    }

    public static int face(int facing) {
        return 1 << (facing & 3);
    }

    /** Turns a horizontal facing by the given quarter turns. */
    public static int rotateFacing(int facing, int quarterTurns) {
        // Negative turns wrap too: NORTH with -1 turns gives 3, which is WEST.
        return (facing + quarterTurns) & 3;
    }

    /** The X and Z axes swap on odd quarter turns; Y stays. */
    public static int rotateAxis(int axis, int quarterTurns) {
        if (axis == Meta.AXIS_Y || (quarterTurns & 1) == 0) {
            return axis;
        }
        return axis == Meta.AXIS_X ? Meta.AXIS_Z : Meta.AXIS_X;
    }

    /** Rotates the horizontal connection bits; the up bit is kept. */
    public static int rotateFaces(int faces, int quarterTurns) {
        int turns = quarterTurns & 3;
        int horizontal = faces & 15;
        // This is a 4-bit left rotation, matching face(facing) = 1 << facing, so it agrees with
        // rotateFacing. For example, FACE_WEST (8) after one turn gives 16 & 15 | 8 >> 3 = 1,
        // which is FACE_NORTH. With 0 turns the right shift is by 4 and yields 0.
        int rotated = ((horizontal << turns) | (horizontal >> (4 - turns))) & 15;
        return rotated | (faces & FACE_UP);
    }
}
