// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 slots (0-8 the hotbar) followed by feet, legs, chest, head and offhand, which
 * live in the player's equipment.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] EQUIPMENT = {
        EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND
    };

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) {
            throw new IllegalArgumentException("Invalid selected slot");
        }
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        return items.set(selected, stack);
    }

    /**
     * A picked stack is selected where the hotbar holds it already, else put into the first empty
     * hotbar slot from the selected one on, else in place of the selected stack.
     */
    public void addAndPickItem(ItemStack stack) {
        for (int i = 0; i < SELECTION_SIZE; i++) {
            if (ItemStack.isSameItemSameComponents(items.get(i), stack)) {
                selected = i;
                return;
            }
        }
        for (int i = 0; i < SELECTION_SIZE && !getSelectedItem().isEmpty(); i++) {
            selected = (selected + 1) % SELECTION_SIZE;
        }
        // When no hotbar slot is empty, the selected stack is simply overwritten; the game first
        // moves it into a free inventory slot, and swaps in a matching stack already held outside
        // the hotbar instead of placing the new one.
        setSelectedItem(stack);
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** The first slot whose stack can take more of {@code stack}: selected, offhand, then in order. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.isStackable()
            && existing.getCount() < getMaxStackSize(existing);
    }

    /** Moves as much of {@code stack} as fits into the inventory; true if it all went in. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (slot == -1 && !stack.isStackable()) {
            slot = getFreeSlot();
        }
        if (slot >= 0 && getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = getSlotWithRemainingSpace(stack);
            if (target == -1) {
                target = getFreeSlot();
            }
            if (target == -1) {
                break;
            }
            ItemStack existing = getItem(target);
            if (existing.isEmpty()) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
                setItem(target, stack.split(moved));
            } else {
                int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
            setChanged();
        } while (!stack.isEmpty() && stack.getCount() < before);
        return stack.isEmpty();
    }

    /** Puts the stack back, dropping whatever does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    public void placeItemBackInInventory(ItemStack stack, net.minecraft.util.Prediction prediction) {
        placeItemBackInInventory(stack, prediction == net.minecraft.util.Prediction.SERVER_ONLY);
    }

    /**
     * The sendPacket flag is ignored in this stub; the game sends slot updates to the client when
     * it is set.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /** Ticks each item where it lies: the selected one as the main hand, worn ones in their slot. */
    public void tick() {
        for (int i = 0; i < getContainerSize(); i++) {
            EquipmentSlot slot = i == selected ? EquipmentSlot.MAINHAND : i >= INVENTORY_SIZE ? EQUIPMENT[i - INVENTORY_SIZE] : null;
            getItem(i).inventoryTick(player.level(), player, slot);
        }
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT.length;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            return items.get(slot);
        }
        int eq = slot - INVENTORY_SIZE;
        return eq >= 0 && eq < EQUIPMENT.length ? player.getItemBySlot(EQUIPMENT[eq]) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
        }
    }

    /**
     * Does nothing here; the game counts each change so that watchers notice the inventory
     * changed.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, ItemStack.EMPTY);
        }
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack own = getItem(i);
            if (!own.isEmpty() && ItemStack.isSameItemSameComponents(own, stack)) {
                return true;
            }
        }
        return false;
    }
}
