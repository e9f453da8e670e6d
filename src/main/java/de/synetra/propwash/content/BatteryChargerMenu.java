/*
 * Builds the charger screen's container: four battery slots in a row above the player inventory,
 * plus the synced charge data. On the server it wraps the block entity and its ContainerData. On
 * the client it wraps an empty container and data that sync fills in. Menu indices 0 to 3 are the
 * bays, 4 to 30 the main inventory and 31 to 39 the hotbar, and quickMoveStack routes shift-clicks
 * between these ranges.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.Constants;

import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menü des Ladegeräts: vier Akku-Slots in einer Reihe über der Spielerinv.
 * Nur intakte Akkus dürfen eingelegt werden.
 */
public class BatteryChargerMenu extends AbstractContainerMenu {

    public static final int SLOTS = BatteryChargerBlockEntity.SLOTS;

    /** Icon für einen leeren Steckplatz. */
    public static final Identifier EMPTY_SLOT_ICON = Constants.id("gui/slot/battery");

    // Layout
    public static final int[] SLOT_X = {17, 59, 101, 143};
    public static final int SLOT_Y = 30;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 125;

    /** Slot-Bereiche im Container (Shift-Klick): Ladefächer und die Spielerinv getrennt. */
    public static final int INV_START = BatteryChargerBlockEntity.SLOTS;
    /**
     * After the 4 bays come 27 main-inventory slots, so the hotbar starts at 31 and the exclusive
     * end is 40.
     */
    public static final int HOTBAR_START = INV_START + 27;
    public static final int INV_END = INV_START + 36;

    private final Container charger;
    private final ContainerData data;

    /** Client-Seite: leerer Container und leere Daten für den Netzwerk-Dekodierer. */
    public BatteryChargerMenu(int containerId, Inventory inventory) {
        // The sizes must match the block entity's, or the size checks in the main constructor
        // fail.
        this(containerId, inventory, new SimpleContainer(BatteryChargerBlockEntity.SLOTS),
                new SimpleContainerData(BatteryChargerBlockEntity.DATA_COUNT));
    }

    public BatteryChargerMenu(int containerId, Inventory inventory,
                              Container charger, ContainerData data) {
        super(ContentBlocks.BATTERY_CHARGER_MENU.get(), containerId);
        // These checks fail for containers or data that are too small, so both sides must use
        // SLOTS and DATA_COUNT.
        checkContainerSize(charger, BatteryChargerBlockEntity.SLOTS);
        checkContainerDataCount(data, BatteryChargerBlockEntity.DATA_COUNT);
        this.charger = charger;
        this.data = data;
        // startOpen is paired with the stopOpen call in removed.
        charger.startOpen(inventory.player);

        for (int i = 0; i < BatteryChargerBlockEntity.SLOTS; i++) {
            // The bays are added first, so bay i is menu slot i, which battery and the shift-click
            // ranges depend on.
            addSlot(new BatterySlot(charger, i, SLOT_X[i], SLOT_Y));
        }

        // Registering the data makes the server send its values to the client, where
        // remainingSeconds and powered read them.
        addDataSlots(data);
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
    }

    /**
     * Verbleibende Ladezeit in Sekunden, {@link BatteryChargerBlockEntity#NO_TIME}
     * für „wartet gerade" — aus der synchronisierten ContainerData.
     */
    public int remainingSeconds(int bay) {
        // Out-of-range bays read as no time, not as other data indices such as the redstone flag.
        if (bay < 0 || bay >= BatteryChargerBlockEntity.SLOTS) return BatteryChargerBlockEntity.NO_TIME;
        return data.get(bay);
    }

    public boolean powered() {
        return data.get(BatteryChargerBlockEntity.DATA_REDSTONE) != 0;
    }

    public ItemStack battery(int bay) {
        // There is no range check here, so an index above 3 returns a player inventory slot.
        return slots.get(bay).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return charger.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        charger.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);

        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // From a bay, the stack goes to the player inventory and fills from the hotbar end first.
        if (index < INV_START) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else if (Batteries.isBattery(stack)) {
            if (!moveItemStackTo(stack, 0, INV_START, false)) return ItemStack.EMPTY;
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, INV_END, false)) return ItemStack.EMPTY;
        } else {
            if (!moveItemStackTo(stack, INV_START, HOTBAR_START, false)) return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // If nothing moved, EMPTY is returned, which ends the repeated shift-click loop.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;

        slot.onTake(player, stack);
        return original;
    }

    /** Fach für Akkus — aber nur intakte. */
    private static final class BatterySlot extends Slot {
        BatterySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // This mirrors canPlaceItem in the block entity, so players and automation follow the
            // same rule.
            return Batteries.isBattery(stack) && !PartCondition.broken(stack);
        }

        @Override
        public Identifier getNoItemIcon() {
            return EMPTY_SLOT_ICON;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
