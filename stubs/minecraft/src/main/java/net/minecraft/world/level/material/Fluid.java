// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind; the empty fluid has no legacy block. */
public class Fluid {
    private final FluidState defaultState;
    private final FluidState sourceState;
    private final java.util.function.Supplier<BlockState> legacyBlock;

    protected Fluid(java.util.function.Supplier<BlockState> legacyBlock) {
        this.legacyBlock = legacyBlock;
        this.sourceState = new FluidState(this, 8, true);
        this.defaultState = this.sourceState;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /**
     * The falling flag is ignored and the single source state is returned; in the game the
     * returned state carries the flag.
     */
    public FluidState getSource(boolean falling) {
        return sourceState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    @SuppressWarnings("deprecation")
    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return legacyBlock.get();
    }

    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return state.getOwnHeight();
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }
}
