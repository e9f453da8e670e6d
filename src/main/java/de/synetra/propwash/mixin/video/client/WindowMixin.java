/*
 * Records a nanosecond timestamp in VideoState each time the window's display update returns,
 * marking when a rendered frame was shown.
 */
package de.synetra.propwash.mixin.video.client;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.video.client.VideoState;

import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class WindowMixin {
    // The frame is on screen once the window has shown it.
    @Inject(method = "updateDisplay", at = @At("RETURN"))
    private void propwash$presented(CallbackInfo ci) {
        // Taken at RETURN, so the time comes after all of updateDisplay's work.
        VideoState.INSTANCE.presented(Util.getNanos());
    }
}
