// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The tag that ends a compound; also stands for "nothing". */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    public static final TagType<EndTag> TYPE = TagType.of("END", "TAG_End", in -> INSTANCE);

    private EndTag() {
    }

    @Override
    public byte getId() {
        return Tag.TAG_END;
    }

    @Override
    public TagType<EndTag> getType() {
        return TYPE;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
