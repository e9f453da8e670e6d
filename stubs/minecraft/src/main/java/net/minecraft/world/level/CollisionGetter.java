// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Box collisions against block shapes (and, in levels, entities). */
public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    @Nullable BlockGetter getChunkForCollisions(int chunkX, int chunkZ);

    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        // This stub returns an empty list by default. In the game this method has no default body,
        // and each level supplies the entity shapes.
        return List.of();
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(@Nullable Entity entity, AABB box) {
        // The world border is ignored here. In the game, when an entity is given, a border shape
        // that overlaps the box also counts as a collision.
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }

    default boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    /** The block shapes (placed in the world) that overlap the box. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> found = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = Mth.floor(box.minX - 1.0E-7) - 1;
        int x1 = Mth.floor(box.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(box.minY - 1.0E-7) - 1;
        int y1 = Mth.floor(box.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(box.minZ - 1.0E-7) - 1;
        int z1 = Mth.floor(box.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockGetter chunk = getChunkForCollisions(x >> 4, z >> 4);
                if (chunk == null) continue;
                for (int y = Math.max(y0, getMinY()); y <= Math.min(y1, getMaxY()); y++) {
                    pos.set(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) continue;
                    VoxelShape placed = shape.move(pos);
                    for (AABB part : placed.toAabbs()) {
                        if (part.intersects(box)) {
                            found.add(placed);
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }
}
