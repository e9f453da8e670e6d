// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired once per registry; register(key, ...) runs its consumer only for the registry this event
 * is for, and the helper puts the entries into that registry.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        if (!this.registryKey.equals(registryKey)) return;
        Registry<T> target = (Registry<T>) registry;
        consumer.accept(new RegisterHelper<>() {
            @Override
            public void register(ResourceKey<T> key, T value) {
                Registry.register(target, key, value);
            }

            @Override
            public void register(Identifier name, T value) {
                Registry.register(target, name, value);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    public interface RegisterHelper<T> {
        void register(Identifier name, T value);

        void register(ResourceKey<T> key, T value);
    }
}
