package de.synetra.propwash.rescue;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Ordnet einen Blockzustand für die Landeplatzsuche ein: Luft, Wasser, Lava,
 * Gefahr, Laub oder fester Boden. Server und Client teilen diese eine Regel.
 */
public final class RescueBlocks {

    private RescueBlocks() {
    }

    /** Was der Block an {@code pos} für eine landende Drohne ist. */
    public static Ground classify(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return Ground.NONE;
        }
        // The fluid is checked before any shape, so a waterlogged block counts as water.
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            if (fluid.is(FluidTags.LAVA)) {
                return Ground.LAVA;
            }
            if (fluid.is(FluidTags.WATER)) {
                return Ground.WATER;
            }
        }
        // Hazards come before the shape test: fire has no collision shape and would otherwise read
        // as open air that the scan passes through.
        if (hazard(state)) {
            return Ground.HAZARD;
        }
        // Leaves carry a full collision shape but are no place to set down.
        if (state.is(BlockTags.LEAVES)) {
            return Ground.FOLIAGE;
        }
        // Blocks without a collision shape (grass, flowers, torches) are flown through like air.
        return state.getCollisionShape(level, pos).isEmpty() ? Ground.NONE : Ground.SOLID;
    }

    /** Blocks that hurt whatever touches or lands on them. */
    private static boolean hazard(BlockState state) {
        // An unlit campfire is harmless, so only a burning one counts.
        return state.is(BlockTags.FIRE)
                || CampfireBlock.isLitCampfire(state)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW);
    }
}
