// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** 16x16x16 block states; a section of air holds no array until its first other block. */
public class LevelChunkSection {
    public static final int SECTION_WIDTH = 16;
    public static final int SECTION_SIZE = 4096;

    private BlockState @Nullable [] states;
    private int nonAir;

    public LevelChunkSection() {
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state == Blocks.AIR.defaultBlockState()) return state;
            states = new BlockState[SECTION_SIZE];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return old;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
        // Ignores the threading flag; the game's section locks its container when the flag is
        // true.
        return setBlockState(x, y, z, state);
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Tests all 4096 states exactly, where the game tests only its palette, which may still
        // hold states no longer placed.
        if (states == null) return predicate.test(Blocks.AIR.defaultBlockState());
        for (BlockState state : states) {
            if (predicate.test(state)) return true;
        }
        return false;
    }
}
