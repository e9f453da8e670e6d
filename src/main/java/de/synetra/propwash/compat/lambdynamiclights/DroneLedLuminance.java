/*
 * Supplies LambDynamicLights with a light level for each drone. The single instance is registered
 * once as a simple luminance type. getLuminance asks DroneLeds for the level of a live
 * QuadcopterEntity and gives 0 for any other entity or for a removed drone.
 */
package de.synetra.propwash.compat.lambdynamiclights;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.led.DroneLeds;

import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import net.minecraft.world.entity.Entity;

/**
 * LambDynamicLights-Adapter für die LED-Streifen der Drohnen ({@link EntityLuminance}).
 */
public final class DroneLedLuminance implements EntityLuminance {
    public static final DroneLedLuminance INSTANCE = new DroneLedLuminance();

    /**
     * Built from INSTANCE, so INSTANCE must stay declared above this field. Static initializers
     * run in textual order, so swapping the two would register null.
     */
    public static final Type TYPE = Type.registerSimple(Constants.id("drone_leds"), INSTANCE);

    private DroneLedLuminance() {
    }

    @Override
    public Type type() {
        return TYPE;
    }

    @Override
    public int getLuminance(final ItemLightSourceManager itemLightSourceManager, final Entity entity) {
        if (entity instanceof QuadcopterEntity drone && !drone.isRemoved()) {
            return DroneLeds.luminance(drone);
        }
        return 0;
    }
}
