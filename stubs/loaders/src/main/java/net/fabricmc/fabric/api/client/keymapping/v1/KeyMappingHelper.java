// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

/** Records the key mappings a mod adds. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : MAPPINGS) {
            if (existing == mapping) throw new IllegalArgumentException("Key mapping is already registered");
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static synchronized List<KeyMapping> registered() {
        return List.copyOf(MAPPINGS);
    }
}
