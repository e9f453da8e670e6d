package de.synetra.propwash.api.accessory;

import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.world.item.ItemStack;

/**
 * Hooks for one accessory type. Every method has a default, so an implementation overrides only
 * what it needs.
 */
public interface AccessoryBehavior {
    /** Höchstzahl an Slots eines Zubehörs. */
    int MAX_SLOTS = 9;

    /** Wie viele Slots das Zubehör hat. 0 = kein eigenes Inventar. */
    default int slots() {
        return 0;
    }

    /** Nimmt der Slot dieses Item an? */
    default boolean accepts(int slot, ItemStack stack) {
        // By default, any item is accepted in any slot.
        return true;
    }

    /** Stapelgrenze des Slots; standardmäßig die des Items. */
    default int maxStackSize(int slot, ItemStack stack) {
        return stack.getMaxStackSize();
    }

    /** Eigene Zuladung in Gramm für den Inhalt; leer, wenn das Verhalten keine angibt. */
    default OptionalDouble payloadGrams(List<ItemStack> contents) {
        // An empty result means this behavior gives no weight figure of its own.
        return OptionalDouble.empty();
    }

    /** Eine der Zubehör-Aktionen 1..4 wurde gedrückt oder losgelassen. */
    default void onAction(AccessoryAction action) {
    }

    /** Laufende Aktualisierung des Zubehörs. */
    default void tick(AccessoryContext context) {
    }
}
