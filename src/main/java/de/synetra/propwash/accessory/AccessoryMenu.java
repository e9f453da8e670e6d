/*
 * Builds the container menu for accessory storage on both server and client. The server
 * constructor reads slot counts from the drone's accessory behaviors and wraps the drone in an
 * AccessoryContainer. The client constructor rebuilds the same counts from the Opening snapshot
 * decoded by OPENING and uses a plain SimpleContainer filled by synchronization. Both feed one
 * private constructor, so slot indices and positions match on each side: accessory slots first,
 * numbered across mounts in ordinal order, then the player inventory. Each slot asks the current
 * accessory's behavior whether an item fits and how many may stack.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.api.accessory.AccessoryBehavior;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.VarInt;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Menü der Zubehörinhalte: je Halterung mit Plätzen eine Zeile, darunter das Spielerinventar.
 * Server und Client teilen die Geometrie.
 */
public class AccessoryMenu extends AbstractContainerMenu {
    public static final Component TITLE = Component.translatable("propwash.accessory.menu.title");

    /**
     * Length of every sizes array; the codec writes and reads exactly this many bytes, so both
     * sides must agree on the mount set.
     */
    public static final int MOUNTS = AccessoryMount.values().length;
    public static final int LEFT = 8;
    /**
     * Accessory slots sit 18 pixels apart from SLOT_X, with rows ROW_HEIGHT apart starting at
     * FIRST_ROW_Y.
     */
    public static final int SLOT_X = 34;
    public static final int FIRST_ROW_Y = 30;
    public static final int ROW_HEIGHT = 30;
    public static final int WIDTH = 204;

    private final int droneId;
    private final Player player;
    private final Container container;
    /**
     * Slot count per mount ordinal; zero means that mount gets no row.
     */
    private final int[] sizes;
    /**
     * Container index of each mount's first slot; a mount with no slots records the running index
     * without advancing it.
     */
    private final int[] firstIndex = new int[MOUNTS];
    private final List<AccessoryMount> rows = new ArrayList<>();
    /**
     * Accessory slot count: menu slots below this index are accessory slots, and the rest are the
     * player inventory.
     */
    private final int total;
    private final int inventoryY;

    /** Gesamthöhe des Menüs. */
    public static int height(int rows) {
        // Example: with two rows inventoryY is 30 + 60 + 10 = 100, so the height is 100 + 58 + 18
        // + 8 = 184.
        return inventoryY(rows) + 58 + 18  // drei Reihen samt Abstand + Schnellleiste
                + 8;                        // Rand unten
    }

    /** Drohne und Platzzahl je Halterung, vom Server an den Client. */
    public static final StreamCodec<ByteBuf, Opening> OPENING = StreamCodec.of(
            (buf, o) -> {
                // Counts go out as single bytes in ordinal order after the varint drone id.
                VarInt.write(buf, o.droneId());
                for (int mount = 0; mount < MOUNTS; mount++) buf.writeByte(o.sizes()[mount]);
            },
            buf -> {
                int droneId = VarInt.read(buf);
                int[] sizes = new int[MOUNTS];
                for (int mount = 0; mount < MOUNTS; mount++) {
                    // Each count is clamped to 0..9, e.g. a byte of 12 yields 9.
                    sizes[mount] = Math.max(0, Math.min(9, buf.readUnsignedByte()));
                }
                return new Opening(droneId, sizes);
            });

    /** Die Drohne und die Platzzahl je Halterung (in Ordinal-Reihenfolge). */
    public record Opening(int droneId, int[] sizes) {}

    /** Server-Seite: die Inhalte kommen aus der Drohne. */
    public AccessoryMenu(int id, Inventory inv, QuadcopterEntity drone) {
        // sizes(drone) is evaluated twice, once for the menu geometry and once for the container.
        this(id, inv, drone.getId(), sizes(drone),
                new AccessoryContainer(drone, sizes(drone)));
    }

    /** Client-Seite: Platzzahlen aus dem Snapshot, Inhalte per Synchronisation. */
    public AccessoryMenu(int id, Inventory inv, Opening snapshot) {
        // The snapshot array is cloned so the menu keeps its own sizes, and the container is sized
        // to their sum so every slot index exists.
        this(id, inv, snapshot.droneId(), snapshot.sizes().clone(),
                new SimpleContainer(sum(snapshot.sizes())));
    }

    private AccessoryMenu(int id, Inventory inv, int droneId, int[] sizes,
            Container container) {
        super(AccessoryModule.ACCESSORY_MENU.get(), id);
        this.droneId = droneId;
        this.player = inv.player;
        this.container = container;
        this.sizes = sizes;
        // Eine Zeile je Halterung mit Plätzen; die Containerindizes laufen über alle Halterungen fort.
        int index = 0;
        // Example with mounts of sizes 2, 0, 3: firstIndex is 0, 2, 2; indices 0-1 fill row 0,
        // indices 2-4 fill row 1, and total is 5.
        for (AccessoryMount mount : AccessoryMount.values()) {
            int size = sizes[mount.ordinal()];
            firstIndex[mount.ordinal()] = index;
            if (size > 0) {
                int row = rows.size();
                rows.add(mount);
                for (int slot = 0; slot < size; slot++) {
                    // The row number counts only mounts with slots, so empty mounts leave no
                    // vertical gap.
                    addSlot(new AccessorySlotView(container, index + slot, SLOT_X + slot * 18,
                            FIRST_ROW_Y + row * ROW_HEIGHT, mount, slot));
                }
                index += size;
            }
        }
        total = index;
        inventoryY = inventoryY(rows.size());
        // Player slots are added after all accessory slots; quickMoveStack relies on this by
        // treating indices from total upward as the inventory.
        addStandardInventorySlots(inv, inventoryX(), inventoryY);
    }

