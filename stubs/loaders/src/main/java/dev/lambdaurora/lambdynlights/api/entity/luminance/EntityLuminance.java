// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api.entity.luminance;

import com.mojang.serialization.MapCodec;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** How bright an entity is. */
public interface EntityLuminance {
    Type type();

    int getLuminance(ItemLightSourceManager itemLightSourceManager, Entity entity);

    /** A kind of entity luminance, registered by id with its codec. */
    record Type(Identifier id, MapCodec<? extends EntityLuminance> codec) {
        private static final Map<Identifier, Type> TYPES = new ConcurrentHashMap<>();

        public static Type register(Identifier id, MapCodec<? extends EntityLuminance> codec) {
            Type type = new Type(id, codec);
            if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Entity luminance type " + id + " is already registered");
            return type;
        }

        /** A type whose only value is the given instance. */
        public static Type registerSimple(Identifier id, EntityLuminance singleton) {
            return register(id, MapCodec.unit(singleton));
        }

        public static Optional<Type> get(Identifier id) {
            return Optional.ofNullable(TYPES.get(id));
        }
    }
}
