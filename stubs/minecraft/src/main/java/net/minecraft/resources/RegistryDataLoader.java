// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.resources;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.ClasspathPacks;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Fills registries from the "data" folders of the packs: each file under a registry's folder is one
 * element, read with that registry's codec. Data-driven registries without a codec here stay empty.
 */
public final class RegistryDataLoader {
    private static final Map<ResourceKey<? extends Registry<?>>, Decoder<?>> CODECS = Map.of(
            Registries.DAMAGE_TYPE, DamageType.DIRECT_CODEC,
            Registries.LOOT_TABLE, LootTable.DIRECT_CODEC,
            Registries.RECIPE, Recipe.CODEC,
            Registries.STRUCTURE, Structure.DIRECT_CODEC,
            Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC);

    private static ResourceManager classpathData;

    private RegistryDataLoader() {
    }

    /** The data of the class path's packs, listed once (the class path does not change while running). */
    public static synchronized ResourceManager classpathData() {
        if (classpathData == null) {
            classpathData = new MultiPackResourceManager(PackType.SERVER_DATA, ClasspathPacks.find());
        }
        return classpathData;
    }

    /** Loads the elements of the given registries that have a codec, then binds the tags of every registry of the access. */
    @SuppressWarnings("unchecked")
    public static void load(ResourceManager resources, RegistryAccess access, Iterable<? extends Registry<?>> dataDriven) {
        for (Registry<?> registry : dataDriven) {
            Decoder<?> codec = CODECS.get(registry.key());
            if (codec != null && registry instanceof WritableRegistry<?> writable) {
                load(resources, (WritableRegistry<Object>) writable, (Decoder<Object>) codec);
            }
        }
        access.registries().forEach(entry -> {
            if (entry.value() instanceof MappedRegistry<?> registry) {
                TagLoader.loadAndBind(resources, registry);
            }
        });
    }

    /** Reads every "<registry path>/**.json" file as one element; a file that fails is reported and left out. */
    public static <T> void load(ResourceManager resources, WritableRegistry<T> registry, Decoder<T> codec) {
        String folder = registry.key().identifier().getPath();
        resources.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(path -> path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                DataResult<T> result = codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader));
                if (result.result().isPresent()) {
                    registry.register(ResourceKey.create(registry.key(), id), result.result().get(), RegistrationInfo.BUILT_IN);
                } else {
                    System.err.println("Couldn't parse " + file + ": " + result.error().orElseThrow().message());
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Couldn't read " + file + ": " + e);
            }
        });
    }
}
