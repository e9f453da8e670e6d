/*
 * Keeps the registry of accessory behaviors added from outside the propwash namespace, and answers
 * questions about accessories on drone entities and on dropped drone items. register checks a
 * behavior and stores it by id, and keeps the order of registration in a separate list. Lookups by
 * AccessoryType go through of. slots and payloadGrams wrap calls into a behavior, so an exception
 * is logged and a bad value is clamped instead of reaching the caller. Contents are handed out as
 * stack copies, and a writable inventory is only returned on the server, for a mount whose
 * accessory has at least one slot.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.accessory.AccessoryBehavior;
import de.synetra.propwash.api.accessory.AccessoryInventory;
import de.synetra.propwash.api.accessory.AccessoryRegistry;
import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.DroneCargo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Alle Verhaltensbausteine zum Zubehör.
 */
public final class AccessoryBehaviors implements AccessoryRegistry {

    /**
     * The single shared instance; the private constructor allows no other.
     */
    public static final AccessoryBehaviors INSTANCE = new AccessoryBehaviors();

    /**
     * A concurrent map and a copy-on-write list allow registration and lookups from different
     * threads; the list keeps the order that the map does not.
     */
    private final Map<Identifier, AccessoryBehavior> behaviors = new ConcurrentHashMap<>();
    private final List<Identifier> order = new CopyOnWriteArrayList<>();

    private AccessoryBehaviors() {}

    @Override
    public void register(Identifier accessoryId, AccessoryBehavior behavior) {
        Objects.requireNonNull(accessoryId, "accessoryId");
        Objects.requireNonNull(behavior, "behavior");
        // Ids in the mod's own namespace are refused, so of returns null for every built-in
        // accessory type; othermod:rack passes, propwash:rack throws.
        if (Constants.MOD_ID.equals(accessoryId.getNamespace())) {
            throw new IllegalArgumentException(
                    "Der Namensraum propwash gehört dem eingebauten Zubehör: " + accessoryId);
        }
        // The size is checked once here, but slots() is called again on every lookup and clamped
        // there as well.
        int slots = behavior.slots();
        if (slots < 0 || slots > AccessoryContents.MAX_SLOTS) {
            throw new IllegalArgumentException(accessoryId + ": Inventar mit " + slots
                    + " Slots (erlaubt 0 bis " + AccessoryContents.MAX_SLOTS + ")");
        }
        // putIfAbsent checks and inserts in one step. On a duplicate the first behavior stays, and
        // the id reaches the order list only after a successful put, so the list holds each id
        // once.
        if (behaviors.putIfAbsent(accessoryId, behavior) != null) {
            throw new IllegalArgumentException("Zubehör-Verhalten doppelt angemeldet: " + accessoryId);
        }
        order.add(accessoryId);
    }

    @Override
    public Optional<AccessoryBehavior> behavior(Identifier accessoryId) {
        return Optional.ofNullable(behaviors.get(accessoryId));
    }

    /** Das angemeldete Verhalten für {@code type}, sonst {@code null}. */
    public @Nullable AccessoryBehavior of(@Nullable AccessoryType type) {
        // Gives null both for a null type and for an id with no registered behavior.
        return type == null ? null : behaviors.get(type.id());
    }

    /**
     * Gesamtanzahl Slots des Gegenstands, begrenzt auf {@link AccessoryContents#MAX_SLOTS}.
     * Ein Ladebaustein, der sich nicht selbst an seine Größe hält, wird abgefangen.
     */
    public int slots(@Nullable AccessoryType type) {
        AccessoryBehavior behavior = of(type);
        if (behavior == null) {
            return 0;
        }
        int slots;
        try {
            // slots() is asked again on each call, and the result is not cached.
            slots = behavior.slots();
        } catch (RuntimeException e) {
            Constants.LOG.warn("Zubehör {}: slots() fehlgeschlagen", type.id(), e);
            return 0;
        }
        // Clamped to 0..MAX_SLOTS: a behavior answering 12 gives 9, and -3 gives 0.
        return Math.max(0, Math.min(AccessoryContents.MAX_SLOTS, slots));
    }

