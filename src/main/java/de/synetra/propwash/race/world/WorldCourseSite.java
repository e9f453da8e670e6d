package de.synetra.propwash.race.world;

/**
 * Where a course was built and which way it faces, derived from a placed gate: an origin and a number of
 * quarter turns.
 */
public record WorldCourseSite(int originX, int originY, int originZ, int quarterTurns) {
    public WorldCourseSite {
        // Normalized so equal sites compare and key alike: -1 becomes 3, 5 becomes 1.
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    /** Quarter turns a structure is rotated by, given the yaw it was built at and the yaw it stands at now. */
    public static int quarterTurns(float localYaw, float worldYaw) {
        // Rounds to the nearest quarter turn. Local 0 and world 100 give 100/90 = 1.11, so 1 turn.
        // World -90 gives -1, so 3.
        return Math.floorMod(Math.round((worldYaw - localYaw) / 90.0f), 4);
    }

    /** Rotates a local entity position by whole turns. */
    public static double[] rotateEntity(double x, double y, double z, int quarterTurns) {
        return switch (Math.floorMod(quarterTurns, 4)) {
            // The 1 offsets keep an entity inside the rotated image of its block. (0.5, y, 0.5)
            // maps to itself for every turn, just as rotateBlock maps block (0, y, 0) to itself.
            case 1 -> new double[] {1 - z, y, x};
            case 2 -> new double[] {1 - x, y, 1 - z};
            case 3 -> new double[] {z, y, 1 - x};
            default -> new double[] {x, y, z};
        };
    }

    /** Rotates a local block position by whole turns. */
    public static int[] rotateBlock(int x, int y, int z, int quarterTurns) {
        return switch (Math.floorMod(quarterTurns, 4)) {
            // Rotates about the block origin: one turn maps (1, 0, 0) to (0, 0, 1).
            case 1 -> new int[] {-z, y, x};
            case 2 -> new int[] {-x, y, -z};
            case 3 -> new int[] {z, y, -x};
            default -> new int[] {x, y, z};
        };
    }

    /** Solves the structure's origin from one matched gate. */
    public static WorldCourseSite locate(
            double localX, double localY, double localZ, float localYaw,
            double worldX, double worldY, double worldZ, float worldYaw) {
        int turns = quarterTurns(localYaw, worldYaw);
        double[] rotated = rotateEntity(localX, localY, localZ, turns);
        // Rounding each axis gives an integer origin even when the gate's world position carries
        // fractional drift.
        return new WorldCourseSite(
                (int) Math.round(worldX - rotated[0]),
                (int) Math.round(worldY - rotated[1]),
                (int) Math.round(worldZ - rotated[2]),
                turns);
    }

    public int[] blockToWorld(int localX, int localY, int localZ) {
        int[] r = rotateBlock(localX, localY, localZ, quarterTurns);
        return new int[] {originX + r[0], originY + r[1], originZ + r[2]};
    }

    public double[] entityToWorld(double localX, double localY, double localZ) {
        double[] r = rotateEntity(localX, localY, localZ, quarterTurns);
        return new double[] {originX + r[0], originY + r[1], originZ + r[2]};
    }

    /**
     * Sorted ground heights are acceptable when their spread is at most {@code maxSlope} and they lie
     * strictly between {@code minY} and {@code maxY}.
     */
    public static boolean acceptable(int[] groundHeights, int maxSlope, int minY, int maxY) {
        // Empty input is rejected. The array must be sorted, because the first and last entries
        // are read as lowest and highest.
        if (groundHeights.length == 0) return false;
        int lowest = groundHeights[0];
        int highest = groundHeights[groundHeights.length - 1];
        return highest - lowest <= maxSlope && lowest > minY && highest < maxY;
    }

    /** Stable identity for the course, independent of which of its gates reported it. */
    public String key() {
        // Only the origin forms the key, so the quarter turns do not change a course's identity.
        return originX + "," + originY + "," + originZ;
    }
}
