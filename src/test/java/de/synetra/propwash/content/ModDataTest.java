/*
 * Runs the mod's common setup once and builds a dedicated server on a temporary world to reach its
 * loaded registries. It then checks the data that arrives through them: chest loot injections, two
 * special recipes, the strike damage type, block tags, and one bando structure per family. The
 * start step runs before any test and stores the registry access in a static field that every test
 * reads. The initialization guard keeps the Fabric entry point from running a second time in the
 * same JVM.
 */
package de.synetra.propwash.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.PropwashCommon;
import de.synetra.propwash.bando.BandoModule;
import de.synetra.propwash.bando.BandoStructure;
import de.synetra.propwash.bando.plan.BandoFamily;
import de.synetra.propwash.drone.coating.WaterproofCoatingRecipe;
import de.synetra.propwash.fabric.PropwashFabric;
import de.synetra.propwash.interact.BreakableBlocks;
import de.synetra.propwash.interact.DroneStrikes;
import de.synetra.propwash.interact.SnagBlocks;
import de.synetra.propwash.interact.SnagMaterial;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's data files as a server loads them after the Fabric start. */
class ModDataTest {
    static RegistryAccess registries;

    @BeforeAll
    static void start(@TempDir Path world) {
        if (!PropwashCommon.isInitialized()) {
            new PropwashFabric().onInitialize();
        }
        // Only the registry access of the server built on the temporary world directory is kept.
        registries = new DedicatedServer(world).registryAccess();
    }

    @Test
    void everyChestTargetGetsAPoolFromItsLoadedTable() {
        for (ChestLoot.Injection injection : ChestLoot.injections()) {
            // Each injection fires into an empty builder, so any pool found afterwards was added
            // by the mod's listener.
            LootTable.Builder builder = LootTable.lootTable();
            // What Fabric fires for each vanilla table it loads; a table file the mod names but lacks throws here.
            LootTableEvents.MODIFY.invoker().modifyLootTable(injection.target(), builder, LootTableSource.VANILLA, registries);
            var pools = builder.build().pools();
            // Exactly one pool is required: zero means the target was skipped, and more means
            // extra pools were added.
            assertEquals(1, pools.size(), injection.target().toString());
            var nested = assertInstanceOf(NestedLootTable.class, pools.getFirst().entries().getFirst());
            // The nested entry must hold an inline table, the right side of its contents. That
            // table's first pool must then contain at least one item entry.
            LootTable table = nested.contents().right().orElseThrow().value();
            assertTrue(table.pools().getFirst().entries().stream().anyMatch(LootItem.class::isInstance), injection.table().toString());
        }
    }

    @Test
    void specialRecipesAndTheStrikeDamageLoad() {
        // assertSame requires the registry to hand back the singleton instance itself, not merely
        // an equal object.
        assertSame(PropRepairRecipe.INSTANCE, registries.lookupOrThrow(Registries.RECIPE).getValue(PropRepairRecipe.KEY));
        assertSame(WaterproofCoatingRecipe.INSTANCE, registries.lookupOrThrow(Registries.RECIPE).getValue(WaterproofCoatingRecipe.KEY));
        assertTrue(registries.lookupOrThrow(Registries.DAMAGE_TYPE).get(DroneStrikes.DRONE_STRIKE).isPresent());
    }

    @Test
    void tagsHoldTheirMembers() {
        // Glass inside the tag and stone outside it check the tag in both directions.
        assertTrue(Blocks.GLASS.defaultBlockState().is(BreakableBlocks.DRONE_BREAKABLE));
        assertFalse(Blocks.STONE.defaultBlockState().is(BreakableBlocks.DRONE_BREAKABLE));
        assertEquals(SnagMaterial.WEB, SnagBlocks.material(Blocks.COBWEB.defaultBlockState()));
        assertEquals(SnagMaterial.STRING, SnagBlocks.material(Blocks.TRIPWIRE.defaultBlockState()));
        assertEquals(SnagMaterial.FOLIAGE, SnagBlocks.material(Blocks.VINE.defaultBlockState()));
        // One bando per family, all under the structure tag.
        Set<BandoFamily> families = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(BandoModule.TAG).stream()
                .map(holder -> ((BandoStructure) holder.value()).family()).collect(Collectors.toSet());
        // Set equality fails as soon as any family has no structure under the tag.
        assertEquals(Set.of(BandoFamily.values()), families);
    }
}
