/*
 * Maps vanilla chest loot tables to the mod's own injection tables. The map is filled once, in the
 * static block, by calls to inject. Each call creates one table key under the inject/ prefix in
 * the mod namespace and binds it to one or more vanilla targets. Several targets may share a
 * table, but a target may take only one; a second binding throws while the class initialises.
 * tableFor looks up one target, and injections and tables return read-only snapshots in
 * registration order.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Eigene Beute-Tabellen, die in Vanilla-Truhen eingespeist werden.
 */
public final class ChestLoot {

    /** Pfad-Präfix der eingespeisten Tabellen. */
    public static final String INJECT_PREFIX = "inject/";

    /** Ladung von Funden aus Truhen. */
    public static final float FOUND_CHARGE = 0.4F;

    /** Vanilla-Truhen-Tabellen mit der zugehörigen Injection. */
    private static final Map<ResourceKey<LootTable>, ResourceKey<LootTable>> BY_TARGET = new LinkedHashMap<>();

    static {
        // Dörfer
        inject("village_house",
            "chests/village/village_plains_house",
            "chests/village/village_desert_house",
            "chests/village/village_savanna_house",
            "chests/village/village_snowy_house",
            "chests/village/village_taiga_house");
        inject("village_toolsmith", "chests/village/village_toolsmith");
        inject("village_cartographer", "chests/village/village_cartographer");

        // Klassische Dungeons
        inject("abandoned_mineshaft", "chests/abandoned_mineshaft");
        inject("simple_dungeon", "chests/simple_dungeon");
        // One table serves both temple chests, and tables() lists it only once.
        inject("temple", "chests/desert_pyramid", "chests/jungle_temple");
        inject("pillager_outpost", "chests/pillager_outpost");
        inject("stronghold", "chests/stronghold_corridor", "chests/stronghold_crossing");

        // Weitere Strukturen
        inject("shipwreck_supply", "chests/shipwreck_supply");
        inject("trial_chambers",
            "chests/trial_chambers/supply",
            "chests/trial_chambers/intersection");
        // Normal and ominous vault rewards get separate tables, so their contents can differ.
        inject("vault", "chests/trial_chambers/reward");
        inject("vault_ominous", "chests/trial_chambers/reward_ominous");
        inject("ancient_city", "chests/ancient_city");
        inject("end_city", "chests/end_city_treasure");
    }

    private ChestLoot() {
    }

    /** Vanilla-Ziel und die dort eingespeiste Tabelle. */
    public record Injection(ResourceKey<LootTable> target, ResourceKey<LootTable> table) {
    }

    /** Eingespeiste Tabelle für eine Vanilla-Tabelle, falls vorhanden. */
    public static Optional<ResourceKey<LootTable>> tableFor(ResourceKey<LootTable> target) {
        // A vanilla table with no injection gives an empty Optional, not null.
        return Optional.ofNullable(BY_TARGET.get(target));
    }

    /** Alle Injections. */
    public static List<Injection> injections() {
        // A new list is built on each call, and only the returned wrapper is unmodifiable. Order
        // follows the LinkedHashMap, which is the order of the inject calls.
        List<Injection> list = new java.util.ArrayList<>();

        BY_TARGET.forEach((target, table) -> list.add(new Injection(target, table)));

        return java.util.Collections.unmodifiableList(list);
    }

    /** Alle eingespeisten Tabellen. */
    public static Set<ResourceKey<LootTable>> tables() {
        // The set removes repeated tables. village_house serves five targets but appears once, at
        // the position where it was first registered.
        return java.util.Collections.unmodifiableSet(new LinkedHashSet<>(BY_TARGET.values()));
    }

    private static void inject(String table, String... vanillaTargets) {
        // For example, inject("village_house", …) creates the key inject/village_house in the mod
        // namespace through Constants.id.
        ResourceKey<LootTable> tableKey = ResourceKey.create(
            Registries.LOOT_TABLE, Constants.id(INJECT_PREFIX + table));

        for (String target : vanillaTargets) {
            // Targets are resolved in the default vanilla namespace, so the strings in the static
            // block carry no namespace.
            ResourceKey<LootTable> targetKey = ResourceKey.create(
                Registries.LOOT_TABLE, Identifier.withDefaultNamespace(target));

            // put returns the previous value, so a non-null result means this target was already
            // bound. The throw happens during static initialisation, so the whole class fails to
            // load.
            if (BY_TARGET.put(targetKey, tableKey) != null) {
                throw new IllegalStateException("Doppelte Truhen-Beute für " + target);
            }
        }
    }
}
