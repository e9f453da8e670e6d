// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import java.util.Set;

/** Ordered sets of stacks compared by item and components (count ignored). */
public final class ItemStackLinkedSet {
    private ItemStackLinkedSet() {
    }

    public static Set<ItemStack> createTypeAndComponentsSet() {
        return new StackSet();
    }

    /** Insertion-ordered set keyed by item and component changes. */
    private static final class StackSet extends java.util.AbstractSet<ItemStack> {
        private final java.util.LinkedHashMap<Key, ItemStack> map = new java.util.LinkedHashMap<>();

        @Override
        public boolean add(ItemStack stack) {
            return map.putIfAbsent(new Key(stack), stack) == null;
        }

        @Override
        public boolean contains(Object o) {
            return o instanceof ItemStack stack && map.containsKey(new Key(stack));
        }

        @Override
        public boolean remove(Object o) {
            return o instanceof ItemStack stack && map.remove(new Key(stack)) != null;
        }

        @Override
        public java.util.Iterator<ItemStack> iterator() {
            return map.values().iterator();
        }

        @Override
        public int size() {
            return map.size();
        }
    }

    private record Key(ItemStack stack) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && ItemStack.isSameItemSameComponents(stack, other.stack);
        }

        @Override
        public int hashCode() {
            return ItemStack.hashItemAndComponents(stack);
        }
    }
}
