// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;

/** Loads sound data; the stand-in has no decoder, so streams come back empty. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.failedFuture(new java.io.FileNotFoundException("no sound decoder: " + location));
    }
}
