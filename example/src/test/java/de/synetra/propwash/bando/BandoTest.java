/*
 * Generates a bando field structure over a flat chunk generator, places its pieces chunk by chunk
 * into the test level and checks that the loot chest stands at the first piece's chest position.
 * It then checks that a fresh bando map's tooltip carries the blank-map line.
 */
package de.synetra.propwash.bando;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.Constants;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

class BandoTest {

    @Test
    void aFieldBandoIsBuiltAndItsBlankMapHints() throws Throwable {
        ModClassLoader.run("fabric", BandoTest.class, "bando");
    }

    public static void bando() throws Exception {
        ExampleHost host = Joined.start();
        var level = host.level;
        var registries = host.server.registryAccess();
        BandoStructure field = (BandoStructure) registries.lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, Constants.id("bando_field"))).value();
        // Without the villages it keeps clear of: the game's own structure sets are not here.
        Structure bando = new BandoStructure(new Structure.StructureSettings(field.biomes()), field.family(), List.of());
        // One biome of the structure's own set answers for every position, so the biome check at
        // generation passes everywhere.
        var plains = bando.biomes().stream().findFirst().orElseThrow();
        // Flat dry land up to y 64.
        ChunkGenerator flat = new ChunkGenerator() {
            public int getSeaLevel() { return 63; }
            public int getMinY() { return -64; }
            public int getGenDepth() { return 384; }
            public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState state) { return 65; }
        };
        StructureStart start = StructureStart.INVALID_START;
        // Tries chunks (0,0) to (63,0) with seed 1 and a fixed random state, stopping at the first
        // valid start; the assertion below fails if none of the 64 chunks takes.
        for (int x = 0; !start.isValid() && x < 64; x++) {
            start = bando.generate(new Structure.GenerationContext(registries, flat, (qx, qy, qz) -> plains,
                    RandomState.create(1), null, 1L, new ChunkPos(x, 0), level, bando.biomes()::contains));
        }
        assertTrue(start.isValid());
        BoundingBox box = start.getBoundingBox();
        // Shifting by 4 turns block into chunk coordinates, e.g. x from -20 to 40 covers chunks -2
        // to 2, so every chunk the box touches gets its pieces placed.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Each chunk's box spans the full height from -64 to 319 and limits placement to
                // that chunk.
                start.placeInChunk(level, level.structureManager(), flat, level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), -64, chunk.getMinBlockZ(), chunk.getMaxBlockX(), 319, chunk.getMaxBlockZ()), chunk);
            }
        }
        // The loot chest stands at its spot; the stand-in knows few of the palettes' other blocks.
        BlockPos chest = ((BandoPiece) start.getPieces().getFirst()).chestPos();
        // The block state found there is the failure message.
        assertTrue(level.getBlockState(chest).is(Blocks.CHEST), level.getBlockState(chest).toString());

        List<Component> lines = new ArrayList<>();
        // An empty context and the default display are passed; lines collects every tooltip line
        // the map adds.
        BandoModule.MAP.get().appendHoverText(new ItemStack(BandoModule.MAP.get()), Item.TooltipContext.EMPTY,
                TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        assertTrue(lines.stream().anyMatch(line -> line.getString().equals(
                Component.translatable(BandoMapItem.BLANK_KEY).getString())), lines.toString());
    }
}
