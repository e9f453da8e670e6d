/*
 * Decides during world generation whether and where a bando ruin starts in a chunk.
 * findGenerationPoint draws its random values in a fixed order and picks a BandoVariant, from
 * water depth for the coast family or otherwise from a roll. It then generates a BandoPlan from
 * the drawn seed and lets BandoSite.place fit it around the chunk centre, using an anonymous
 * Sampler that reads heightmaps and biomes from the generation context. A fitted site is dropped
 * if any listed random-spread structure set could start within its reach. Otherwise a stub carries
 * one BandoPiece.
 */
package de.synetra.propwash.bando;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.bando.plan.BandoFamily;
import de.synetra.propwash.bando.plan.BandoGenerator;
import de.synetra.propwash.bando.plan.BandoPlan;
import de.synetra.propwash.bando.plan.BandoSite;
import de.synetra.propwash.bando.plan.BandoTransform;
import de.synetra.propwash.bando.plan.BandoVariant;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * Die Bando-Struktur: wählt Variante und Drehung, sucht einen passenden
 * Bauplatz und setzt dort ein BandoPiece.
 */
public final class BandoStructure extends Structure {

    /** Die Familie als String-Key über BandoFamily.key; unbekannte Keys ergeben einen Fehler. */
    public static final Codec<BandoFamily> FAMILY_CODEC = Codec.STRING.comapFlatMap(
            key -> BandoFamily.byKey(key)
                    .<DataResult<BandoFamily>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unbekannte Bando-Familie: " + key)),
            BandoFamily::key);

    /** Ein Structure-Set, von dessen Starts der Bando im angegebenen Reach Abstand hält. */
    public record Overlap(Holder<StructureSet> set, int reach) {

        /**
         * The codec limits reach to 0..128, and the set is read from the key other_set.
         */
        public static final Codec<Overlap> CODEC = RecordCodecBuilder.create(i -> i.group(
                StructureSet.CODEC.fieldOf("other_set").forGetter(Overlap::set),
                Codec.intRange(0, 128).fieldOf("reach").forGetter(Overlap::reach))
                .apply(i, Overlap::new));
    }

