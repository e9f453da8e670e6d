// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** The entry types a loot table file may name under "type" (the ones the mod's tables use). */
public final class LootPoolEntries {
    private static final Map<Identifier, MapCodec<? extends LootPoolEntryContainer>> TYPES = Map.of(
            Identifier.withDefaultNamespace("item"), LootItem.CODEC,
            Identifier.withDefaultNamespace("empty"), EmptyLootItem.CODEC);

    private static final Codec<MapCodec<? extends LootPoolEntryContainer>> TYPE_CODEC = Identifier.CODEC.comapFlatMap(
            id -> TYPES.containsKey(id) ? DataResult.success(TYPES.get(id)) : DataResult.error(() -> "Unknown loot entry type: " + id),
            codec -> TYPES.entrySet().stream().filter(e -> e.getValue() == codec).findFirst().orElseThrow().getKey());

    public static final Codec<LootPoolEntryContainer> CODEC = TYPE_CODEC.dispatch("type",
            entry -> entry instanceof LootItem ? LootItem.CODEC : EmptyLootItem.CODEC, codec -> codec);

    private LootPoolEntries() {
    }
}
