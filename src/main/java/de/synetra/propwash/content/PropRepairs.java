package de.synetra.propwash.content;

import de.synetra.propwash.build.PropRepair;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.core.PartRef;

import java.util.Objects;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * Two repairable props of the same item and part combine into one, in the
 * crafting grid or the grindstone.
 */
public final class PropRepairs {

    private PropRepairs() {}

    /** Any prop counts, intact ones included. */
    public static boolean isProp(ItemStack stack) {
        return stack != null && !stack.isEmpty() && DroneAssembly.category(stack).orElse(null) == PartCategory.PROP;
    }

    /** A prop whose condition allows repair. */
    public static boolean repairable(ItemStack stack) {
        return isProp(stack) && PropRepair.repairable(PartCondition.of(stack));
    }

    public static boolean combinable(ItemStack first, ItemStack second) {
        // Both stacks must be repairable, be the same item and carry equal part references. Two
        // stacks with no part reference count as equal.
        if (!repairable(first) || !repairable(second) || !ItemStack.isSameItem(first, second)) return false;
        final PartRef a = first.get(CoreComponents.PART.get());
        final PartRef b = second.get(CoreComponents.PART.get());
        return Objects.equals(a, b);
    }

    public static ItemStack combine(ItemStack first, ItemStack second) {
        if (!combinable(first, second)) return ItemStack.EMPTY;
        // The result is always a single item that keeps the first stack's components, with only
        // its condition replaced by the combined one.
        final ItemStack out = first.copyWithCount(1);
        PartCondition.store(out, PropRepair.combine(PartCondition.of(first), PartCondition.of(second)));
        return out;
    }

    /**
     * Crafting-grid entry: exactly two occupied slots, combined if they match.
     */
    public static ItemStack combine(CraftingInput input) {
        // Any layout with other than two occupied slots fails here. With exactly two, the loop
        // returns on reaching the second one.
        if (input.ingredientCount() != 2) return ItemStack.EMPTY;
        ItemStack first = ItemStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            final ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (first.isEmpty()) first = stack;
            else return combine(first, stack);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Grindstone entry: both slots must hold exactly one item.
     */
    public static ItemStack grindstone(ItemStack top, ItemStack bottom) {
        // Stacks of more than one item are refused, even when the props would otherwise combine.
        if (top.getCount() != 1 || bottom.getCount() != 1) return ItemStack.EMPTY;
        return combine(top, bottom);
    }

    /**
     * A grindstone input slot that accepts repairable props on top of whatever the
     * original slot accepted, holding at most one prop.
     */
    public static Slot grindstoneSlot(Slot original) {
        return new GrindstoneSlot(original);
    }

    private static final class GrindstoneSlot extends Slot {
        private final Slot original;

        private GrindstoneSlot(Slot original) {
            // The wrapper reuses the original slot's container index and screen position, so it
            // sits in the original slot's place.
            super(original.container, original.getContainerSlot(), original.x, original.y);
            this.original = original;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Repairable props are accepted in addition to whatever the original slot allowed.
            return repairable(stack) || original.mayPlace(stack);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Any prop, repairable or not, is limited to one per slot. Other items keep the
            // default limit.
            return isProp(stack) ? 1 : super.getMaxStackSize(stack);
        }
    }
}
