// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** An entry that draws from another loot table, named by key or held directly. */
public class NestedLootTable extends LootPoolEntryContainer {
    private final Either<ResourceKey<LootTable>, Holder<LootTable>> contents;

    private NestedLootTable(Either<ResourceKey<LootTable>, Holder<LootTable>> contents) {
        this.contents = contents;
    }

    public Either<ResourceKey<LootTable>, Holder<LootTable>> contents() {
        return contents;
    }

    public static Builder lootTableReference(ResourceKey<LootTable> table) {
        return new Builder(Either.left(table));
    }

    public static Builder lootTableReference(Holder<LootTable> table) {
        return new Builder(Either.right(table));
    }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Either<ResourceKey<LootTable>, Holder<LootTable>> contents;

        Builder(Either<ResourceKey<LootTable>, Holder<LootTable>> contents) {
            this.contents = contents;
        }

        @Override
        public LootPoolEntryContainer build() {
            return new NestedLootTable(contents);
        }
    }
}
