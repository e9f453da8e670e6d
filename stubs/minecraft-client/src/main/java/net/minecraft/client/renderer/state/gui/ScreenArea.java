// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jspecify.annotations.Nullable;

/** Something placed on the GUI with an on-screen extent. */
public interface ScreenArea {
    @Nullable ScreenRectangle bounds();
}
