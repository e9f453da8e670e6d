// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A tag holding an array of longs. */
public final class LongArrayTag implements Tag {
    public static final TagType<LongArrayTag> TYPE = TagType.of("LONG[]", "TAG_Long_Array", in -> {
        int size = in.readInt();
        long[] data = new long[size];
        for (int i = 0; i < size; i++) {
            data[i] = in.readLong();
        }
        return new LongArrayTag(data);
    });

    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override
    public byte getId() {
        return Tag.TAG_LONG_ARRAY;
    }

    @Override
    public TagType<LongArrayTag> getType() {
        return TYPE;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long v : data) {
            output.writeLong(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LongArrayTag other && Arrays.equals(data, other.data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Prints bare numbers such as [L;1,2]; the game's text form adds an L to each element, as
        // in [L;1L,2L].
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(data[i]);
        }
        return sb.append(']').toString();
    }
}
