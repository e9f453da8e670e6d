package de.synetra.propwash.audio.client;

import de.synetra.propwash.mixin.audio.client.SoundEngineAccessor;
import de.synetra.propwash.mixin.audio.client.SoundManagerAccessor;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.jspecify.annotations.Nullable;

/**
 * Access to the sound engine's internals through accessor mixins. Failures are
 * reported and answered with a neutral result.
 */
public final class SoundEngineAccess {
    private SoundEngineAccess() {}

    /** The channel handle of a playing instance, or null. */
    public static @Nullable ChannelAccess.ChannelHandle handle(SoundManager soundManager, SoundInstance instance) {
        try {
            SoundEngine engine = ((SoundManagerAccessor) soundManager).propwash$soundEngine();
            // Yields null when the engine holds no channel for the instance. If the accessor is
            // not applied, the cast throws and lands in the catch below.
            return ((SoundEngineAccessor) engine).propwash$instanceToChannel().get(instance);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("handle", e);
            return null;
        }
    }

    /** Whether the sound engine reports itself as loaded. */
    public static boolean engineLoaded(SoundManager soundManager) {
        try {
            SoundEngine engine = ((SoundManagerAccessor) soundManager).propwash$soundEngine();
            return ((SoundEngineAccessor) engine).propwash$loaded();
        } catch (RuntimeException | LinkageError e) {
            // Any failure reads as an engine that is not loaded.
            AudioErrors.report("engine", e);
            return false;
        }
    }
}
