// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;

/** Records entity data serializers by id. */
public final class FabricEntityDataRegistry {
    private static final Map<Identifier, EntityDataSerializer<?>> SERIALIZERS = new LinkedHashMap<>();

    private FabricEntityDataRegistry() {
    }

    public static synchronized void register(Identifier id, EntityDataSerializer<?> serializer) {
        if (SERIALIZERS.containsKey(id)) throw new IllegalArgumentException("Entity data serializer " + id + " is already registered");
        if (SERIALIZERS.containsValue(serializer)) throw new IllegalArgumentException("Entity data serializer for " + id + " is already registered");
        SERIALIZERS.put(id, serializer);
    }
}
