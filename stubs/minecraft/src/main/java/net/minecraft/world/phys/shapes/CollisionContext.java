// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

/** Who is asking for a collision shape. */
public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** The entity the shape is for, null for the empty context. */
    @Nullable Entity getEntity();

    /** True when the entity's feet are above the shape's top at {@code pos}. */
    default boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean canAscend) {
        Entity entity = getEntity();
        return entity != null && !shape.isEmpty() && entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }
}
