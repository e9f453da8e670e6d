package de.synetra.propwash.drone;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.content.PartCondition;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The slots of the drone service menu, backed directly by the drone: the battery slot reads from and
 * writes straight back to the entity. The battery is a plain removable slot; props never leave the
 * drone through this container (see {@link DroneServiceMenu}); {@link DroneServiceMenu.PropSlot}
 * only shows them.
 */
public class DroneServiceContainer implements Container {
    public static final int BATTERY = 0;
    public static final int PROP_START = 1;
    public static final int SIZE = 5;

    private final QuadcopterEntity drone;

    public DroneServiceContainer(QuadcopterEntity drone) {
        this.drone = drone;
    }

    public QuadcopterEntity drone() {
        return drone;
    }

    public static boolean isProp(int slot) {
        return slot >= PROP_START && slot < SIZE;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot == BATTERY) {
            return drone.batteryStack();
        }
        if (isProp(slot)) {
            return propStack(drone, slot - PROP_START);
        }
        return ItemStack.EMPTY;
    }

    /**
     * The prop at the given position as a stack carrying its condition.
     */
    public static ItemStack propStack(QuadcopterEntity drone, int position) {
        ItemStack stack = ContentItems.stack(drone.build().prop());
        return PartCondition.with(stack, drone.wear().prop(position));
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot == BATTERY && count > 0 && !drone.batteryLocked()) {
            return drone.takeBattery();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return removeItem(slot, 1);
    }

    @Override
    public void setItem(int slot, ItemStack itemStack) {
        if (slot != BATTERY || drone.batteryLocked()) {
            return;
        }
        Optional<BatteryType> type = Batteries.typeOf(itemStack);
        if (itemStack.isEmpty() || type.isEmpty()) {
            if (drone.hasBattery()) {
                drone.takeBattery();
            }
        } else {
            drone.insertBattery(type.get(), Batteries.charge(itemStack), PartCondition.of(itemStack));
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public void setChanged() {}

    @Override
    public boolean stillValid(Player player) {
        return DroneServiceMenu.usable(drone, player);
    }

    @Override
    public void clearContent() {
        setItem(BATTERY, ItemStack.EMPTY);
    }
}
