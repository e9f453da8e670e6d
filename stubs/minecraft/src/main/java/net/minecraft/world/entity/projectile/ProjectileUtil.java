// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Ray tests against entities. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in {@code area} matching {@code filter} whose box (inflated by {@code margin}) the segment crosses. */
    public static @Nullable EntityHitResult getEntityHitResult(Level level, @Nullable Entity source, Vec3 from, Vec3 to,
                                                               AABB area, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity entity : level.getEntities(source, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(margin);
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isPresent()) {
                double dist = from.distanceToSqr(hit.get());
                if (dist < best) {
                    best = dist;
                    result = new EntityHitResult(entity, hit.get());
                }
            }
        }
        return result;
    }
}
