/*
 * Maps one charger bay's stack to empty, charging or full, for use as a block state property.
 */
package de.synetra.propwash.content;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;

/**
 * Zustand eines einzelnen Ladefaches des Ladegeräts, als Block-Property.
 */
public enum BayState implements StringRepresentable {

    EMPTY("empty"),
    CHARGING("charging"),
    FULL("full");

    private final String name;

    BayState(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static BayState of(ItemStack stack) {
        // Any non-battery stack, including an empty one, counts as an empty bay.
        if (!Batteries.isBattery(stack)) return EMPTY;
        return Batteries.isFull(Batteries.charge(stack)) ? FULL : CHARGING;
    }
}
