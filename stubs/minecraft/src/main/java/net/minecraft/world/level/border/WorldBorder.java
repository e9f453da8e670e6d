// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A square border around a centre. */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    /**
     * No method here moves the centre, so it stays at 0,0 and the border runs from -size/2 to
     * size/2; the game's WorldBorder can move it with setCenter.
     */
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = Math.max(1.0, Math.min(MAX_SIZE, size));
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -MAX_SIZE / 2);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -MAX_SIZE / 2);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, MAX_SIZE / 2);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, MAX_SIZE / 2);
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(Vec3 pos) {
        return isWithinBounds(pos.x, pos.z);
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1.0, pos.getMaxBlockZ() + 1.0);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F);
    }

    public boolean isWithinBounds(double x, double z) {
        return isWithinBounds(x, z, x, z);
    }

    public boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return minX >= getMinX() && maxX <= getMaxX() && minZ >= getMinZ() && maxZ <= getMaxZ();
    }
}
