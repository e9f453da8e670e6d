// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Reads blocks, fluids and block entities by position; traces rays through them. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        return entity != null && entity.getType() == type ? Optional.of((T) entity) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /** Walks the blocks the ray passes, nearest first, and returns the first block or fluid shape hit. */
    default BlockHitResult clip(ClipContext context) {
        // Unlike the game, which returns a miss at once when from equals to, this walk still tests
        // the starting block, and after 100000 cells it stops and reports a miss.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z));
        int endX = Mth.floor(to.x);
        int endY = Mth.floor(to.y);
        int endZ = Mth.floor(to.z);
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / delta.x;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / delta.y;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / delta.z;
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0 - Mth.frac(from.x) : Mth.frac(from.x));
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0 - Mth.frac(from.y) : Mth.frac(from.y));
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0 - Mth.frac(from.z) : Mth.frac(from.z));
        int guard = 0;
        while (guard++ < 100000) {
            BlockHitResult hit = clipAt(context, pos);
            if (hit != null) return hit;
            if (pos.getX() == endX && pos.getY() == endY && pos.getZ() == endZ) break;
            if (tMaxX > 1.0 && tMaxY > 1.0 && tMaxZ > 1.0) break;
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    pos.move(stepX, 0, 0);
                    tMaxX += tDeltaX;
                } else {
                    pos.move(0, 0, stepZ);
                    tMaxZ += tDeltaZ;
                }
            } else if (tMaxY < tMaxZ) {
                pos.move(0, stepY, 0);
                tMaxY += tDeltaY;
            } else {
                pos.move(0, 0, stepZ);
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    private @Nullable BlockHitResult clipAt(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        // The block hit comes from the context's block shape alone; the game also clips the
        // block's interaction shape and, when that is hit strictly closer, reports the interaction
        // shape's face instead.
        BlockHitResult block = clipShape(context.getFrom(), context.getTo(), pos, context.getBlockShape(state, this, pos));
        BlockHitResult liquid = clipShape(context.getFrom(), context.getTo(), pos, context.getFluidShape(fluid, this, pos));
        if (block == null) return liquid;
        if (liquid == null) return block;
        return context.getFrom().distanceToSqr(block.getLocation()) <= context.getFrom().distanceToSqr(liquid.getLocation())
                ? block : liquid;
    }

    /** The nearest hit of the segment on a shape placed at pos, or null. */
    static @Nullable BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        if (shape.isEmpty()) return null;
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            // A segment starting inside a box gives an inside hit located exactly at from; the
            // game instead tests and reports a point a thousandth of the way along the segment and
            // gives null for a near-zero-length segment.
            if (box.contains(from)) {
                return new BlockHitResult(from, Direction.getApproximateNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos.immutable(), true);
            }
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) {
                best = hit.get();
                bestBox = box;
            }
        }
        if (best == null) return null;
        return new BlockHitResult(best, face(bestBox, best, to.subtract(from)), pos.immutable(), false);
    }

    /** The face of the box the ray entered through. */
    private static Direction face(AABB box, Vec3 hit, Vec3 dir) {
        double eps = 1.0E-6;
        if (dir.x > 0 && Math.abs(hit.x - box.minX) < eps) return Direction.WEST;
        if (dir.x < 0 && Math.abs(hit.x - box.maxX) < eps) return Direction.EAST;
        if (dir.y > 0 && Math.abs(hit.y - box.minY) < eps) return Direction.DOWN;
        if (dir.y < 0 && Math.abs(hit.y - box.maxY) < eps) return Direction.UP;
        if (dir.z > 0 && Math.abs(hit.z - box.minZ) < eps) return Direction.NORTH;
        if (dir.z < 0 && Math.abs(hit.z - box.maxZ) < eps) return Direction.SOUTH;
        return Direction.getApproximateNearest(-dir.x, -dir.y, -dir.z);
    }
}
