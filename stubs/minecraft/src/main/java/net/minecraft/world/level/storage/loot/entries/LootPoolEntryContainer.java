// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.storage.loot.entries;

/** One entry of a loot pool. */
public abstract class LootPoolEntryContainer {
    /** Builds an entry. */
    public abstract static class Builder<T extends Builder<T>> {
        public abstract LootPoolEntryContainer build();
    }
}
