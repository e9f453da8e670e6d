/*
 * Mixin accessor that lets outside code read two private fields of the sound engine: whether it
 * has finished loading, and which channel each playing sound instance holds.
 */
package de.synetra.propwash.mixin.audio.client;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the engine's channel registry and its load flag. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    @Accessor("loaded")
    boolean propwash$loaded();

    /**
     * The accessor hands back the field itself, so any change to this map changes the engine's own
     * registry.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> propwash$instanceToChannel();
}
