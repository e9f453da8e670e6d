// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.inventory;

/** A few ints a menu keeps in sync (progress bars and the like). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
