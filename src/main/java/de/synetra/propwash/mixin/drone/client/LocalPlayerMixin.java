/*
 * Two hooks on the local player share one test, PilotBody.idle. While it holds, the input read
 * during tick is cleared right after ClientInput.tick, and position packets are skipped unless
 * PilotBody allows reporting.
 */
package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.PilotBody;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The pilot body takes no movement input and reports its position only with its surroundings loaded. */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    /**
     * Injected just after input is polled, so the rest of tick moves the player with the cleared
     * input.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;tick()V",
            shift = At.Shift.AFTER))
    private void propwash$idleBody(CallbackInfo ci) {
        if (PilotBody.idle(this)) {
            PilotBody.clearInput((LocalPlayer) (Object) this);
        }
    }

    /**
     * Cancelling at HEAD skips the whole send for this call.
     */
    @Inject(method = "sendPosition", at = @At("HEAD"), cancellable = true)
    private void propwash$reportPosition(CallbackInfo ci) {
        // Both conditions must hold to cancel; a body that is not idle is never stopped by this
        // hook.
        if (PilotBody.idle(this) && !PilotBody.reportsPosition((LocalPlayer) (Object) this)) {
            ci.cancel();
        }
    }
}
