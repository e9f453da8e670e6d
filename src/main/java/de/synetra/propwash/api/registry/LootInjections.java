package de.synetra.propwash.api.registry;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Loot-Injektionen: eine Loot-Tabelle wird zusätzlich in eine andere
 * eingehängt.
 */
public interface LootInjections {

	/** Hängt die Tabelle {@code injected} in {@code lootTable} ein. */
	void inject(ResourceKey<LootTable> lootTable, ResourceKey<LootTable> injected);

	/** Alle bisher für {@code lootTable} angemeldeten Tabellen. */
	List<ResourceKey<LootTable>> tablesFor(ResourceKey<LootTable> lootTable);
}
