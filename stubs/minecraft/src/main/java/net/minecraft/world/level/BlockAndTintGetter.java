// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Blocks plus light: sky light is full where nothing above blocks the sky, block light is the emission. */
public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = getLightEmission(pos);
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            best = Math.max(best, getLightEmission(pos.relative(direction)) - 1);
        }
        return Math.max(0, best);
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    default boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
        for (; cursor.getY() <= getMaxY(); cursor.move(0, 1, 0)) {
            if (getBlockState(cursor).canOcclude() || !getFluidState(cursor).isEmpty()) return false;
        }
        return true;
    }
}
