/*
 * Fires the client FRAME_START event at the very start of each GameRenderer.render call, giving
 * every listener the Minecraft instance and this frame's delta tracker. The injection never
 * cancels, so vanilla rendering then runs unchanged.
 */
package de.synetra.propwash.mixin.core.client;

import de.synetra.propwash.core.client.ClientBus;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    // Every frame starts here, before the camera is placed and the level is drawn.
    @Inject(method = "render", at = @At("HEAD"))
    private void propwash$frameStart(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientBus.FRAME_START.fire(l -> l.onFrame(minecraft, deltaTracker));
    }
}
