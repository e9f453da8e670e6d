// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the key mappings and key categories a mod adds. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void register(KeyMapping mapping) {
        if (mappings.contains(mapping)) throw new IllegalArgumentException("Key mapping is already registered");
        mappings.add(mapping);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Key category is already registered");
        categories.add(category);
    }

    public List<KeyMapping> getMappings() {
        return List.copyOf(mappings);
    }
}
