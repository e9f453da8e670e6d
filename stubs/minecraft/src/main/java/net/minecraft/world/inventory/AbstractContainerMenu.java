// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/**
 * A menu: slots over containers, a carried stack and synced ints. Clicks are handled plainly
 * (pick up/place/swap with the cursor, shift-move via quickMoveStack, hotbar swaps, throw, pick all).
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int CARRIED_SLOT_SIZE = Integer.MAX_VALUE;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.canInteractWithBlock(pos, 4.0), true);
    }

    protected static void checkContainerSize(Container container, int expected) {
        if (container.getContainerSize() < expected) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + expected);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int expected) {
        if (data.getCount() < expected) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + expected);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    /** The player's 27 main slots at (left, top), then the hotbar 58 pixels lower. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        addInventoryExtendedSlots(inventory, left, top);
        addInventoryHotbarSlots(inventory, left, top + 58);
    }

    protected void addInventoryExtendedSlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
    }

    protected void addInventoryHotbarSlots(Container inventory, int left, int top) {
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top));
        }
    }

    public void addSlotListener(ContainerListener listener) {
        if (!containerListeners.contains(listener)) {
            containerListeners.add(listener);
            broadcastChanges();
        }
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) {
            items.add(slot.getItem());
        }
        return items;
    }

    /** Tells listeners about slots and data that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : containerListeners) {
                    listener.slotChanged(this, i, copy);
                }
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot data = dataSlots.get(i);
            if (data.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : containerListeners) {
                    listener.dataChanged(this, i, data.get());
                }
            }
        }
    }

    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> clickPickup(slotIndex, button, player);
            case QUICK_MOVE -> {
                if (slotIndex < 0) {
                    return;
                }
                Slot slot = slots.get(slotIndex);
                if (!slot.mayPickup(player)) {
                    return;
                }
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotIndex);
                }
            }
            case SWAP -> clickSwap(slotIndex, button, player);
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slotIndex >= 0) {
                    Slot slot = slots.get(slotIndex);
                    if (slot.hasItem()) {
                        ItemStack stack = slot.getItem();
                        setCarried(stack.copyWithCount(stack.getMaxStackSize()));
                    }
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slotIndex >= 0) {
                    Slot slot = slots.get(slotIndex);
                    int amount = button == 0 ? 1 : slot.getItem().getCount();
                    ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
                    if (!taken.isEmpty()) {
                        player.drop(taken, true);
                    }
                }
            }
            case PICKUP_ALL -> {
                if (slotIndex < 0) {
                    return;
                }
                Slot clicked = slots.get(slotIndex);
                if (carried.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) {
                    return;
                }
                // This stub makes one forward pass over all slots. Minecraft makes two passes,
                // taking partial stacks before full ones, and walks the slots backwards when the
                // button is not 0.
                for (Slot slot : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) {
                        break;
                    }
                    if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried)
                            && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)) {
                        ItemStack taken = slot.safeTake(slot.getItem().getCount(),
                                carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            case QUICK_CRAFT -> {
                // Drag-splitting is not modelled; a drag acts like placing one item per slot.
                if (slotIndex >= 0 && !carried.isEmpty()) {
                    Slot slot = slots.get(slotIndex);
                    if (canDragTo(slot) && canItemQuickReplace(slot, carried, true)) {
                        setCarried(slot.safeInsert(carried, 1));
                    }
                }
            }
        }
    }

    private void clickPickup(int slotIndex, int button, Player player) {
        if (slotIndex == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (button == 0) {
                    player.drop(carried, true);
                    carried = ItemStack.EMPTY;
                } else {
                    player.drop(carried.split(1), true);
                }
            }
            return;
        }
        if (slotIndex < 0) {
            return;
        }
        // This stub skips item-specific stacked-on behaviour, such as bundles taking in or giving
        // out items. Minecraft checks for that behaviour before it falls back to pick up, place or
        // swap.
        Slot slot = slots.get(slotIndex);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                int amount = button == 0 ? carried.getCount() : 1;
                setCarried(slot.safeInsert(carried, amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
                setCarried(taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int amount = button == 0 ? carried.getCount() : 1;
                    setCarried(slot.safeInsert(carried, amount));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = here;
                    slot.setByPlayer(carried);
                    setCarried(old);
                    slot.onTake(player, old);
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                ItemStack taken = slot.safeTake(here.getCount(), room, player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    private void clickSwap(int slotIndex, int button, Player player) {
        // This stub accepts any inventory index from 0 to 40. Minecraft accepts only the hotbar
        // buttons 0 to 8 and the offhand index 40.
        if (slotIndex < 0 || button < 0 || button >= 41) {
            return;
        }
        Slot slot = slots.get(slotIndex);
        Container inventory = player.getInventory();
        ItemStack fromInventory = inventory.getItem(button);
        ItemStack fromSlot = slot.getItem();
        if (fromInventory.isEmpty() && fromSlot.isEmpty()) {
            return;
        }
        if (fromInventory.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, fromSlot);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, fromSlot);
            }
        } else if (fromSlot.isEmpty()) {
            if (slot.mayPlace(fromInventory)) {
                int max = slot.getMaxStackSize(fromInventory);
                if (fromInventory.getCount() > max) {
                    slot.setByPlayer(fromInventory.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(fromInventory);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)) {
            int max = slot.getMaxStackSize(fromInventory);
            // When the inventory stack is larger than the slot's limit, this stub leaves both
            // sides untouched. Minecraft puts part of it in the slot and sends the slot's old
            // stack to the inventory, or drops it.
            if (fromInventory.getCount() <= max) {
                inventory.setItem(button, fromSlot);
                slot.setByPlayer(fromInventory);
                slot.onTake(player, fromSlot);
            }
        }
    }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot target) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public void removed(Player player) {
        // This stub gives back the carried stack on either side. Minecraft does this only for a
        // server player.
        if (!carried.isEmpty()) {
            if (player.isAlive()) {
                player.getInventory().placeItemBackInInventory(carried);
            } else {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives the container's contents back to the player (or drops them if the player is gone). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (player.isAlive()) {
                player.getInventory().placeItemBackInInventory(stack);
            } else {
                player.drop(stack, false);
            }
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public void setItem(int slotIndex, int stateId, ItemStack stack) {
        getSlot(slotIndex).set(stack);
        this.stateId = stateId;
    }

    public void setData(int index, int value) {
        dataSlots.get(index).set(value);
    }

    public abstract boolean stillValid(Player player);

    /**
     * Moves the stack into slots [start, end) (backwards if asked): first onto matching stacks,
     * then into empty slots. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = backwards ? end - 1 : start;
            while (!stack.isEmpty() && (backwards ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += backwards ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = backwards ? end - 1 : start;
            while (backwards ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += backwards ? -1 : 1;
            }
        }
        return moved;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public ItemStack getCarried() {
        return carried;
    }
}
