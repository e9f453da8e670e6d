// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.dimension;

/** The fixed traits of a dimension. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, double coordinateScale, int minY, int height,
                            int logicalHeight, float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, 1.0, -64, 384, 384, 0.0F);
    public static final DimensionType NETHER = new DimensionType(false, true, 8.0, 0, 256, 128, 0.1F);
    public static final DimensionType END = new DimensionType(false, false, 1.0, 0, 256, 256, 0.0F);
}
