package de.synetra.propwash.bando.plan;

/**
 * A plan placed in the world: the plan's local frame turned by quarter turns
 * about the vertical axis, with the origin at the minimum world corner of the
 * turned box.
 */
public record BandoTransform(int originX, int originY, int originZ, int turns,
                             int sizeX, int sizeZ) {

    public BandoTransform {
        // Normalised to 0..3, so -1 becomes 3 and 5 becomes 1; the switches below rely on that.
        turns = Math.floorMod(turns, 4);
    }

    /** The transform centring {@code plan} on {@code centerX/centerZ}, at {@code originY}. */
    public static BandoTransform centered(BandoPlan plan, int turns, int centerX, int originY, int centerZ) {
        int t = Math.floorMod(turns, 4);
        // Odd turns swap the widths of the turned box.
        int wx = (t & 1) == 0 ? plan.sizeX() : plan.sizeZ();
        int wz = (t & 1) == 0 ? plan.sizeZ() : plan.sizeX();
        // Example: width 15 gives origin center - 7, so the centre is local 7; width 16 puts it on
        // local 8.
        return new BandoTransform(centerX - wx / 2, originY, centerZ - wz / 2, t,
                plan.sizeX(), plan.sizeZ());
    }

    /** The transformed footprint width on X. */
    public int widthX() {
        return (turns & 1) == 0 ? sizeX : sizeZ;
    }

    /** The transformed footprint width on Z. */
    public int widthZ() {
        return (turns & 1) == 0 ? sizeZ : sizeX;
    }

    public int worldX(int x, int z) {
        // Each case keeps the result within originX to originX + widthX - 1. Example, turn 1:
        // local (x, z) maps to (sizeZ - 1 - z, x).
        return originX + switch (turns) {
            case 1 -> sizeZ - 1 - z;
            case 2 -> sizeX - 1 - x;
            case 3 -> z;
            default -> x;
        };
    }

    public int worldZ(int x, int z) {
        return originZ + switch (turns) {
            case 1 -> x;
            case 2 -> sizeZ - 1 - z;
            case 3 -> sizeX - 1 - x;
            default -> z;
        };
    }

    public int worldY(int y) {
        return originY + y;
    }

    /** The local X of a world position — the inverse of {@link #worldX}. */
    public int localX(int worldX, int worldZ) {
        int rx = worldX - originX;
        int rz = worldZ - originZ;
        // Turn 1 maps worldX to sizeZ - 1 - z and worldZ to x, so x is just rz.
        return switch (turns) {
            case 1 -> rz;
            case 2 -> sizeX - 1 - rx;
            case 3 -> sizeX - 1 - rz;
            default -> rx;
        };
    }

    /** The local Z of a world position — the inverse of {@link #worldZ}. */
    public int localZ(int worldX, int worldZ) {
        int rx = worldX - originX;
        int rz = worldZ - originZ;
        return switch (turns) {
            case 1 -> sizeZ - 1 - rx;
            case 2 -> sizeZ - 1 - rz;
            case 3 -> rx;
            default -> rz;
        };
    }
}
