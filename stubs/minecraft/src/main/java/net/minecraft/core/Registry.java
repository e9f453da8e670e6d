// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/** A registry: values stored under ids, with a numeric id each, looked up both ways. */
public interface Registry<T> extends Iterable<T>, HolderLookup.RegistryLookup<T>, IdMap<T> {
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(getValue(key));
    }

    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key() + ": " + key);
        }
        return value;
    }

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> getAny();

    Optional<Holder.Reference<T>> getRandom(RandomSource random);

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Set<ResourceKey<T>> registryKeySet();

    default Stream<T> stream() {
        return entrySet().stream().map(Map.Entry::getValue);
    }

    Holder<T> wrapAsHolder(T value);

    Stream<HolderSet.Named<T>> getTags();

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return get(tag).<Iterable<Holder<T>>>map(set -> set).orElse(java.util.List.of());
    }

    default Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            T value = getValue(id);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown registry key in " + key() + ": " + id);
        }, value -> {
            Identifier id = getKey(value);
            // Encoding a value that has no id throws here, while the game's byNameCodec returns an
            // error result for an unregistered value.
            if (id == null) {
                throw new IllegalStateException("Unknown registry element in " + key() + ": " + value);
            }
            return id;
        });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        // A holder without a key, such as a Direct one, makes encoding throw here, where the game
        // returns an error result naming the unregistered holder.
        return Identifier.CODEC.comapFlatMap(id -> get(id).<DataResult<Holder<T>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                holder -> holder.unwrapKey().map(ResourceKey::identifier)
                        .orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key() + ": " + holder)));
    }

    default net.minecraft.network.codec.StreamCodec<ByteBuf, T> byIdStreamCodec() {
        return net.minecraft.network.codec.ByteBufCodecs.idMapper(this::byIdOrThrow, this::getIdOrThrow);
    }

    default T byIdOrThrow(int id) {
        T value = byId(id);
        if (value == null) {
            throw new IllegalArgumentException("No value with id " + id + " in " + key());
        }
        return value;
    }

    default int getIdOrThrow(T value) {
        int id = getId(value);
        if (id == -1) {
            throw new IllegalArgumentException("Can't find id for '" + value + "' in " + key());
        }
        return id;
    }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((WritableRegistry<T>) registry).register(key, value, RegistrationInfo.BUILT_IN);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
