/*
 * Gives the gate editor the first look at each key event. When GateEditor.onKey returns true,
 * vanilla keyPress is cancelled at its start; otherwise the game handles the key as usual.
 */
package de.synetra.propwash.mixin.race.client;

import de.synetra.propwash.race.client.GateEditor;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
    // While the gate editor runs, the keys it uses never reach the game.
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void propwash$gateEditorKey(long window, int action, KeyEvent event, CallbackInfo ci) {
        // The window handle, action and event are passed on unchanged.
        if (GateEditor.onKey(window, action, event)) {
            ci.cancel();
        }
    }
}
