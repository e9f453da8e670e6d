/*
 * Gives the gate editor the first look at each scroll event. When GateEditor.onScroll returns
 * true, vanilla onScroll is cancelled at its start, so the hotbar does not move.
 */
package de.synetra.propwash.mixin.race.client;

import de.synetra.propwash.race.client.GateEditor;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    // The wheel edits the gate instead of switching the hotbar slot.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void propwash$gateEditorScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Both offsets go to the editor, even though the hotbar only reacts to one.
        if (GateEditor.onScroll(window, xOffset, yOffset)) {
            ci.cancel();
        }
    }
}
