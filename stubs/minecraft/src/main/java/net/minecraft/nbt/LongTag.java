// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one long. */
public record LongTag(long value) implements NumericTag {
    public static final TagType<LongTag> TYPE = TagType.of("LONG", "TAG_Long", in -> new LongTag(in.readLong()));

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return Tag.TAG_LONG;
    }

    @Override
    public TagType<LongTag> getType() {
        return TYPE;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
