package de.synetra.propwash.registry;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Client-Gegenstück eines {@linkplain PropwashRegistries#extendedMenu(String,
 * MenuDataFactory, net.minecraft.network.codec.StreamCodec) Extended Menu}s: bekommt neben
 * Container-ID und Inventar die Öffnungsdaten.
 */
@FunctionalInterface
public interface MenuDataFactory<T extends AbstractContainerMenu, D> {

    /**
     * Receives the opening data of type D that extendedMenu pairs with its StreamCodec, besides
     * container ID and inventory.
     */
    T create(int containerId, Inventory inventory, D data);
}
