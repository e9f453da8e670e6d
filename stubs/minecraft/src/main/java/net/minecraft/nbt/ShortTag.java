// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one short. */
public record ShortTag(short value) implements NumericTag {
    public static final TagType<ShortTag> TYPE = TagType.of("SHORT", "TAG_Short", in -> new ShortTag(in.readShort()));

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return Tag.TAG_SHORT;
    }

    @Override
    public TagType<ShortTag> getType() {
        return TYPE;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeShort(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
