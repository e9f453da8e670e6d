// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

/** The kind of a tag: its name and how to read it. */
public interface TagType<T extends Tag> {
    T load(DataInput input) throws IOException;

    String getName();

    String getPrettyName();

    static <T extends Tag> TagType<T> of(String name, String prettyName, Reader<T> reader) {
        return new TagType<>() {
            @Override
            public T load(DataInput input) throws IOException {
                return reader.read(input);
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getPrettyName() {
                return prettyName;
            }

            @Override
            public String toString() {
                return prettyName;
            }
        };
    }

    /** Reads the payload of a tag. */
    @FunctionalInterface
    interface Reader<T extends Tag> {
        T read(DataInput input) throws IOException;
    }
}
