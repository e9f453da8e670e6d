package de.synetra.propwash.accessory;

import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Das Zubehör-Inventar als {@link Container}, das der Menüschnittstelle gezeigt wird.
 */
public final class AccessoryContainer implements Container {

    private final QuadcopterEntity drone;
    /**
     * mountOf and slotOf map a flat container index to a mount and a slot. For example, sizes {2,
     * 3} gives index 0–1 as mount 0, slots 0–1, and index 2–4 as mount 1, slots 0–2.
     */
    private final AccessoryMount[] mountOf;
    private final int[] slotOf;
    /** Anzahl der Slots je Halterung, nach Ordinalzahl. */
    private final int[] sizes;
    /** Die sichtbaren Kopien. Das Objekt ist ihre Heimstatt, nicht dieses Feld. */
    private final NonNullList<ItemStack> items;
    /** Stand beim letzten Lesen oder Schreiben, an ihm wird Fremdänderung bemerkt. */
    private AccessoryContents written;

    /** {@code sizes} hat je Halterung (nach Ordinalzahl) die Anzahl der Slots. */
    public AccessoryContainer(QuadcopterEntity drone, int[] sizes) {
        this.drone = drone;
        // sizes needs one entry per AccessoryMount, indexed by ordinal. The array is cloned, so
        // later changes by the caller have no effect.
        this.sizes = sizes.clone();
        int total = 0;
        for (int n : sizes) {
            total += n;
        }
        this.mountOf = new AccessoryMount[total];
        this.slotOf = new int[total];
        int index = 0;
        for (AccessoryMount mount : AccessoryMount.values()) {
            for (int slot = 0; slot < sizes[mount.ordinal()]; slot++) {
                mountOf[index] = mount;
                slotOf[index] = slot;
                index++;
            }
        }
        items = NonNullList.withSize(total, ItemStack.EMPTY);
        load(drone.accessoryContents());
    }

    private void load(AccessoryContents contents) {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, contents.get(mountOf[i], slotOf[i]).copy());
        }
        written = contents;
    }

    /**
     * Mit dem Objekt abgleichen, wenn jemand außerhalb dieses Menüs etwas daran geändert hat.
     * Ist der Stand unverändert, bleiben die eigenen Kopien erhalten.
     */
    public void refresh() {
        AccessoryContents now = drone.accessoryContents();
        // This is a value comparison. If it is equal, the menu keeps its own stack objects,
        // including ones it has changed in place but not yet written.
        if (!now.equals(written)) {
            load(now);
        }
    }

    public QuadcopterEntity drone() {
        return drone;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        refresh();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        refresh();
        return index >= 0 && index < items.size() ? items.get(index) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        refresh();
        ItemStack taken = ContainerHelper.removeItem(items, index, count);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        refresh();
        ItemStack taken = ContainerHelper.takeItem(items, index);
        // This writes even when nothing was taken.
        setChanged();
        return taken;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        // An out-of-range index is ignored, and no refresh or write happens.
        if (index < 0 || index >= items.size()) {
            return;
        }
        refresh();
        // The stack is kept as given. setChanged() stores a copy of it in the drone.
        items.set(index, stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    @Override
    public void setChanged() {
        // Vom aktuellen Stand der Drohne ausgehen, nicht von items, und jede Halterung
        // auf mindestens ihre Slot-Anzahl auffüllen.
        AccessoryContents current = drone.accessoryContents();
        Map<AccessoryMount, List<ItemStack>> byMount = new EnumMap<>(AccessoryMount.class);
        for (AccessoryMount mount : AccessoryMount.values()) {
            List<ItemStack> stored = current.at(mount);
            // Taking the larger size keeps stored stacks that lie beyond this menu's slot count.
            int size = Math.max(sizes[mount.ordinal()], stored.size());
            List<ItemStack> stacks = new java.util.ArrayList<>(size);
            for (int slot = 0; slot < size; slot++) {
                stacks.add(slot < stored.size() ? stored.get(slot) : ItemStack.EMPTY);
            }
            byMount.put(mount, stacks);
        }
        // Nur die Slots übernehmen, die sich gegenüber dem letzten Stand geändert haben,
        // alle anderen bleiben, wie sie in der Drohne liegen.
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            // Comparing with the last written state, not the current one, keeps changes made
            // elsewhere to untouched slots. It also catches stacks the menu changed in place.
            if (!ItemStack.matches(stack, written.get(mountOf[i], slotOf[i]))) {
                byMount.get(mountOf[i]).set(slotOf[i], stack.copy());
            }
        }
        // The constructor drops mounts whose slots are all empty and trims each mount to
        // MAX_SLOTS.
        AccessoryContents next = new AccessoryContents(byMount);
        drone.setAccessoryContents(next);
        written = next;
    }

    @Override
    public boolean stillValid(Player player) {
        return AccessoryMenu.usable(drone, player);
    }

    @Override
    public void clearContent() {
        refresh();
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }
}
