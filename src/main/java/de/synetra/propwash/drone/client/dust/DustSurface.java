package de.synetra.propwash.drone.client.dust;

import de.synetra.propwash.drone.dust.DustModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Scans the block column under the rotor for what the jet hits: the nearest surface top, the
 * material behind it, and its colour.
 *
 * <p>Water counts by its fluid surface; any other fluid, leaves and unloaded chunks end the scan
 * with no ground.  Blocks without a collision shape are skipped, except snow.</p>
 */
public final class DustSurface {

    /** What the column found: where the jet lands and what it lands in. */
    public record Ground(DustModel.Surface surface, double top, DustModel.Material material, int color) {

        /**
         * Negative infinity puts any real surface above it. Its material and colour carry no
         * meaning.
         */
        public static final Ground NONE = new Ground(DustModel.Surface.NONE, Double.NEGATIVE_INFINITY, DustModel.Material.HARD, 0);
    }

    private DustSurface() { }

    /**
     * Scans downward from {@code y} to {@code y - depth} in the block column at {@code (x, z)}.
     * Returns {@link Ground#NONE} when nothing is found or the first surface lies below
     * {@code y - depth}.
     */
    public static Ground probe(
            final Level level, final double x, final double y, final double z,
            final double depth, final BlockPos.MutableBlockPos cursor) {
        // The negated check rejects negative and NaN depth alike. Non-finite coordinates would
        // make the block floors meaningless.
        if (!(depth >= 0.0) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return Ground.NONE;
        }
        final double foot = y - depth;
        final int bx = Mth.floor(x);
        final int bz = Mth.floor(z);
        final int floorY = Mth.floor(foot);

        // Inclusive of the foot's block. Example: y 70.3 and depth 2.5 give foot 67.8, so blocks
        // 70 down to 67 are scanned.
        for (int by = Mth.floor(y); by >= floorY; by--) {
            cursor.set(bx, by, bz);
            // An unloaded block ends the scan instead of passing as air, so dust never lands on
            // ground that has not loaded.
            if (!level.isLoaded(cursor)) {
                return Ground.NONE;
            }
            final BlockState state = level.getBlockState(cursor);
            if (state.isAir()) {
                continue;
            }
            final FluidState fluid = state.getFluidState();
            // The fluid is checked before any shape, so a waterlogged block counts as water.
            if (!fluid.isEmpty()) {
                if (!fluid.is(FluidTags.WATER)) {
                    return Ground.NONE;                 // any other fluid: no effect
                }
                // getHeight is the fluid's fill of this block, so flowing water sits lower than a
                // full block.
                final double waterTop = by + fluid.getHeight(level, cursor);
                if (waterTop < foot) {
                    return Ground.NONE;                 // water surface below the probed range
                }
                return new Ground(DustModel.Surface.WATER, waterTop, DustModel.Material.HARD, 0xE4EEF8);
            }
            if (state.is(BlockTags.LEAVES)) {
                return Ground.NONE;
            }
            final double top;
            if (state.getBlock() instanceof SnowLayerBlock) {
                // Snow layers: height in eighths straight off the LAYERS property.
                top = by + state.getValue(SnowLayerBlock.LAYERS) / 8.0;
            } else {
                final VoxelShape collision = state.getCollisionShape(level, cursor);
                // Snow blocks count as ground even without a collision shape.
                final boolean snow = state.is(BlockTags.SNOW);
                if (collision.isEmpty() && !snow) {
                    continue;                           // non-colliding decoration keeps the scan going
                }
                final VoxelShape outline = state.getShape(level, cursor);
                // Empty shapes contribute no height.
                final double collisionTop = collision.isEmpty() ? 0.0 : collision.max(Direction.Axis.Y);
                final double outlineTop = outline.isEmpty() ? 0.0 : outline.max(Direction.Axis.Y);
                // The higher of the collision and outline tops wins. If both are empty, as for a
                // shapeless snow block, the full block height 1.0 is used.
                final double thickness = Math.max(collisionTop, outlineTop);
                top = by + (thickness > 0.0 ? thickness : 1.0);
            }
            // Only possible in the lowest scanned block, e.g. foot 67.8 with a slab topping out at
            // 67.5.
            if (top < foot) {
                return Ground.NONE;                     // surface below the probed range
            }
            final DustModel.Material material = material(state);
            return new Ground(DustModel.Surface.SOLID, top, material,
                    DustModel.color(state.getMapColor(level, cursor).col, material));
        }
        return Ground.NONE;
    }

    /**
     * The block's coarse material class for the dust model.
     *
     * <p>Tags and specific blocks are checked first; the sound type is the fallback for
     * everything else.</p>
     */
    public static DustModel.Material material(final BlockState state) {
        // Order matters: the snow tag makes a block LOOSE before the ice check is reached.
        if (state.is(BlockTags.SAND) || state.is(BlockTags.SNOW)
                || state.is(BlockTags.CONCRETE_POWDERS) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SUSPICIOUS_GRAVEL)) {
            return DustModel.Material.LOOSE;
        }
        if (state.is(BlockTags.ICE)) {
            return DustModel.Material.SLICK;
        }
        if (state.is(BlockTags.DIRT) || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) {
            return DustModel.Material.SOIL;
        }
        // The sound type classes blocks that none of the tags or block checks above match.
        final SoundType sound = state.getSoundType();
        if (sound == SoundType.SAND || sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW
                || sound == SoundType.SUSPICIOUS_SAND || sound == SoundType.SUSPICIOUS_GRAVEL
                || sound == SoundType.SOUL_SAND) {
            return DustModel.Material.LOOSE;
        }
        if (sound == SoundType.GRAVEL || sound == SoundType.ROOTED_DIRT || sound == SoundType.SOUL_SOIL) {
            return DustModel.Material.SOIL;
        }
        if (sound == SoundType.GRASS || sound == SoundType.WET_GRASS || sound == SoundType.MOSS
                || sound == SoundType.MOSS_CARPET || sound == SoundType.NYLIUM) {
            return DustModel.Material.COVERED;
        }
        if (sound == SoundType.GLASS) {
            return DustModel.Material.SLICK;
        }
        return DustModel.Material.HARD;
    }
}
