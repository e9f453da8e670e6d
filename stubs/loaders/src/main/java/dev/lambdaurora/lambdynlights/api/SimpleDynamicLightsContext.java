// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.entity.EntityLightSourceManager;
import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.event.ListenerList;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * A plain context a host can hand to initializers: items give no light, entity light sources are
 * collected when reload(registryAccess) fires the register event, and an entity's luminance is the
 * brightest of its type's luminances.
 */
public final class SimpleDynamicLightsContext implements DynamicLightsContext {
    private final ItemLightSourceManager items = (stack, submerged) -> 0;
    private final Entities entities = new Entities();

    @Override
    public ItemLightSourceManager itemLightSourceManager() {
        return items;
    }

    @Override
    public EntityLightSourceManager entityLightSourceManager() {
        return entities;
    }

    /** Clears the entity light sources and fires the register event again. */
    public void reload(RegistryAccess registryAccess) {
        entities.reload(registryAccess);
    }

    private final class Entities implements EntityLightSourceManager {
        private final ListenerList<OnRegister> onRegister = new ListenerList<>();
        private final Map<EntityType<?>, List<EntityLuminance>> luminances = new LinkedHashMap<>();

        @Override
        public ListenerList<OnRegister> onRegisterEvent() {
            return onRegister;
        }

        synchronized void reload(RegistryAccess registryAccess) {
            luminances.clear();
            RegisterContext context = new RegisterContext() {
                @Override
                public RegistryAccess registryAccess() {
                    return registryAccess;
                }

                @Override
                public void register(EntityType<?> type, EntityLuminance... values) {
                    luminances.computeIfAbsent(type, t -> new ArrayList<>()).addAll(List.of(values));
                }
            };
            for (OnRegister listener : onRegister.listeners()) listener.onRegister(context);
        }

        @Override
        public synchronized List<EntityLuminance> getLuminances(EntityType<?> type) {
            return List.copyOf(luminances.getOrDefault(type, List.of()));
        }

        @Override
        public int getLuminance(Entity entity) {
            int best = 0;
            for (EntityLuminance luminance : getLuminances(entity.getType())) {
                best = Math.max(best, luminance.getLuminance(items, entity));
            }
            return best;
        }
    }
}
