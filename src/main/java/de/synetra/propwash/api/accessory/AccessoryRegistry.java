package de.synetra.propwash.api.accessory;

import de.synetra.propwash.api.part.AccessorySlot;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Maps accessory IDs to behaviors and looks up what is mounted on a drone or stored in an item
 * stack.
 */
public interface AccessoryRegistry {
    /** Verknüpft ein Zubehör mit seinem Verhalten. */
    void register(Identifier accessory, AccessoryBehavior behavior);

    /**
     * Empty when no behavior has been registered for this ID.
     */
    Optional<AccessoryBehavior> behavior(Identifier accessory);

    /** Die IDs aller registrierten Verhalten. */
    List<Identifier> registered();

    /** Welches Zubehör steckt in diesem Slot der Drohne? */
    Optional<Identifier> accessoryAt(Entity drone, AccessorySlot slot);

    /** Der Inhalt des Zubehörs in diesem Slot der Drohne. */
    List<ItemStack> contents(Entity drone, AccessorySlot slot);

    /** Das Inventar des Zubehörs in diesem Slot der Drohne. */
    Optional<AccessoryInventory> inventory(Entity drone, AccessorySlot slot);

    /** Der Inhalt eines Zubehörs, das in einem Item-Stack steckt. */
    List<ItemStack> contents(ItemStack accessory, AccessorySlot slot);

    /** Wie viel dieses Item wiegt, in Gramm. */
    double itemGrams(ItemStack accessory);
}
