// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

/** Height lookups; the stand-in scans the column instead of keeping a map. */
public final class Heightmap {
    private Heightmap() {
    }

    /**
     * The game reads a stored blocks-motion flag; here a non-air state with a collision shape at
     * an empty origin blocks.
     */
    private static boolean blocksMotion(BlockState state) {
        return !state.isAir() && !state.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                net.minecraft.core.BlockPos.ZERO).isEmpty();
    }

    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", state -> !state.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", state -> !state.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", Heightmap::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", Heightmap::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", state -> blocksMotion(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                state -> (blocksMotion(state) || !state.getFluidState().isEmpty())
                        && !(state.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock));

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        /**
         * Lower-cases the key, which the game keeps upper case.
         */
        @Override
        public String getSerializedName() {
            return serializationKey.toLowerCase(java.util.Locale.ROOT);
        }
    }
}
