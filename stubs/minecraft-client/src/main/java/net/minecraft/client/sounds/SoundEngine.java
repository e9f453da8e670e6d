// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.jspecify.annotations.Nullable;

/** Keeps the playing sound instances and their channels; plays nothing (inert). */
public class SoundEngine {
    /**
     * Always true here, so play never turns a sound away for an unopened audio device, as the
     * game's engine does before it has loaded.
     */
    private boolean loaded = true;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();

    public PlayResult play(SoundInstance instance) {
        if (!loaded || !instance.canPlaySound()) {
            return PlayResult.NOT_STARTED;
        }
        boolean silent = instance.getVolume() <= 0.0F;
        if (silent && !instance.canStartSilent()) {
            return PlayResult.NOT_STARTED;
        }
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        instanceToChannel.put(instance, handle);
        if (instance.getSound().shouldStream() || instance instanceof TickableSoundInstance) {
            // The returned future is dropped, and this library always fails it, so nothing is ever
            // decoded; the game hands the stream to the channel instead.
            instance.getStream(soundBuffers, instance.getSound(), instance.isLooping());
        }
        handle.execute(channel -> channel.play());
        return silent ? PlayResult.STARTED_SILENTLY : PlayResult.STARTED;
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) {
            channelAccess.release(handle);
        }
    }

    /** Stops the sounds with that id and/or source (the stop-sound command); null matches all. */
    public void stop(@Nullable Identifier sound, @Nullable SoundSource source) {
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> it = instanceToChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> e = it.next();
            if ((sound == null || sound.equals(e.getKey().getIdentifier()))
                    && (source == null || source == e.getKey().getSource())) {
                channelAccess.release(e.getValue());
                it.remove();
            }
        }
    }

    public void stopAll() {
        for (ChannelAccess.ChannelHandle handle : instanceToChannel.values()) {
            channelAccess.release(handle);
        }
        instanceToChannel.clear();
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    /** Ticks tickable sounds and drops the ones that stopped. */
    public void tick(boolean paused) {
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> it = instanceToChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> e = it.next();
            SoundInstance instance = e.getKey();
            if (instance instanceof TickableSoundInstance tickable && !paused) {
                tickable.tick();
            }
            boolean stopped = instance instanceof TickableSoundInstance tickable && tickable.isStopped()
                    || !instance.canPlaySound() || e.getValue().isStopped();
            if (stopped) {
                channelAccess.release(e.getValue());
                it.remove();
            }
        }
    }

    public String getChannelDebugString() {
        return String.format(java.util.Locale.ROOT, "%d/%d / %d", instanceToChannel.size(), 0, 247);
    }

    public enum PlayResult {
        STARTED,
        STARTED_SILENTLY,
        NOT_STARTED
    }
}
