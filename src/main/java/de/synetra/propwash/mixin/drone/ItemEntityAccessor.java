/*
 * Mixin accessor reading an item entity's private target UUID; the value may be null, so callers
 * must handle a missing target.
 */
package de.synetra.propwash.mixin.drone;

import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemEntity.class)
public interface ItemEntityAccessor {
    @Accessor("target")
    @Nullable UUID propwash$target();
}
