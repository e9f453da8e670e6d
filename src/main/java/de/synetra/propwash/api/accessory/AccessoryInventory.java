package de.synetra.propwash.api.accessory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Slot-indexed storage owned by one accessory. payloadGrams() gives the weight of what it holds.
 */
public interface AccessoryInventory {
    int size();

    ItemStack get(int slot);

    /** Legt den Stapel in den Platz. */
    void set(int slot, ItemStack stack);

    /**
     * Returns the stack that was taken out of the slot.
     */
    ItemStack take(int slot, int amount);

    /** Index des ersten gefüllten Platzes. */
    int firstFilled();

    boolean isEmpty();

    /** Alle nicht-leeren Plätze. */
    List<ItemStack> contents();

    /** Gesamtlast des Inhalts in Gramm. */
    double payloadGrams();
}
