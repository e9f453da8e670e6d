// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A tag mapping names to tags. Getters return Optional, or take a fallback ("...Or"). */
public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? DataResult.success(Pair.of(compound.copy(), ops.empty()))
                    : DataResult.error(() -> "Not a compound tag: " + tag);
        }

        @Override
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, NbtOps.INSTANCE.convertTo(ops, input));
        }
    };
    public static final TagType<CompoundTag> TYPE = TagType.of("COMPOUND", "TAG_Compound", CompoundTag::readPayload);

    private final Map<String, Tag> tags;

    /**
     * Entries keep insertion order here, so keySet, write and toString follow the order of puts;
     * the game backs a compound with a HashMap, whose order is not insertion order.
     */
    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    /**
     * Unlike the game's reader, this one keeps no NbtAccounter, so it sets no limit on nesting
     * depth or on the number of bytes read.
     */
    private static CompoundTag readPayload(DataInput input) throws IOException {
        CompoundTag result = new CompoundTag();
        byte id;
        while ((id = input.readByte()) != Tag.TAG_END) {
            String key = input.readUTF();
            result.tags.put(key, TagTypes.getType(id).load(input));
        }
        return result;
    }

    @Override
    public byte getId() {
        return Tag.TAG_COMPOUND;
    }

    @Override
    public TagType<CompoundTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            output.writeByte(e.getValue().getId());
            if (e.getValue().getId() != Tag.TAG_END) {
                output.writeUTF(e.getKey());
                e.getValue().write(output);
            }
        }
        output.writeByte(Tag.TAG_END);
    }

    @Override
    public Optional<CompoundTag> asCompound() {
        return Optional.of(this);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, value);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public CompoundTag putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
        return this;
    }

    public Optional<String> getString(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asString();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public CompoundTag putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
        return this;
    }

    public Optional<Integer> getInt(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asInt();
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public CompoundTag putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
        return this;
    }

    public Optional<Long> getLong(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asLong();
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public CompoundTag putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
        return this;
    }

    public Optional<Byte> getByte(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asByte();
    }

    public byte getByteOr(String key, byte fallback) {
        return getByte(key).orElse(fallback);
    }

    public CompoundTag putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
        return this;
    }

    public Optional<Short> getShort(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asShort();
    }

    public short getShortOr(String key, short fallback) {
        return getShort(key).orElse(fallback);
    }

    public CompoundTag putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
        return this;
    }

    public Optional<Float> getFloat(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asFloat();
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public CompoundTag putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
        return this;
    }

    public Optional<Double> getDouble(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asDouble();
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public CompoundTag putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
        return this;
    }

    public Optional<Boolean> getBoolean(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asBoolean();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public CompoundTag putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
        return this;
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    /** Copies every entry of the other tag in, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag otherCompound && tags.get(e.getKey()) instanceof CompoundTag own) {
                own.merge(otherCompound);
            } else {
                tags.put(e.getKey(), value.copy());
            }
        }
        return this;
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        store(key, codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        tags.put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    public <T> void store(MapCodec<T> codec, T value) {
        store(codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(MapCodec<T> codec, DynamicOps<Tag> ops, T value) {
        Tag encoded = codec.codec().encodeStart(ops, value).getOrThrow();
        if (encoded instanceof CompoundTag compound) {
            merge(compound);
        }
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return read(key, codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag tag = tags.get(key);
        // A parse failure quietly becomes an empty Optional here, where the game also logs the
        // failed field and its error.
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }

    public <T> Optional<T> read(MapCodec<T> codec) {
        return read(codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(MapCodec<T> codec, DynamicOps<Tag> ops) {
        return codec.codec().parse(ops, this).result();
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof CompoundTag other && tags.equals(other.tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * Keys are written as they stand, unlike the game's string form, which quotes keys that hold
     * characters outside its plain set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            sb.append(first ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
            first = false;
        }
        return sb.append('}').toString();
    }
}
