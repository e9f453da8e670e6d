/*
 * Gives one mounted accessory's item slots a view through AccessoryInventory. Nothing is stored
 * here: every call reads drone.accessoryContents() fresh. Writes build a new contents value with
 * set(mount, slot, value) and store it through setAccessoryContents. Stacks going out and coming
 * in are copied, so callers cannot change stored stacks directly. Slot indices are checked against
 * the size fixed at construction.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.api.accessory.AccessoryInventory;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Sicht über EIN montiertes Stück Zubehör. Schreibt Änderungen in die Zubehörinhalte der Drohne.
 */
final class DroneInventory implements AccessoryInventory {

    private final QuadcopterEntity drone;
    private final AccessoryMount mount;
    private final AccessoryType type;
    /**
     * This is the slot count exposed to callers. Bounds checks use it rather than the length of
     * the stored list.
     */
    private final int size;

    DroneInventory(QuadcopterEntity drone, AccessoryMount mount, AccessoryType type, int size) {
        this.drone = drone;
        this.mount = mount;
        this.type = type;
        this.size = size;
    }

    @Override
    public int size() {
        return size;
    }

    private void check(int slot) {
        // Valid slots are 0 to size-1; anything else throws.
        if (slot < 0 || slot >= size) {
            throw new IndexOutOfBoundsException("Zubehör-Slot " + slot + " von " + size);
        }
    }

    @Override
    public ItemStack get(int slot) {
        check(slot);
        // The copy stops callers from changing the stored stack in place.
        return drone.accessoryContents().get(mount, slot).copy();
    }

    @Override
    public void set(int slot, ItemStack stack) {
        check(slot);
        // A null stack is stored as EMPTY.
        ItemStack value = stack == null ? ItemStack.EMPTY : stack.copy();
        drone.setAccessoryContents(drone.accessoryContents().set(mount, slot, value));
    }

    @Override
    public ItemStack take(int slot, int count) {
        check(slot);
        ItemStack current = drone.accessoryContents().get(mount, slot);
        // An empty slot or a count of zero or less returns EMPTY and writes nothing.
        if (current.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = current.copy();
        // split runs on a copy and removes up to count items. For example, 10 items with count 4
        // gives taken 4 and rest 6; count 20 takes all 10 and leaves rest empty. The rest is then
        // written back through set.
        ItemStack taken = rest.split(count);
        set(slot, rest);
        return taken;
    }

    @Override
    public int firstFilled() {
        List<ItemStack> stacks = drone.accessoryContents().at(mount);
        // The scan stops at the smaller of size and the stored list length, so a short stored list
        // is never read past its end.
        for (int i = 0; i < Math.min(size, stacks.size()); i++) {
            if (!stacks.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return firstFilled() < 0;
    }

    @Override
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(drone.accessoryContents().get(mount, i).copy());
        }
        return out;
    }

    /** Leergewicht des Stücks plus Inhalt in Gramm. */
    @Override
    public double payloadGrams() {
        // Weighing is delegated using the type's unladen weight and the raw stored stacks.
        return AccessoryBehaviors.INSTANCE.payloadGrams(type.unladen(), drone.accessoryContents().at(mount));
    }
}
