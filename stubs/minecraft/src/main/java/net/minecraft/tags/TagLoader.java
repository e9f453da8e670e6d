// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads the tag files "tags/<registry path>/<name>.json" ({"replace": ..., "values": [...]}) of every pack
 * and binds them into the registry. "#name" takes in another tag; ids and tags this game does not
 * know add nothing.
 */
public final class TagLoader {
    /**
     * Gathers each tag file's values across its stack of packs, where a true "replace" clears the
     * values collected so far. It then resolves "#" references recursively, sharing one cache of
     * finished tags, and binds every tag's result to the registry.
     */
    private TagLoader() {
    }

    public static <T> void loadAndBind(ResourceManager resources, MappedRegistry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<String>> raw = new LinkedHashMap<>();
        resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            List<String> values = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // An object entry gives only its id and its "required" flag is ignored
                        // here, unlike the game, which fails a tag that is missing a required
                        // entry.
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("Couldn't read tag " + file + ": " + e);
                }
            }
            raw.put(file.withPath(path -> path.substring(folder.length() + 1, path.length() - ".json".length())), values);
        });
        Map<Identifier, List<Holder<T>>> resolved = new HashMap<>();
        for (Identifier id : raw.keySet()) {
            registry.bindTag(TagKey.create(registry.key(), id), resolve(id, raw, registry, resolved, new HashSet<>()));
        }
    }

    private static <T> List<Holder<T>> resolve(Identifier id, Map<Identifier, List<String>> raw, MappedRegistry<T> registry,
                                               Map<Identifier, List<Holder<T>>> resolved, Set<Identifier> visiting) {
        List<Holder<T>> known = resolved.get(id);
        if (known != null || !visiting.add(id)) {
            return known != null ? known : List.of();
        }
        List<Holder<T>> holders = new ArrayList<>();
        for (String value : raw.getOrDefault(id, List.of())) {
            List<Holder<T>> add = value.startsWith("#")
                    ? resolve(Identifier.parse(value.substring(1)), raw, registry, resolved, visiting)
                    : registry.get(Identifier.parse(value)).map(holder -> List.<Holder<T>>of(holder)).orElse(List.of());
            for (Holder<T> holder : add) {
                if (!holders.contains(holder)) {
                    holders.add(holder);
                }
            }
        }
        resolved.put(id, holders);
        return holders;
    }
}
