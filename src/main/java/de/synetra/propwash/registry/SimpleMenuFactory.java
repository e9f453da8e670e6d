package de.synetra.propwash.registry;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Client-Gegenstück eines {@linkplain PropwashRegistries#menu(String, SimpleMenuFactory)
 * einfachen Menüs}: bekommt nur Container-ID und Inventar, keine Öffnungsdaten
 * (dafür {@link MenuDataFactory}).
 */
@FunctionalInterface
public interface SimpleMenuFactory<T extends AbstractContainerMenu> {

    /**
     * menu() uses this as a method reference for the MenuType constructor. No opening data is
     * passed.
     */
    T create(int containerId, Inventory inventory);
}
