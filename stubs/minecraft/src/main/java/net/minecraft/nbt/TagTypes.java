// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

/** The tag types by id. */
public final class TagTypes {
    private static final TagType<?>[] TYPES = {
        EndTag.TYPE, ByteTag.TYPE, ShortTag.TYPE, IntTag.TYPE, LongTag.TYPE, FloatTag.TYPE, DoubleTag.TYPE,
        ByteArrayTag.TYPE, StringTag.TYPE, ListTag.TYPE, CompoundTag.TYPE, IntArrayTag.TYPE, LongArrayTag.TYPE
    };

    private TagTypes() {
    }

    public static TagType<?> getType(int id) {
        if (id < 0 || id >= TYPES.length) {
            throw new IllegalArgumentException("Unknown tag type id " + id);
        }
        return TYPES[id];
    }
}
