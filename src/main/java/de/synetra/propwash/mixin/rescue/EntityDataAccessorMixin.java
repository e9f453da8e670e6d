/*
 * Before /data writes a tag into an entity, runs HomePoints.prepareEdit on that tag when the
 * entity is a quadcopter; other entities pass through untouched. The handler declares
 * CommandSyntaxException, so an error thrown by prepareEdit leaves setData before the tag is
 * applied and reaches the command.
 */
package de.synetra.propwash.mixin.rescue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.rescue.HomePoints;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.commands.data.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Checks a drone's HomePoint before an NBT edit (/data) is loaded into the drone. */
@Mixin(EntityDataAccessor.class)
public abstract class EntityDataAccessorMixin {
    /**
     * The entity this accessor edits.
     */
    @Shadow @Final private Entity entity;

    @Inject(method = "setData", at = @At("HEAD"))
    private void propwash$prepareHomePoint(CompoundTag tag, CallbackInfo ci) throws CommandSyntaxException {
        // The pattern match both filters out other entities and gives the typed drone to the
        // helper.
        if (entity instanceof QuadcopterEntity drone) {
            HomePoints.prepareEdit(drone, tag);
        }
    }
}
