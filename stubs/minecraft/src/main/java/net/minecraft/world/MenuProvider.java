// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Names and builds a menu for a player. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    default boolean shouldCloseCurrentScreen() {
        return true;
    }
}
