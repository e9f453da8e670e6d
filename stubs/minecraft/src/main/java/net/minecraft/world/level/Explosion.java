// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** An explosion as seen by the things it may affect. */
public interface Explosion {
    Vec3 center();

    float radius();

    @Nullable Entity getDirectSourceEntity();

    default boolean canTriggerBlocks() {
        return true;
    }

    default boolean shouldAffectBlocklikeEntities() {
        return true;
    }
}
