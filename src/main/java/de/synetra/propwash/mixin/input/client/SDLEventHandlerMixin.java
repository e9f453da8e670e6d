/*
 * Taps SDL input handling to feed the transmitter input. Mouse motion and wheel events go to the
 * mouse capture before vanilla handles them, and when each poll pass ends the transmitter input
 * closes its frame. Only the wheel hook can stop an event from reaching vanilla.
 */
package de.synetra.propwash.mixin.input.client;

import com.mojang.blaze3d.platform.SDLEventHandler;

import de.synetra.propwash.input.client.MouseCapture;
import de.synetra.propwash.input.client.TransmitterInput;

import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.sdl.SDL_MouseMotionEvent;
import org.lwjgl.sdl.SDL_MouseWheelEvent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SDLEventHandler.class)
public abstract class SDLEventHandlerMixin {
    @Inject(method = "pollEvents", at = @At("TAIL"))
    private void propwash$afterPollEvents(CallbackInfo ci) {
        // Finish the captured input frame once all events have been polled.
        TransmitterInput.INSTANCE.onFrame();
    }

    @Inject(method = "handleMouseMotionEvent", at = @At("HEAD"))
    private void propwash$mouseMotion(SDL_Event event, CallbackInfo ci) {
        SDL_MouseMotionEvent motion = event.motion();
        // The capture receives the relative deltas along with the timestamp, window and device
        // IDs; this hook never cancels, so vanilla motion handling still runs.
        MouseCapture.INSTANCE.onMotion(motion.timestamp(), motion.windowID(), motion.which(), motion.xrel(), motion.yrel());
    }

    @Inject(method = "handleMouseWheelEvent", at = @At("HEAD"), cancellable = true)
    private void propwash$mouseWheel(SDL_Event event, CallbackInfo ci) {
        SDL_MouseWheelEvent wheel = event.wheel();
        // Direction 1 marks a flipped wheel.
        if (MouseCapture.INSTANCE.onWheel(wheel.windowID(), wheel.y(), wheel.direction() == 1)) {
            // A true result means the capture used the scroll, so vanilla wheel handling is
            // skipped.
            ci.cancel();
        }
    }
}
