package de.synetra.propwash.neoforge;

import de.synetra.propwash.apiimpl.LootInjectionsImpl;
import de.synetra.propwash.content.ChestLoot;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.LootTableLoadEvent;

final class NeoForgeLootInjections {

  private NeoForgeLootInjections() {}

  static void register(IEventBus bus) {
    bus.addListener(LootTableLoadEvent.class, NeoForgeLootInjections::onLoad);
  }

  private static void onLoad(LootTableLoadEvent event) {
    // The built-in tables first, as on Fabric.
    ChestLoot.tableFor(event.getKey()).ifPresent(table -> addPool(event, table));
    for (ResourceKey<LootTable> injection : LootInjectionsImpl.INSTANCE.tablesFor(event.getKey())) {
      addPool(event, injection);
    }
  }

  /**
   * Each table gets its own new pool with a single nested reference. getOrThrow throws when the
   * key is missing from the registries.
   */
  private static void addPool(LootTableLoadEvent event, ResourceKey<LootTable> table) {
    event.getTable().addPool(LootPool.lootPool()
        .add(NestedLootTable.lootTableReference(event.getRegistries().getOrThrow(table)))
        .build());
  }
}
