package de.synetra.propwash.guide.client.training;

import de.synetra.propwash.guide.training.Placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads the level's collision shapes and fluids for placement checks. */
final class LevelTerrain implements Placement.Terrain {

    private final Level level;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    // The last probed cell, so asking for its bottom and then its top reads the block only once.
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;
    private int cachedZ = Integer.MIN_VALUE;
    private double low = Double.NaN;
    private double high = Double.NaN;

    LevelTerrain(Level level) {
        this.level = level;
    }

    @Override
    public boolean loaded(int x, int z) {
        return level.hasChunkAt(x, z);
    }

    @Override
    public double solidBottom(int x, int y, int z) {
        probe(x, y, z);
        return low;
    }

    @Override
    public double solidTop(int x, int y, int z) {
        probe(x, y, z);
        return high;
    }

    /**
     * Caches one cell. Both heights stay NaN when nothing is solid there: outside build height, or
     * an empty collision shape.
     */
    private void probe(int x, int y, int z) {
        if (x == cachedX && y == cachedY && z == cachedZ) {
            return;
        }
        // Stored before the early returns, so an empty result is cached as well and is not probed
        // again.
        cachedX = x;
        cachedY = y;
        cachedZ = z;
        low = Double.NaN;
        high = Double.NaN;
        if (level.isOutsideBuildHeight(y)) {
            return;
        }
        pos.set(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            // A fluid counts as solid from the cell's floor up to its surface height, at least 0.1.
            low = 0.0;
            high = Math.max(0.1, state.getFluidState().getHeight(level, pos));
            return;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return;
        }
        // Heights are block-local, so a full block gives 0 and 1.
        low = shape.min(Direction.Axis.Y);
        high = shape.max(Direction.Axis.Y);
    }
}
