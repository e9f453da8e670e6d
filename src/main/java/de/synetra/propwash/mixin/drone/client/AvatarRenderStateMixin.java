/*
 * Gives every avatar render state its own item render slot by implementing the remote-hold
 * interface, so renderers can fill and read it through that interface.
 */
package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.RemoteHoldAccess;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Adds a render-state slot for the remote held by the avatar. */
@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateMixin implements RemoteHoldAccess {
    @Unique
    private final ItemStackRenderState propwash$remoteHold = new ItemStackRenderState();

    @Override
    public ItemStackRenderState propwash$remoteHold() {
        return propwash$remoteHold;
    }
}
