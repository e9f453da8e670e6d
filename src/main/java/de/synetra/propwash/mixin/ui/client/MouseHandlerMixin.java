package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.ui.client.theme.TooltipScroll;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    // The wheel scrolls a tooltip too tall for the screen instead of the screen below it.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void propwash$tooltipScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (TooltipScroll.scroll(yOffset)) {
            ci.cancel();
        }
    }
}
