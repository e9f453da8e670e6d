// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** A full-window layer above screens (loading overlays). */
public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
