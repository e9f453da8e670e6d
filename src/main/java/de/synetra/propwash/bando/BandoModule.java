/*
 * Keys for the bando tags, loot table, item modifier and cartographer trade, plus holders for the
 * structure type, piece type, map decoration and map item. All of them are static fields, built
 * when the class is first initialised. Calling `init`, a static method, triggers that
 * initialisation, and later calls return at once.
 */
package de.synetra.propwash.bando;

import de.synetra.propwash.Constants;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** Registrations and keys for the bando structure, its map and its loot. */
public final class BandoModule {
    /** Structure tag covering the bandos. */
    public static final TagKey<Structure> TAG =
        TagKey.create(Registries.STRUCTURE, Constants.id("bandos"));

    /** Biomes bandos stay away from. */
    public static final TagKey<Biome> KEEP_AWAY =
        TagKey.create(Registries.BIOME, Constants.id("bando/keep_away"));

    public static final ResourceKey<LootTable> LOOT =
        ResourceKey.create(Registries.LOOT_TABLE, Constants.id("chests/bando"));

    public static final String SET = "bandos";
    public static final String MAP_NAME = "bando_map";
    /**
     * Both data ids are built from `MAP_NAME`, so renaming it also changes the modifier id and the
     * trade id.
     */
    public static final ResourceKey<LootItemFunction> MAP_MODIFIER = ResourceKey.create(Registries.ITEM_MODIFIER, Constants.id(MAP_NAME));
    /**
     * Gives the trade path `cartographer/3/emerald_and_compass_bando_map` under the mod namespace.
     */
    public static final ResourceKey<VillagerTrade> MAP_TRADE =
        ResourceKey.create(Registries.VILLAGER_TRADE, Constants.id("cartographer/3/emerald_and_compass_" + MAP_NAME));

    /**
     * The structure type only supplies `BandoStructure.CODEC`.
     */
    public static final RegHolder<StructureType<BandoStructure>> STRUCTURE_TYPE =
        PropwashRegistries.list(Registries.STRUCTURE_TYPE).add("bando", key -> () -> BandoStructure.CODEC);
    /**
     * `BandoPiece::new` serves as the contextless loader, so the piece constructor must accept the
     * saved data that this interface passes.
     */
    public static final RegHolder<StructurePieceType> PIECE =
        PropwashRegistries.list(Registries.STRUCTURE_PIECE).add("bando", key -> (StructurePieceType.ContextlessType) BandoPiece::new);
    public static final RegHolder<MapDecorationType> MAP_DECORATION =
        PropwashRegistries.list(Registries.MAP_DECORATION_TYPE).add("bando", key -> new MapDecorationType(Constants.id("bando"), true, false));
    /**
     * New map items start with an empty decorations component.
     */
    public static final RegHolder<BandoMapItem> MAP = PropwashRegistries.item(MAP_NAME, BandoMapItem::new,
        p -> p.component(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY));

    /**
     * Read and written only inside the synchronized `init`, so concurrent callers see it set once.
     */
    private static boolean initialized;

    private BandoModule() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
    }
}
