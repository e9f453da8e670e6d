package de.synetra.propwash.mixin.drone.client;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter only, for the client input's move vector. */
@Mixin(ClientInput.class)
public interface ClientInputAccessor {
    /**
     * Overwrites the whole move vector in one assignment; nothing is merged with the current
     * value.
     */
    @Accessor("moveVector")
    void propwash$setMoveVector(Vec2 moveVector);
}
