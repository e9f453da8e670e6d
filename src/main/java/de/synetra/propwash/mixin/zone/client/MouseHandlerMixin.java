/*
 * Gives the zone editor the first look at each scroll event. When ZoneEditor.onScroll returns
 * true, vanilla onScroll is cancelled at its start, so the hotbar does not move.
 */
package de.synetra.propwash.mixin.zone.client;

import de.synetra.propwash.zone.client.ZoneEditor;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    // The wheel edits the zone instead of switching the hotbar slot.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void propwash$zoneEditorScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Both offsets go to the editor, even though the hotbar only reacts to one.
        if (ZoneEditor.onScroll(window, xOffset, yOffset)) {
            ci.cancel();
        }
    }
}
