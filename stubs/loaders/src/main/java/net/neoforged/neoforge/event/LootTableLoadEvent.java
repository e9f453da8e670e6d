// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired for each loot table as it loads; listeners may change or replace it. */
public class LootTableLoadEvent extends Event implements ICancellableEvent {
    private final HolderLookup.Provider registries;
    private final ResourceKey<LootTable> key;
    private LootTable table;

    public LootTableLoadEvent(HolderLookup.Provider registries, ResourceKey<LootTable> key, LootTable table) {
        this.registries = registries;
        this.key = key;
        this.table = table;
    }

    public Identifier getName() {
        return key.identifier();
    }

    public ResourceKey<LootTable> getKey() {
        return key;
    }

    public LootTable getTable() {
        return table;
    }

    public HolderLookup.Provider getRegistries() {
        return registries;
    }
}
