// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.chunk.status;

import net.minecraft.resources.Identifier;

/** The ordered generation steps of a chunk. */
public final class ChunkStatus {
    private static final java.util.Map<String, ChunkStatus> BY_NAME = new java.util.LinkedHashMap<>();

    public static final ChunkStatus EMPTY = register("empty");
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references");
    public static final ChunkStatus BIOMES = register("biomes");
    public static final ChunkStatus NOISE = register("noise");
    public static final ChunkStatus SURFACE = register("surface");
    public static final ChunkStatus CARVERS = register("carvers");
    public static final ChunkStatus FEATURES = register("features");
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light");
    public static final ChunkStatus LIGHT = register("light");
    public static final ChunkStatus SPAWN = register("spawn");
    public static final ChunkStatus FULL = register("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    private static ChunkStatus register(String name) {
        ChunkStatus status = new ChunkStatus(name, BY_NAME.size());
        BY_NAME.put(name, status);
        return status;
    }

    public static ChunkStatus byName(String name) {
        // Only the path is looked up, so "other:full" gives FULL here; the game's registry keys on
        // the whole identifier and would give EMPTY.
        ChunkStatus status = BY_NAME.get(Identifier.parse(name).getPath());
        return status == null ? EMPTY : status;
    }

    public String getName() {
        return name;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
