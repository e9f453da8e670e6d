// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A tag holding an array of ints. */
public final class IntArrayTag implements Tag {
    /**
     * Loads with no size quota here, while the game's loader also takes an NbtAccounter and
     * charges each array against it, failing once the limit is passed.
     */
    public static final TagType<IntArrayTag> TYPE = TagType.of("INT[]", "TAG_Int_Array", in -> {
        int size = in.readInt();
        int[] data = new int[size];
        for (int i = 0; i < size; i++) {
            data[i] = in.readInt();
        }
        return new IntArrayTag(data);
    });

    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override
    public byte getId() {
        return Tag.TAG_INT_ARRAY;
    }

    @Override
    public TagType<IntArrayTag> getType() {
        return TYPE;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) {
            output.writeInt(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof IntArrayTag other && Arrays.equals(data, other.data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(data[i]);
        }
        return sb.append(']').toString();
    }
}
