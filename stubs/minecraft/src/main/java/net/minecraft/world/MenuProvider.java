// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

/** Names and builds a menu for a player. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    default boolean shouldCloseCurrentScreen() {
        return true;
    }

    /** Writes the data the client's copy of the menu is made from, sent as the menu opens; a plain menu needs none. */
    default void writeClientSideData(ServerPlayer player, AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
    }
}
