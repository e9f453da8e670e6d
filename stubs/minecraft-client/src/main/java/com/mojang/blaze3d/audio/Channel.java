// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** A sound source; plays nothing, only tracks its state. */
public class Channel {
    private boolean playing;

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean playing() {
        return playing;
    }

    public boolean stopped() {
        return !playing;
    }

    public void updateStream() {
    }

    public void setSelfPosition(Vec3 position) {
    }
}
