// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.item.ItemStack;

/** Helpers for list-backed containers. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static ItemStack removeItem(List<ItemStack> items, int slot, int count) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        return items.get(slot).split(count);
    }

    /** Saves the non-empty stacks with their slot under "Items" (nothing if all are empty). */
    public static ValueOutput saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        return saveAllItems(output, items, true);
    }

    public static ValueOutput saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        List<ItemStackWithSlot> stacks = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                stacks.add(new ItemStackWithSlot(i, stack));
            }
        }
        if (!stacks.isEmpty() || alsoWhenEmpty) {
            output.store("Items", ItemStackWithSlot.CODEC.listOf(), stacks);
        }
        return output;
    }

    /** Reads stacks saved by saveAllItems into their slots; slots out of range are ignored. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ItemStackWithSlot entry : input.read("Items", ItemStackWithSlot.CODEC.listOf()).orElse(List.of())) {
            if (entry.isValidInContainer(items.size())) {
                items.set(entry.slot(), entry.stack());
            }
        }
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }
}
