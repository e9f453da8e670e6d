// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure kind in the world: where it may generate, and how it finds its start. */
public abstract class Structure {
    /** A structure file: "type" names the structure type whose codec reads the rest. */
    public static final Codec<Structure> DIRECT_CODEC = BuiltInRegistries.STRUCTURE_TYPE.byNameCodec().dispatch(Structure::type, StructureType::codec);

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    public TerrainAdjustment terrainAdaptation() {
        return settings.terrainAdaptation();
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        // The game looks up the biome at the stub's position through the generator's biome source
        // with the random state's climate sampler; this stub asks biomeResolver instead.
        return findGenerationPoint(context).filter(stub -> {
            BlockPos pos = stub.position();
            return context.validBiome().test(context.biomeResolver().getNoiseBiome(
                    QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ())));
        });
    }

    /** Finds the start and collects its pieces; an invalid start when there is none. */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            // The reference count is fixed at 0 here, where the game passes on the count given to
            // its generate call.
            StructureStart start = new StructureStart(this, context.chunkPos(), 0, builder.build());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** Where and with what a structure is placed. */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
        /**
         * The game's settings also read a spawn_overrides map, which this codec has no field for.
         */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes),
                GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(StructureSettings::step),
                TerrainAdjustment.CODEC.optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                        .forGetter(StructureSettings::terrainAdaptation)
        ).apply(i, StructureSettings::new));

        public StructureSettings(HolderSet<Biome> biomes) {
            this(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.NONE);
        }
    }

    /** Everything a structure may look at while finding its start. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                                    BiomeManager.NoiseBiomeSource biomeResolver, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, WorldgenRandom random, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                                 BiomeManager.NoiseBiomeSource biomeResolver, RandomState randomState,
                                 StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                 LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeResolver, randomState, structureTemplateManager,
                    makeRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        private static WorldgenRandom makeRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(0L);
            random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
            return random;
        }

        /** Whether the biome at the chunk centre, on the surface, is one the structure accepts. */
        public boolean couldValidBiomeExistOnTopOfChunkCenter() {
            int x = chunkPos.getMiddleBlockX();
            int z = chunkPos.getMiddleBlockZ();
            int y = chunkGenerator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
            // As in findValidGenerationPoint, the lookup goes to biomeResolver rather than to the
            // game's biome source and climate sampler.
            return validBiome.test(biomeResolver.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)));
        }
    }

    /** A found start position and how to build its pieces. */
    public record GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }

        public StructurePiecesBuilder getPiecesBuilder() {
            return generator.map(consumer -> {
                StructurePiecesBuilder builder = new StructurePiecesBuilder();
                consumer.accept(builder);
                return builder;
            }, builder -> builder);
        }
    }
}
