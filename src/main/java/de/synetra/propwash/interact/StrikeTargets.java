package de.synetra.propwash.interact;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Target validity: only valid living bodies can be struck, and the piloting body is never
 * one of them.
 */
public final class StrikeTargets {

    private StrikeTargets() {}

    public static boolean solid(Entity entity, UUID pilotBody) {
        // The pattern rejects non-living entities and null. A null pilotBody excludes nobody,
        // since equals(null) is false.
        return entity instanceof LivingEntity living
                && valid(living)
                && !living.getUUID().equals(pilotBody);
    }

    /**
     * Alive, present, not spectating, and not an armor stand. Armor stands are living
     * entities, but not strike targets.
     */
    public static boolean valid(LivingEntity entity) {
        // Every condition must hold; dead, removed, spectating or armor-stand entities are never
        // struck.
        return entity.isAlive()
                && !entity.isRemoved()
                && !entity.isSpectator()
                && !(entity instanceof ArmorStand);
    }
}
