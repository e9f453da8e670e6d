// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api.item;

import net.minecraft.world.item.ItemStack;

/** Light levels of items. */
public interface ItemLightSourceManager {
    int getLuminance(ItemStack stack, boolean submergedInWater);

    default int getLuminance(ItemStack stack) {
        return getLuminance(stack, false);
    }
}
