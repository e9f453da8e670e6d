// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
