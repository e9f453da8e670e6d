// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Finds entities by box and kind. */
public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(clazz), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, entity -> !entity.isSpectator());
    }

    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        // There is no size check here. The game returns no shapes at once when the box is smaller
        // than 1.0E-7, before it queries any entities.
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), e -> true)) {
            if (other.canBeCollidedWith(entity)) {
                shapes.add(Shapes.create(other.getBoundingBox()));
            }
        }
        return shapes;
    }

    default @Nullable Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (uuid.equals(player.getUUID())) return player;
        }
        return null;
    }
}
