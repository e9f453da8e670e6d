package de.synetra.propwash.registry.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Baut den Screen zu einem Menü.
 *
 * @param <M> der Menütyp
 * @param <U> der Screentyp, der das Menü anzeigt
 */
@FunctionalInterface
public interface MenuScreenFactory<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> {

    /** Erzeugt den Screen für Menü, Spielerinventar und Titel. */
    U create(M menu, Inventory playerInventory, Component title);
}
