// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Redstone power read from the blocks around a position. */
public interface SignalGetter extends BlockGetter {
    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(direction), direction));
            if (best >= 15) break;
        }
        return best;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        // The conductor test here is a full collision box; the game asks isRedstoneConductor,
        // which a block can turn off even when its shape is full.
        return state.isCollisionShapeFullBlock(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) break;
        }
        return best;
    }
}
