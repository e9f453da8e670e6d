// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** A tag holding a string. */
public record StringTag(String value) implements PrimitiveTag {
    public static final TagType<StringTag> TYPE = TagType.of("STRING", "TAG_String", in -> new StringTag(in.readUTF()));
    private static final StringTag EMPTY = new StringTag("");

    public static StringTag valueOf(String value) {
        return value.isEmpty() ? EMPTY : new StringTag(value);
    }

    @Override
    public byte getId() {
        return Tag.TAG_STRING;
    }

    @Override
    public TagType<StringTag> getType() {
        return TYPE;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return quoteAndEscape(value);
    }

    public static String quoteAndEscape(String text) {
        // Always uses double quotes; the game uses single quotes when the first quote in the text
        // is a double quote.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