    /** Ob an diesem Bauplan {@code build} Zubehör mit Lager sitzt. */
    public boolean hasInventory(DroneBuild build) {
        // Returns at the first mount whose accessory has a slot; a build with no accessories gives
        // false.
        for (AccessoryType type : build.accessories().byMount().values()) {
            if (slots(type) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Ob überhaupt schon ein Baustein registriert ist. */
    public boolean any() {
        return !behaviors.isEmpty();
    }

    /** Alle angemeldeten IDs, in Anmeldereihenfolge. */
    @Override
    public List<Identifier> registered() {
        // A snapshot: ids registered after this call do not show up in the returned list.
        return List.copyOf(order);
    }

    // ------------------------------------------------------------------
    // Einsicht in ein Drohnen-Objekt
    // ------------------------------------------------------------------

    @Override
    public Optional<Identifier> accessoryAt(Entity drone, AccessorySlot slot) {
        // Entities that are not quadcopters, and a null slot, give an empty answer rather than an
        // exception.
        if (!(drone instanceof QuadcopterEntity quad) || slot == null) {
            return Optional.empty();
        }
        return quad.build().accessories().at(AccessoryMount.of(slot)).map(AccessoryType::id);
    }

    @Override
    public List<ItemStack> contents(Entity drone, AccessorySlot slot) {
        if (!(drone instanceof QuadcopterEntity quad) || slot == null) {
            return List.of();
        }
        return copies(quad.accessoryContents().at(AccessoryMount.of(slot)));
    }

    @Override
    public Optional<AccessoryInventory> inventory(Entity drone, AccessorySlot slot) {
        // On the client side no inventory is returned, so only the server gets a writable view.
        if (!(drone instanceof QuadcopterEntity quad) || slot == null || quad.level().isClientSide()) {
            return Optional.empty();
        }
        AccessoryMount mount = AccessoryMount.of(slot);
        Optional<AccessoryType> type = quad.build().accessories().at(mount);
        // Uses the clamped slot count; a mount with no accessory, or one without a behavior, gives
        // 0 and so an empty result.
        int size = type.map(this::slots).orElse(0);
        // A size above zero means an accessory was found at the mount, so type.get() has a value.
        return size <= 0 ? Optional.empty() : Optional.of(new DroneInventory(quad, mount, type.get(), size));
    }

    // ------------------------------------------------------------------
    // Einsicht in einen abgelegten Drohnen-Gegenstand
    // ------------------------------------------------------------------

    @Override
    public List<ItemStack> contents(ItemStack droneItem, AccessorySlot slot) {
        if (droneItem == null || slot == null) {
            return List.of();
        }
        // A drone item without the component reads as EMPTY and gives an empty list for every
        // slot.
        AccessoryContents contents =
                droneItem.getOrDefault(AccessoryComponents.CONTENTS.get(), AccessoryContents.EMPTY);
        return copies(contents.at(AccessoryMount.of(slot)));
    }

    // ------------------------------------------------------------------
    // Masse des Gutes
    // ------------------------------------------------------------------

    @Override
    public double itemGrams(ItemStack stack) {
        // A null or empty stack weighs 0 g without asking DroneCargo.
        return stack == null || stack.isEmpty() ? 0.0 : DroneCargo.grams(stack);
    }

    /**
     * Masse der Fracht: zuerst wird das Verhalten des Zubehörs gefragt; liefert es keinen
     * gültigen Wert, wird das Gewicht der einzelnen Stapel summiert. Der Wert ist auf 0 bis
     * 2000 g begrenzt, ein fehlerhafter Ladebaustein kommt dadurch nicht aus dem Wertebereich.
     */
    public double payloadGrams(AccessoryType type, List<ItemStack> contents) {
        AccessoryBehavior behavior = of(type);
        if (behavior != null) {
            try {
                // The behavior gets its own list, so it cannot change the caller's list.
                OptionalDouble custom = behavior.payloadGrams(List.copyOf(contents));
                // NaN and infinite values are ignored and fall through to the sum. A finite value
                // is clamped: 2500 gives 2000, and -5 gives 0.
                if (custom.isPresent()
                        && Double.isFinite(custom.getAsDouble())) {
                    return Math.max(0.0, Math.min(2000.0, custom.getAsDouble()));
                }
            } catch (RuntimeException e) {
                // After a logged failure the per-stack sum below is used instead.
                Constants.LOG.warn("Zubehör {}: payloadGrams() fehlgeschlagen", type.id(), e);
            }
        }
        double sum = 0.0;
        for (ItemStack stack : contents) {
            sum += itemGrams(stack);
        }
        // Only the upper bound is applied here: stacks of 800 g and 1500 g sum to 2300 g and give
        // 2000 g.
        return Math.min(2000.0, sum);
    }

    private static List<ItemStack> copies(List<ItemStack> stacks) {
        // Each stack is copied, so changes made by callers do not reach the stored stacks.
        return stacks.stream().map(ItemStack::copy).toList();
    }
}
