// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

/** Told of each input so an idle game can lower its frame rate; the stand-in keeps nothing. */
public class FramerateLimitTracker {
    public void onInputReceived() {
    }
}
