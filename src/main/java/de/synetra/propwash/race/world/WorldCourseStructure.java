package de.synetra.propwash.race.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A world course placed from a template chosen by the biome at the chunk center.
 *
 * <p>The ground is sampled on a 3x3 grid inside the template's bounding box; the course is only placed on
 * dry ground in valid biomes whose height spread stays within {@code max_slope}.
 */
public final class WorldCourseStructure extends Structure {
    /**
     * Ground samples stay one block inside each edge of the bounding box.
     */
    public static final int EDGE_INSET = 1;

    /**
     * Which template a biome gets.
     *
     * <p>A template that does not exist is treated as not suitable for generation.
     *
     * @param biomes the biomes this template is used in
     * @param template the template id
     */
    public record BiomeTemplate(HolderSet<Biome> biomes, Identifier template) {
        public static final Codec<BiomeTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(BiomeTemplate::biomes),
                Identifier.CODEC.fieldOf("template").forGetter(BiomeTemplate::template)
        ).apply(i, BiomeTemplate::new));
    }

    /**
     * Defaults: no biome entries, max_slope 6 and chance 1. Values outside 0-32 or 0-1 fail
     * decoding.
     */
    public static final MapCodec<WorldCourseStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Identifier.CODEC.fieldOf("template").forGetter(WorldCourseStructure::template),
            BiomeTemplate.CODEC.listOf().optionalFieldOf("biome_templates", List.of())
                    .forGetter(WorldCourseStructure::biomeTemplates),
            Codec.intRange(0, 32).optionalFieldOf("max_slope", 6).forGetter(WorldCourseStructure::maxSlope),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("chance", 1.0f).forGetter(WorldCourseStructure::chance)
    ).apply(i, WorldCourseStructure::new));

    /** The template for biomes no entry names. */
    private final Identifier template;
    private final List<BiomeTemplate> biomeTemplates;
    /** The largest allowed difference between the sampled ground heights. */
    private final int maxSlope;
    /** The share of otherwise valid grounds that actually get a course. */
    private final float chance;

    public WorldCourseStructure(StructureSettings settings, Identifier template,
                                List<BiomeTemplate> biomeTemplates, int maxSlope, float chance) {
        super(settings);
        this.template = template;
        // Copied so that later changes to the caller's list cannot alter which template a biome
        // gets.
        this.biomeTemplates = List.copyOf(biomeTemplates);
        this.maxSlope = maxSlope;
        this.chance = chance;
    }

    public Identifier template() { return template; }

    public List<BiomeTemplate> biomeTemplates() { return biomeTemplates; }

    public int maxSlope() { return maxSlope; }

    public float chance() { return chance; }

    /** The first entry naming the biome wins; otherwise the default template. */
    public Identifier templateFor(Holder<Biome> biome) {
        // Order matters: a biome named by several entries gets the earliest one.
        for (BiomeTemplate entry : biomeTemplates) {
            if (entry.biomes().contains(biome)) return entry.template();
        }
        return template;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Checked on every attempt, so the server rule applies without a restart.
        if (!WorldCourses.generationEnabled()) return Optional.empty();

        WorldgenRandom random = context.random();
        // At chance 1 no float is drawn. That shifts the random sequence, so the rotation below
        // differs from runs with a lower chance.
        if (chance < 1.0f && random.nextFloat() >= chance) return Optional.empty();

        // These prune before the template is even read.
        if (!context.couldValidBiomeExistOnTopOfChunkCenter()) return Optional.empty();
        // This one rotation sizes the sampled box and is also handed to the piece, so the tested
        // ground matches the placed blocks.
        Rotation rotation = Rotation.getRandom(random);
        ChunkPos chunk = context.chunkPos();
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();

        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor height = context.heightAccessor();
        RandomState randomState = context.randomState();
        int centerY = generator.getFirstOccupiedHeight(
                centerX, centerZ, Heightmap.Types.WORLD_SURFACE_WG, height, randomState);
        // The biome is read at the centre's surface height, converted to the biome grid.
        Holder<Biome> centerBiome = context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(centerX), QuartPos.fromBlock(centerY), QuartPos.fromBlock(centerZ));
        Identifier templateId = templateFor(centerBiome);

        Optional<StructureTemplate> loaded = context.structureTemplateManager().get(templateId);
        // A missing template means no course, not an error.
        if (loaded.isEmpty()) return Optional.empty();

        BoundingBox box = loaded.get().getBoundingBox(WorldCoursePiece.settings(rotation), BlockPos.ZERO);
        // Centres the rotated box on the chunk centre. A box spanning 0..20, or -20..0 after
        // rotation, puts minX at centerX-10 or centerX+10, and either way covers
        // centerX-10..centerX+10.
        int minX = centerX - (box.minX() + box.maxX()) / 2;
        int minZ = centerZ - (box.minZ() + box.maxZ()) / 2;

        // For that 21-wide span the samples fall at centerX-9, centerX and centerX+9.
        int first = minX + box.minX() + EDGE_INSET;
        int last = minX + box.maxX() - EDGE_INSET;
        int firstZ = minZ + box.minZ() + EDGE_INSET;
        int lastZ = minZ + box.maxZ() - EDGE_INSET;

        int[] xs = {first, (first + last) / 2, last};
        int[] zs = {firstZ, (firstZ + lastZ) / 2, lastZ};
        int[] surface = new int[9];
        int cells = 0;
        for (int x : xs) {
            for (int z : zs) {
                // A surface above the ocean floor means water stands here.
                int top = generator.getFirstOccupiedHeight(
                        x, z, Heightmap.Types.WORLD_SURFACE_WG, height, randomState);
                int floor = generator.getFirstOccupiedHeight(
                        x, z, Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
                // A single wet sample rejects the whole site.
                if (top != floor) return Optional.empty();

                Holder<Biome> biome = context.biomeResolver().getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(top), QuartPos.fromBlock(z));
                // Every sample, not only the centre, must lie in a valid biome.
                if (!context.validBiome().test(biome)) return Optional.empty();

                // Nine samples fill the array exactly, so the median below is index 4.
                surface[cells++] = top;
            }
        }
        Arrays.sort(surface);
        // Subtracting the template's height keeps its top below the build limit.
        if (!WorldCourseSite.acceptable(surface, maxSlope, height.getMinY(), height.getMaxY() - box.getYSpan())) {
            return Optional.empty();
        }

        // The course rests on the median sampled height.
        int floor = surface[surface.length / 2];

        // The template origin sits at the median height, and the stub marks the chunk centre.
        BlockPos origin = new BlockPos(minX, floor, minZ);
        BlockPos stub = new BlockPos(centerX, floor, centerZ);
        return Optional.of(new GenerationStub(stub, builder ->
                builder.addPiece(new WorldCoursePiece(context.structureTemplateManager(), templateId, origin, rotation))));
    }

    @Override
    public StructureType<?> type() {
        return WorldCourses.STRUCTURE_TYPE.get();
    }
}
