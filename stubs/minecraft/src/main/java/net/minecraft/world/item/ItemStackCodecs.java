// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Save and network forms of item stacks. Saved: {id, count, components}, where components maps a
 * component id to its value and "!id" to {} for a removed default. Network: count, then item id,
 * then the changed components by registry id.
 */
final class ItemStackCodecs {
    private ItemStackCodecs() {
    }

    /** Codec of a stack's own component changes. */
    static final Codec<Map<DataComponentType<?>, Optional<?>>> PATCH_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Optional<?>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> patch = new IdentityHashMap<>();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    DataResult<String> name = ops.getStringValue(entry.getFirst());
                    if (name.result().isEmpty()) {
                        return DataResult.error(() -> "Component key is not a string: " + entry.getFirst());
                    }
                    String key = name.result().get();
                    boolean removed = key.startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) {
                        return DataResult.error(() -> "Unknown component type: " + key);
                    }
                    if (removed) {
                        patch.put(type, Optional.empty());
                        continue;
                    }
                    if (type.codec() == null) {
                        return DataResult.error(() -> "Component " + key + " is not persistent");
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                    if (value.result().isEmpty()) {
                        return DataResult.error(() -> "Bad value of component " + key + ": " + value.error().map(e -> e.message()).orElse("?"));
                    }
                    patch.put(type, Optional.of(value.result().get()));
                }
                return DataResult.success(Pair.of(patch, ops.empty()));
            });
        }

        @Override
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Optional<?>> input, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> out = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : input.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                // Unlike the game, which leaves out transient types entirely, a removed transient
                // default is still written here as a "!id" entry.
                if (type.isTransient() && entry.getValue().isPresent()) {
                    continue;
                }
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) {
                    return DataResult.error(() -> "Unregistered component type: " + type);
                }
                if (entry.getValue().isEmpty()) {
                    out.add(Pair.of(ops.createString("!" + id), ops.emptyMap()));
                    continue;
                }
                DataResult<T> value = encodeValue(type, entry.getValue().get(), ops);
                if (value.result().isEmpty()) {
                    return DataResult.error(() -> "Can't encode component " + id);
                }
                out.add(Pair.of(ops.createString(id.toString()), value.result().get()));
            }
            return DataResult.success(ops.createMap(out.stream()));
        }
    };

    @SuppressWarnings("unchecked")
    private static <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (V) value);
    }

    private record Saved(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
    }

    private static final Codec<Saved> SAVED_CODEC = new Codec<>() {
        private final Codec<Item> itemCodec = BuiltInRegistries.ITEM.byNameCodec();

        @Override
        public <T> DataResult<Pair<Saved, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T idValue = map.get("id");
                if (idValue == null) {
                    return DataResult.error(() -> "Missing item id");
                }
                DataResult<Item> item = itemCodec.parse(ops, idValue);
                if (item.result().isEmpty()) {
                    return DataResult.error(() -> "Unknown item: " + idValue);
                }
                int count = 1;
                T countValue = map.get("count");
                if (countValue != null) {
                    count = ops.getNumberValue(countValue, 1).intValue();
                }
                Map<DataComponentType<?>, Optional<?>> patch = new IdentityHashMap<>();
                T components = map.get("components");
                if (components != null) {
                    DataResult<Map<DataComponentType<?>, Optional<?>>> parsed = PATCH_CODEC.parse(ops, components);
                    if (parsed.result().isEmpty()) {
                        return DataResult.error(() -> parsed.error().map(e -> e.message()).orElse("Bad components"));
                    }
                    patch = parsed.result().get();
                }
                return DataResult.success(Pair.of(new Saved(item.result().get(), count, patch), ops.empty()));
            });
        }

        @Override
        public <T> DataResult<T> encode(Saved input, DynamicOps<T> ops, T prefix) {
            return itemCodec.encodeStart(ops, input.item()).flatMap(id -> PATCH_CODEC.encodeStart(ops, input.patch())
                    .map(components -> {
                        List<Pair<T, T>> out = new ArrayList<>();
                        out.add(Pair.of(ops.createString("id"), id));
                        out.add(Pair.of(ops.createString("count"), ops.createInt(input.count())));
                        if (!input.patch().isEmpty()) {
                            out.add(Pair.of(ops.createString("components"), components));
                        }
                        return ops.createMap(out.stream());
                    }));
        }
    };

    /** Codec of a non-empty stack; empty stacks are an error. */
    static final Codec<ItemStack> CODEC = SAVED_CODEC.flatXmap(
            saved -> {
                ItemStack stack = ItemStack.withPatch(saved.item(), saved.count(), saved.patch());
                return stack.isEmpty() ? DataResult.error(() -> "Empty stack") : DataResult.success(stack);
            },
            stack -> stack.isEmpty()
                    ? DataResult.error(() -> "Empty stack can't be saved")
                    : DataResult.success(new Saved(stack.getItem(), stack.getCount(), stack.getComponentsPatch())));

    /** Codec where an empty map stands for the empty stack. */
    static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            Optional<Stream<Pair<T, T>>> entries = ops.getMapValues(input).result();
            if (entries.isPresent() && entries.get().findAny().isEmpty()) {
                return DataResult.success(Pair.of(ItemStack.EMPTY, ops.empty()));
            }
            return CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }
    };

    /** Network form; a count of 0 is the empty stack. */
    static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) {
                return ItemStack.EMPTY;
            }
            Item item = BuiltInRegistries.ITEM.byIdOrThrow(buf.readVarInt());
            int changes = buf.readVarInt();
            Map<DataComponentType<?>, Optional<?>> patch = new IdentityHashMap<>();
            for (int i = 0; i < changes; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byIdOrThrow(buf.readVarInt());
                boolean present = buf.readBoolean();
                patch.put(type, present ? Optional.of(decodeValue(type, buf)) : Optional.empty());
            }
            return ItemStack.withPatch(item, count, patch);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeVarInt(BuiltInRegistries.ITEM.getIdOrThrow(stack.getItem()));
            List<Map.Entry<DataComponentType<?>, Optional<?>>> synced = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : stack.getComponentsPatch().entrySet()) {
                if (entry.getValue().isEmpty() || entry.getKey().streamCodec() != null) {
                    synced.add(entry);
                }
            }
            // The game writes the added and removed counts as two separate numbers, with the added
            // entries first. This stub writes one count and a present flag per entry, so its bytes
            // don't match the game's format.
            buf.writeVarInt(synced.size());
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : synced) {
                buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getIdOrThrow(entry.getKey()));
                buf.writeBoolean(entry.getValue().isPresent());
                entry.getValue().ifPresent(value -> encodeValue(entry.getKey(), buf, value));
            }
        }
    };

    static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) {
                // The game throws netty's DecoderException here and EncoderException in encode;
                // this stub throws IllegalStateException in both.
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
            OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list());

    private static <V> V decodeValue(DataComponentType<V> type, RegistryFriendlyByteBuf buf) {
        StreamCodec<? super RegistryFriendlyByteBuf, V> codec = type.streamCodec();
        if (codec == null) {
            throw new IllegalStateException("Component " + type + " is not synced");
        }
        return codec.decode(buf);
    }

    @SuppressWarnings("unchecked")
    private static <V> void encodeValue(DataComponentType<V> type, RegistryFriendlyByteBuf buf, Object value) {
        StreamCodec<? super RegistryFriendlyByteBuf, V> codec = type.streamCodec();
        if (codec != null) {
            codec.encode(buf, (V) value);
        }
    }
}
