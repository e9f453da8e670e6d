// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file entry of a sound event. */
public class Sound {
    private final Identifier location;
    private final float volume;
    private final float pitch;
    private final boolean stream;

    public Sound(Identifier location, float volume, float pitch, boolean stream) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.stream = stream;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getPath() {
        return location.withPath(p -> "sounds/" + p + ".ogg");
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public boolean shouldStream() {
        return stream;
    }
}
