/*
 * An immutable map from each accessory mount to the stacks in that mount's inventory, with codecs
 * for saving and for network sync. The compact constructor normalises any input: it copies each
 * stack, skips null keys or lists, cuts each list to MAX_SLOTS, and leaves out mounts holding only
 * empty stacks. With and set build a new record from an EnumMap copy instead of changing this one.
 * equals and hashCode compare stacks by content, which AccessoryContainer relies on to notice
 * changes made from outside.
 */
package de.synetra.propwash.accessory;

import com.mojang.serialization.Codec;

import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.core.DroneBuildCodecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Inhalt der Zubehör-Inventare, von Halterung auf Inventar. */
public record AccessoryContents(Map<AccessoryMount, List<ItemStack>> byMount) {

    /** Höchstzahl der Slots je Halterung. */
    public static final int MAX_SLOTS = 9;

    /**
     * No mounts at all, so at gives an empty list and get gives an empty stack for every mount and
     * slot.
     */
    public static final AccessoryContents EMPTY = new AccessoryContents(Map.of());

    /** Speichert je Halterung höchstens {@link #MAX_SLOTS} Stapel. */
    public static final Codec<AccessoryContents> CODEC = Codec.unboundedMap(DroneBuildCodecs.ACCESSORY_MOUNT,
                    ItemStack.OPTIONAL_CODEC.listOf(0, MAX_SLOTS))
            .xmap(AccessoryContents::new, AccessoryContents::byMount);

    /**
     * The map may hold at most as many entries as there are mounts. Decoding builds a HashMap,
     * which the constructor turns into an unmodifiable EnumMap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AccessoryContents> STREAM_CODEC = ByteBufCodecs.map(
                    HashMap::new, DroneBuildCodecs.ACCESSORY_MOUNT_STREAM, ItemStack.OPTIONAL_LIST_STREAM_CODEC,
                    AccessoryMount.values().length)
            .map(AccessoryContents::new, AccessoryContents::byMount);

    public AccessoryContents {
        EnumMap<AccessoryMount, List<ItemStack>> copy = new EnumMap<>(AccessoryMount.class);
        for (Map.Entry<AccessoryMount, List<ItemStack>> entry : byMount.entrySet()) {
            // Null keys and null lists are dropped without an error, so set and with can remove a
            // mount by passing null.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            List<ItemStack> stacks = new ArrayList<>();
            boolean any = false;
            for (ItemStack stack : entry.getValue()) {
                // Stacks past the ninth are dropped: a list of 12 keeps its first 9.
                if (stacks.size() >= MAX_SLOTS) {
                    break; // höchstens MAX_SLOTS Stapel je Halterung
                }
                ItemStack safe = stack == null ? ItemStack.EMPTY : stack.copy();
                // A mount holding only empty stacks, such as [EMPTY, EMPTY], is not stored, so
                // such contents equal EMPTY.
                any |= !safe.isEmpty();
                stacks.add(safe);
            }
            if (any) {
                copy.put(entry.getKey(), Collections.unmodifiableList(stacks));
            }
        }
        // The EnumMap keeps mounts in ordinal order and is wrapped so the record cannot be
        // changed.
        byMount = Collections.unmodifiableMap(copy);
    }

    /** Alle Stapel der Slots unter der Halterung, mit leeren Stapeln wo nichts liegt. */
    public List<ItemStack> at(AccessoryMount mount) {
        List<ItemStack> stacks = byMount.get(mount);
        return stacks == null ? List.of() : stacks;
    }

    /** Stapel im Slot {@code slot} unter der Halterung, sonst leer. */
    public ItemStack get(AccessoryMount mount, int slot) {
        List<ItemStack> stacks = at(mount);
        // A negative slot, or one past the stored list, gives EMPTY rather than throwing.
        return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : ItemStack.EMPTY;
    }

    /** Neuer Inhalt mit {@code stacks} unter der Halterung, die anderen Halterungen bleiben wie sie sind. */
    public AccessoryContents with(AccessoryMount mount, List<ItemStack> stacks) {
        EnumMap<AccessoryMount, List<ItemStack>> copy = new EnumMap<>(AccessoryMount.class);
        copy.putAll(byMount);
        // The new list goes through the constructor again, so an all-empty list removes the mount.
        copy.put(mount, stacks);
        return new AccessoryContents(copy);
    }

    /** Neuer Inhalt mit dem Stapel {@code stack} im Slot {@code slot} unter der Halterung (es gibt nur {@link #MAX_SLOTS}). */
    public AccessoryContents set(AccessoryMount mount, int slot, ItemStack stack) {
        // The list is padded up to the slot: set(mount, 3, s) on a mount holding one stack fills
        // slots 1 and 2 with EMPTY.
        if (slot < 0 || slot >= MAX_SLOTS) {
            throw new IndexOutOfBoundsException("Zubehör-Slot " + slot);
        }
        List<ItemStack> stacks = new ArrayList<>(at(mount));
        while (stacks.size() <= slot) {
            stacks.add(ItemStack.EMPTY);
        }
        stacks.set(slot, stack == null ? ItemStack.EMPTY : stack);
        return with(mount, stacks);
    }

    public boolean isEmpty() {
        // True exactly when no mount holds a non-empty stack, because the constructor drops
        // all-empty mounts.
        return byMount.isEmpty();
    }

    /** Alle nicht leeren Stapel. */
    public List<ItemStack> all() {
        // Flattens mounts in ordinal order and returns the stored stack objects themselves in a
        // new list.
        List<ItemStack> out = new ArrayList<>();
        for (List<ItemStack> stacks : byMount.values()) {
            for (ItemStack stack : stacks) {
                if (!stack.isEmpty()) {
                    out.add(stack);
                }
            }
        }
        return out;
    }

    @Override
    public boolean equals(Object other) { // Wertegleichheit der Stapel
        if (this == other) {
            return true;
        }
        // Mount sets must match first; since empty mounts are never stored, two all-empty contents
        // compare equal.
        if (!(other instanceof AccessoryContents contents) || !contents.byMount.keySet().equals(byMount.keySet())) {
            return false;
        }
        for (Map.Entry<AccessoryMount, List<ItemStack>> entry : byMount.entrySet()) {
            if (!ItemStack.listMatches(entry.getValue(), contents.byMount.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<AccessoryMount, List<ItemStack>> entry : byMount.entrySet()) {
            // A sum of per-entry hashes, so the result does not depend on iteration order. The
            // stack hashes go by content, to match equals.
            hash += entry.getKey().hashCode() ^ ItemStack.hashStackList(entry.getValue());
        }
        return hash;
    }

    @Override
    public String toString() {
        return "AccessoryContents" + byMount;
    }
}
