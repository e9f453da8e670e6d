// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.ListenerTransform;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.jspecify.annotations.Nullable;

/** The client's sound front end; hands instances to the (inert) sound engine. */
public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    private int clicks;

    public SoundEngine.PlayResult play(SoundInstance instance) {
        return soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public void stop(@Nullable Identifier sound, @Nullable SoundSource source) {
        soundEngine.stop(sound, source);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    /** The button click every widget plays when pressed (counted only). */
    public void playClick() {
        clicks++;
    }

    public int clicks() {
        return clicks;
    }

    public ListenerTransform getListenerTransform() {
        return ListenerTransform.INITIAL;
    }

    public String getChannelDebugString() {
        return soundEngine.getChannelDebugString();
    }
}
