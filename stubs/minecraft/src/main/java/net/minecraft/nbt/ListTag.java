// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    public static final TagType<ListTag> TYPE = TagType.of("LIST", "TAG_List", ListTag::readPayload);

    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    private static ListTag readPayload(DataInput input) throws IOException {
        // Unlike the game, no NbtAccounter quota is charged and an end-tag element type paired
        // with a positive size is not rejected; here such input gives a list of that many EndTag
        // entries.
        byte type = input.readByte();
        int size = input.readInt();
        List<Tag> tags = new ArrayList<>(Math.max(0, Math.min(size, 512)));
        for (int i = 0; i < size; i++) {
            Tag tag = TagTypes.getType(type).load(input);
            // Mixed lists are written as compounds wrapping each element under "".
            if (tag instanceof CompoundTag wrapper && wrapper.size() == 1 && wrapper.contains("")) {
                tag = wrapper.get("");
            }
            tags.add(tag);
        }
        return new ListTag(tags);
    }

    private byte elementType() {
        if (list.isEmpty()) {
            return Tag.TAG_END;
        }
        byte type = list.getFirst().getId();
        for (Tag tag : list) {
            if (tag.getId() != type) {
                return Tag.TAG_COMPOUND;
            }
        }
        return type;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte type = elementType();
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            if (type == Tag.TAG_COMPOUND && !(tag instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                wrapper.write(output);
            } else {
                tag.write(output);
            }
        }
    }

    @Override
    public byte getId() {
        return Tag.TAG_LIST;
    }

    @Override
    public TagType<ListTag> getType() {
        return TYPE;
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    public ListTag getListOrEmpty(int index) {
        return getList(index).orElseGet(ListTag::new);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    public Optional<Long> getLong(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asLong() : Optional.empty();
    }

    public long getLongOr(int index, long fallback) {
        return getLong(index).orElse(fallback);
    }

    public Optional<Byte> getByte(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asByte() : Optional.empty();
    }

    public byte getByteOr(int index, byte fallback) {
        return getByte(index).orElse(fallback);
    }

    public Optional<Short> getShort(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asShort() : Optional.empty();
    }

    public short getShortOr(int index, short fallback) {
        return getShort(index).orElse(fallback);
    }

    public Optional<Float> getFloat(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asFloat() : Optional.empty();
    }

    public float getFloatOr(int index, float fallback) {
        return getFloat(index).orElse(fallback);
    }

    public Optional<Double> getDouble(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int index, double fallback) {
        return getDouble(index).orElse(fallback);
    }

    public Optional<Boolean> getBoolean(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asBoolean() : Optional.empty();
    }

    public boolean getBooleanOr(int index, boolean fallback) {
        return getBoolean(index).orElse(fallback);
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return new ListTag(copy);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
