/*
 * Hooks the sound manager's stop method that takes an optional sound id and source, so AudioHooks
 * learns of each such stop before vanilla stops any sounds. Both arguments may be null and are
 * passed on unchanged. The injection never cancels, so vanilla's own stopping still runs
 * afterwards.
 */
package de.synetra.propwash.mixin.audio.client;

import de.synetra.propwash.audio.client.AudioHooks;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundManager.class)
public abstract class SoundManagerMixin {
    // The stop-sound path: the motor voices hear of it, too.
    @Inject(method = "stop(Lnet/minecraft/resources/Identifier;Lnet/minecraft/sounds/SoundSource;)V", at = @At("HEAD"))
    private void propwash$stopCommand(@Nullable Identifier sound, @Nullable SoundSource source, CallbackInfo ci) {
        AudioHooks.onStopCommand(sound, source);
    }
}
