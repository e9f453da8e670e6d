// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.entity.EntityLightSourceManager;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

/** What an initializer gets: the managers of item and entity light sources. */
public interface DynamicLightsContext {
    ItemLightSourceManager itemLightSourceManager();

    EntityLightSourceManager entityLightSourceManager();
}
