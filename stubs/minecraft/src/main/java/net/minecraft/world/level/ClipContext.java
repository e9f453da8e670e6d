// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A ray from one point to another, and which block and fluid shapes it stops at. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getTo() {
        return to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        if (!fluid.canPick(state)) return Shapes.empty();
        return Shapes.box(0.0, 0.0, 0.0, 1.0, state.getHeight(level, pos), 1.0);
    }

    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);
    }

    public enum Block implements ShapeGetter {
        COLLIDER((state, level, pos, ctx) -> state.getCollisionShape(level, pos, ctx)),
        OUTLINE((state, level, pos, ctx) -> state.getShape(level, pos, ctx)),
        VISUAL((state, level, pos, ctx) -> state.getVisualShape(level, pos, ctx)),
        /**
         * FALLDAMAGE_RESETTING returns the collision shape in this stub. In the game it gives a
         * full block for blocks tagged as fall-damage resetting, and an empty shape for all other
         * blocks.
         */
        FALLDAMAGE_RESETTING((state, level, pos, ctx) -> state.getCollisionShape(level, pos, ctx));

        private final ShapeGetter shapeGetter;

        Block(ShapeGetter shapeGetter) {
            this.shapeGetter = shapeGetter;
        }

        @Override
        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapeGetter.get(state, level, pos, context);
        }
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(net.minecraft.tags.FluidTags.WATER);
            };
        }
    }
}
