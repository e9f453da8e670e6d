package de.synetra.propwash.fabric;

import de.synetra.propwash.apiimpl.LootInjectionsImpl;
import de.synetra.propwash.content.ChestLoot;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;

/**
 * Chest-Loot fuer Fabric: Loot-Table-Modifikation via
 * {@link LootTableEvents#MODIFY}. Die bestehenden Pools bleiben unveraendert -
 * wir haengen je einen Pool mit einer nested Reference auf unsere Tabelle an.
 */
final class FabricChestLoot {
    private FabricChestLoot() {
    }

    static void register() {
        // Each matching id appends its own pool; an id listed twice adds two pools.
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            // eingebaute Tabellen
            ChestLoot.tableFor(key).ifPresent(id ->
                    tableBuilder.withPool(pool(registries, id)));
            // API-Injektionen
            for (var id : LootInjectionsImpl.INSTANCE.tablesFor(key)) {
                tableBuilder.withPool(pool(registries, id));
            }
        });
    }

    /**
     * The pool holds only the nested reference, so what the pool rolls is drawn from the
     * referenced table.
     */
    private static LootPool.Builder pool(HolderLookup.Provider registries,
            ResourceKey<LootTable> id) {
        // getOrThrow throws if the registries hold no table under this id, so a listed id without
        // a loot table fails while this table is being modified.
        return LootPool.lootPool().add(NestedLootTable.lootTableReference(registries.getOrThrow(id)));
    }
}
