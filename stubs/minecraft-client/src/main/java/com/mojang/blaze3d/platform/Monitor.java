// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

public class Monitor {
    private final VideoMode currentMode;

    public Monitor(VideoMode currentMode) {
        this.currentMode = currentMode;
    }

    public VideoMode currentMode() {
        return currentMode;
    }
}