    public static int inventoryX() {
        return 21;
    }

    /** Oberkante des Spielerinventars; mindestens eine Zeile wird freigehalten. */
    public static int inventoryY(int rows) {
        // At least one row is reserved even with none, e.g. 0 rows gives 30 + 30 + 10 = 70.
        return FIRST_ROW_Y + Math.max(1, rows) * ROW_HEIGHT + 10;
    }

    /** Platzzahl je Halterung nach dem Verhalten des angebauten Zubehörs. */
    public static int[] sizes(QuadcopterEntity drone) {
        int[] sizes = new int[MOUNTS];
        for (AccessoryMount mount : AccessoryMount.values()) {
            // Mounts without an accessory get 0, and the behavior is asked through the unladen
            // type.
            sizes[mount.ordinal()] = drone.build().accessories().at(mount)
                    .map(type -> AccessoryBehaviors.INSTANCE.slots(type.unladen())).orElse(0);
        }
        return sizes;
    }

    private static int sum(int[] sizes) {
        int total = 0;
        for (int size : sizes) {
            total += size;
        }
        return total;
    }

    public static boolean storable(ItemStack stack) {
        // Rejects items that cannot go inside container items and items already carrying the
        // accessory CONTENTS component.
        return stack.getItem().canFitInsideContainerItems() && !stack.has(AccessoryComponents.CONTENTS.get());
    }

    public static boolean usable(@Nullable QuadcopterEntity drone, Player player) {
        // Requires the same level and a distance of at most 8 blocks.
        return drone != null && !drone.isRemoved() && drone.level() == player.level()
                && player.position().distanceTo(drone.position()) <= 8.0;
    }

    public int droneId() {
        return droneId;
    }

    public List<AccessoryMount> rows() {
        // Returns an unmodifiable copy so callers cannot change the row order the geometry was
        // built from.
        return List.copyOf(rows);
    }

    public int size(AccessoryMount mount) {
        return sizes[mount.ordinal()];
    }

    public int inventoryTop() {
        return inventoryY;
    }

    public @Nullable QuadcopterEntity drone() {
        // On the server the container holds the drone itself; on the client it is looked up by id
        // in the player's level and may be null.
        if (container instanceof AccessoryContainer accessories) {
            return accessories.drone();
        }
        Entity entity = player.level().getEntity(droneId);
        return entity instanceof QuadcopterEntity drone ? drone : null;
    }

    public @Nullable AccessoryType accessory(AccessoryMount mount) {
        QuadcopterEntity drone = drone();
        return drone == null ? null
                : drone.build().accessories().at(mount).map(AccessoryType::unladen).orElse(null);
    }

    @Override
    public void broadcastChanges() {
        if (container instanceof AccessoryContainer accessories) {
            // Calls refresh on the server container before the base class compares and sends slot
            // changes.
            accessories.refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        if (container instanceof AccessoryContainer accessories) {
            return accessories.stillValid(player);
        }
        // The client-side menu never closes itself; validity is decided by the server container.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int inventoryStart = total;
        int inventoryEnd = slots.size();
        // Accessory slots move into the player inventory, filled from its end; inventory items
        // move into accessory slots from the first one.
        if (slotIndex < total) {
            if (!moveItemStackTo(stack, inventoryStart, inventoryEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, total, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved, which is signalled by returning EMPTY.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    /** Platz einer Halterung; Annahme und Stapelgröße entscheidet das Verhalten des Zubehörs. */
    public final class AccessorySlotView extends Slot {
        private final AccessoryMount mount;
        /** Position innerhalb der Halterung, wie das Verhalten sie zählt. */
        private final int localSlot;

        AccessorySlotView(Container container, int index, int x, int y, AccessoryMount mount,
                int localSlot) {
            super(container, index, x, y);
            this.mount = mount;
            this.localSlot = localSlot;
        }

        /** Die Halterung dieses Platzes. */
        public AccessoryMount mount() { return mount; }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Non-storable items are refused before any behavior is consulted.
            if (!AccessoryMenu.storable(stack))
                return false;
            AccessoryBehavior behavior = AccessoryBehaviors.INSTANCE.of(AccessoryMenu.this.accessory(mount));
            // Without a behavior only the client's SimpleContainer accepts, so the client takes
            // whatever the server syncs while the server-side container refuses.
            if (behavior == null) return AccessoryMenu.this.container instanceof SimpleContainer;
            try {
                // A throwing behavior counts as a refusal.
                return behavior.accepts(localSlot, stack);
            } catch (RuntimeException ex) {
                return false;
            }
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            AccessoryBehavior behavior = AccessoryBehaviors.INSTANCE.of(AccessoryMenu.this.accessory(mount));
            int cap = super.getMaxStackSize(stack);
            if (behavior == null) return cap;
            try {
                // The behavior's limit is clamped between 1 and the normal cap, e.g. 0 with cap 64
                // gives 1, and 100 gives 64.
                return Math.max(1, Math.min(cap, behavior.maxStackSize(localSlot, stack)));
            } catch (RuntimeException ex) {
                return cap;
            }
        }
    }

}