    /**
     * avoid_overlap is optional: when it is missing, the list is empty and overlapsOthers returns
     * false at once.
     */
    public static final MapCodec<BandoStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    settingsCodec(i),
                    FAMILY_CODEC.fieldOf("family").forGetter(BandoStructure::family),
                    Overlap.CODEC.listOf().optionalFieldOf("avoid_overlap", List.of())
                            .forGetter(BandoStructure::avoidOverlap))
            .apply(i, BandoStructure::new));

    private final BandoFamily family;
    private final List<Overlap> avoidOverlap;

    public BandoStructure(StructureSettings settings, BandoFamily family, List<Overlap> avoidOverlap) {
        super(settings);
        this.family = family;
        this.avoidOverlap = List.copyOf(avoidOverlap);
    }

    public BandoFamily family() {
        return family;
    }

    /** Die Sets, deren Starts der Bando meidet. */
    public List<Overlap> avoidOverlap() {
        return avoidOverlap;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Returns before any random draws when the chunk centre cannot hold a valid biome.
        if (!context.couldValidBiomeExistOnTopOfChunkCenter()) return Optional.empty();
        WorldgenRandom random = context.random();
        // Feste Ziehreihenfolge: Plan-Seed, Drehung, Varianten-Wurf, Chance.
        long seed = random.nextLong();
        int turns = random.nextInt(4);
        int roll = random.nextInt(65536);
        float chance = random.nextFloat();

        ChunkPos chunk = context.chunkPos();
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor height = context.heightAccessor();
        RandomState randomState = context.randomState();
        int sea = generator.getSeaLevel();
        // The WORLD_SURFACE_WG height minus the OCEAN_FLOOR_WG height is the water depth above the
        // ground at the centre, and it is zero on dry land.
        int surface = generator.getFirstOccupiedHeight(centerX, centerZ,
                Heightmap.Types.WORLD_SURFACE_WG, height, randomState);
        int floor = generator.getFirstOccupiedHeight(centerX, centerZ,
                Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);

        BandoVariant variant;
        // The coast family picks its variant from the water depth. Land families skip chunks whose
        // centre is flooded (surface differs from floor) and otherwise pick by roll. Every other
        // terrain picks by roll without a water check.
        if (family == BandoFamily.COAST) {
            // Die Küste wählt ihre Variante nach der Wassertiefe am Center;
            // die Plattform kommt nur mit 30% Chance zum Zug.
            variant = BandoSite.coastVariant(surface - floor);
            // PLATFORM survives only when chance is below 0.3: a chance of 0.25 continues, while
            // 0.31 cancels the start.
            if (variant == BandoVariant.PLATFORM && chance >= 0.3f) return Optional.empty();
        } else if (family.terrain() == BandoFamily.Terrain.LAND) {
            // Landfamilien überspringen Chunks, deren Center unter Wasser liegt.
            if (surface != floor) return Optional.empty();
            variant = BandoVariant.pick(family, roll);
        } else {
            variant = BandoVariant.pick(family, roll);
        }
        BandoPlan plan = BandoGenerator.generate(variant, seed);
        // Lets BandoSite query any column, not just the centre. biome and keepAway convert block
        // coordinates to quart coordinates (block>>2) before asking the noise biome resolver, and
        // keepAway tests the BandoModule.KEEP_AWAY tag.
        BandoSite.Sampler sampler = new BandoSite.Sampler() {
            @Override
            public int surface(int x, int z) {
                return generator.getFirstOccupiedHeight(x, z,
                        Heightmap.Types.WORLD_SURFACE_WG, height, randomState);
            }

            @Override
            public int floor(int x, int z) {
                return generator.getFirstOccupiedHeight(x, z,
                        Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
            }

            @Override
            public boolean biome(int x, int y, int z) {
                return context.validBiome().test(context.biomeResolver().getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)));
            }

            @Override
            public boolean keepAway(int x, int y, int z) {
                return context.biomeResolver().getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z))
                        .is(BandoModule.KEEP_AWAY);
            }
        };

        // The site is fitted with the rotation turns, the sea level and the vertical world bounds.
        // An empty result means no spot fitted, and no start is made.
        Optional<BandoTransform> site = BandoSite.place(plan, turns, centerX, centerZ,
                sea, height.getMinY(), height.getMaxY(), sampler);
        if (site.isEmpty()) return Optional.empty();
        BandoTransform t = site.get();
        // Kein gemiedenes Set darf in Reichweite einen Start setzen können.
        if (overlapsOthers(context, t)) return Optional.empty();
        int siteY = t.worldY(plan.ground());
        // The stub sits at the chunk centre in x and z, while its y comes from the transform's
        // world height of the plan's ground level.
        return Optional.of(new GenerationStub(new BlockPos(centerX, siteY, centerZ),
                builder -> builder.addPiece(new BandoPiece(plan, t))));
    }

    /**
     * Prüft, ob ein gemiedenes Set mit zufälliger Verteilung im Reach um den
     * Footprint einen Start setzen würde.
     */
    private boolean overlapsOthers(GenerationContext context, BandoTransform t) {
        int minX = t.originX();
        int minZ = t.originZ();
        // Inclusive footprint bounds: an origin of 100 with width 12 covers 100..111.
        int maxX = t.originX() + t.widthX() - 1;
        int maxZ = t.originZ() + t.widthZ() - 1;
        for (Overlap overlap : avoidOverlap) {
            StructureSet set = overlap.set().value();
            // Only random-spread placements can be asked for candidate chunks, so sets with any
            // other placement are skipped, not counted as overlaps.
            if (!(set.placement() instanceof RandomSpreadStructurePlacement placement)) continue;
            // Judging by the loops, the array holds minimum chunk x, minimum chunk z, maximum
            // chunk x and maximum chunk z around the footprint widened by reach.
            int[] chunks = BandoSite.reachChunks(minX, minZ, maxX, maxZ, overlap.reach());
            for (int cx = chunks[0]; cx <= chunks[2]; cx++) {
                for (int cz = chunks[1]; cz <= chunks[3]; cz++) {
                    ChunkPos start = placement.getPotentialStructureChunk(context.seed(), cx, cz);
                    // getPotentialStructureChunk returns the one start chunk of the grid cell
                    // containing cx, cz. Only when it equals this chunk is the chunk a real start
                    // candidate.
                    if (start.x() != cx || start.z() != cz) continue;
                    if (!placement.applyAdditionalChunkRestrictions(cx, cz, context.seed())) continue;
                    // Nur Chunks, auf denen das Set nach Biom auch starten könnte.
                    if (!couldStart(context, set, start)) continue;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Könnte eine Struktur des Sets auf diesem Chunk starten? Geprüft wird das
     * Biom an Chunk-Mitte und Chunk-Ecke in Oberflächenhöhe.
     */
    private static boolean couldStart(GenerationContext context, StructureSet set, ChunkPos chunk) {
        // The biome is sampled at surface height at the chunk middle, and the same y is reused for
        // the corner sample.
        int y = context.chunkGenerator().getFirstOccupiedHeight(chunk.getMiddleBlockX(),
                chunk.getMiddleBlockZ(), Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        Holder<Biome> middle = context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(chunk.getMiddleBlockX()), QuartPos.fromBlock(y),
                QuartPos.fromBlock(chunk.getMiddleBlockZ()));
        Holder<Biome> corner = context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(chunk.getMinBlockX()), QuartPos.fromBlock(y),
                QuartPos.fromBlock(chunk.getMinBlockZ()));
        // The chunk counts as a possible start if any structure of the set allows either the
        // middle or the corner biome.
        for (StructureSet.StructureSelectionEntry entry : set.structures()) {
            Structure structure = entry.structure().value();
            if (structure.biomes().contains(middle) || structure.biomes().contains(corner)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public StructureType<?> type() {
        return BandoModule.STRUCTURE_TYPE.get();
    }
}
