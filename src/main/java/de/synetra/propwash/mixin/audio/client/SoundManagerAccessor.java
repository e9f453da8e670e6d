/*
 * Mixin accessor reading the sound manager's private engine field, so code outside the class can
 * reach the engine the manager drives.
 */
package de.synetra.propwash.mixin.audio.client;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sound manager's engine. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine propwash$soundEngine();
}
