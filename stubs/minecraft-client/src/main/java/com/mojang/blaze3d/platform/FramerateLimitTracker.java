// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

/** Tracks the last input so an idle game can lower its frame rate. */
public class FramerateLimitTracker {
    private long lastInputNanos = System.nanoTime();

    public void onInputReceived() {
        lastInputNanos = System.nanoTime();
    }

    public long lastInputNanos() {
        return lastInputNanos;
    }

    public int getFramerateLimit() {
        return 260;
    }
}
