package de.synetra.propwash.drone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/** Mutation-free height of the water surface at a local drone point. */
public final class WaterSurface {

    public static final int MAX_SCAN = 16;

    private WaterSurface() {
    }

    /**
     * Height of the water surface relative to y, or negative infinity when the
     * chunk is unloaded, the point is outside the build height, or there is no
     * water at the point or directly below it. Scans upward at most MAX_SCAN
     * blocks.
     */
    public static double relative(Level level, double x, double y, double z) {
        // Checked before any block read, so an unloaded chunk is never read.
        if (!level.hasChunk(SectionPos.posToSectionCoord(x), SectionPos.posToSectionCoord(z))) {
            return Double.NEGATIVE_INFINITY;
        }
        BlockPos point = BlockPos.containing(x, y, z);
        if (level.isOutsideBuildHeight(point)) return Double.NEGATIVE_INFINITY;
        // A point just above the water measures against the block below. The result is then zero
        // or negative, the surface sitting at or below y.
        if (!water(level.getFluidState(point))) {
            BlockPos under = point.below();
            FluidState surface = level.getFluidState(under);
            return water(surface)
                    ? under.getY() + surface.getHeight(level, under) - y
                    : Double.NEGATIVE_INFINITY;
        }
        BlockPos.MutableBlockPos pos = point.mutable();
        // Climbs while the block above is still water. The surface is that top block's y plus its
        // fluid height.
        for (int i = 0; i < MAX_SCAN; i++) {
            FluidState state = level.getFluidState(pos);
            BlockPos above = pos.above();
            // The top of the build height ends the climb as a surface.
            if (level.isOutsideBuildHeight(above) || !water(level.getFluidState(above))) {
                return pos.getY() + state.getHeight(level, pos) - y;
            }
            pos.move(0, 1, 0);
        }
        // Scan exhausted. Starting at y = 60.5 in deep water, the loop ends at block 76 and
        // returns 15.5, a lower bound on the true surface.
        return pos.getY() - y;
    }

    private static boolean water(FluidState state) {
        return !state.isEmpty() && state.is(FluidTags.WATER);
    }
}
