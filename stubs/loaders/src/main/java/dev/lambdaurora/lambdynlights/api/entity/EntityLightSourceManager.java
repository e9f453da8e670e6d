// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api.entity;

import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.event.ListenerList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.EntityType;

/** Light sources of entities, filled by the listeners of the register event. */
public interface EntityLightSourceManager {
    ListenerList<OnRegister> onRegisterEvent();

    @FunctionalInterface
    interface OnRegister {
        void onRegister(RegisterContext context);
    }

    interface RegisterContext {
        RegistryAccess registryAccess();

        void register(EntityType<?> type, EntityLuminance... luminances);
    }
}
