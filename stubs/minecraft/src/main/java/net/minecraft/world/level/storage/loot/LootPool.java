// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootPoolEntries;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

/** A pool: entries rolled a number of times. */
public class LootPool {
    /** A pool as a loot table file writes it: a whole number of rolls and the entries. */
    public static final Codec<LootPool> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootPoolEntries.CODEC.listOf().fieldOf("entries").forGetter(LootPool::entries),
            Codec.INT.optionalFieldOf("rolls", 1).forGetter(LootPool::rolls)
    ).apply(i, LootPool::new));

    private final List<LootPoolEntryContainer> entries;
    private final int rolls;

    LootPool(List<LootPoolEntryContainer> entries, int rolls) {
        this.entries = List.copyOf(entries);
        this.rolls = rolls;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public List<LootPoolEntryContainer> entries() {
        return entries;
    }

    public int rolls() {
        return rolls;
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private int rolls = 1;

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(entries, rolls);
        }
    }
}
