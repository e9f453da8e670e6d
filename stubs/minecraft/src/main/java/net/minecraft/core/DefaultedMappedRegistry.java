// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A mapped registry whose lookups fall back to the entry under the default id. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override
    public Identifier getDefaultKey() {
        return defaultKey;
    }

    /**
     * Looks the default up on each call, and it is null until its id is registered; Minecraft
     * instead keeps the holder it saved when that id was registered.
     */
    private T defaultValue() {
        return super.getValue(defaultKey);
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T getValue(Identifier id) {
        T value = super.getValue(id);
        return value == null ? defaultValue() : value;
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        T value = super.getValue(entryKey);
        return value == null ? defaultValue() : value;
    }

    @Override
    public java.util.Optional<T> getOptional(Identifier id) {
        return java.util.Optional.ofNullable(super.getValue(id));
    }

    @Override
    public java.util.Optional<T> getOptional(ResourceKey<T> entryKey) {
        return java.util.Optional.ofNullable(super.getValue(entryKey));
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? defaultValue() : value;
    }

    @Override
    public int getId(T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(defaultValue()) : id;
    }
}
