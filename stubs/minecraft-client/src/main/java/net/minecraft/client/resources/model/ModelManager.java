// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The baked item models by id (none are baked in the stand-in unless registered). */
public class ModelManager {
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();

    public @Nullable ItemModel getItemModel(Identifier id) {
        return itemModels.get(id);
    }

    public void putItemModel(Identifier id, ItemModel model) {
        itemModels.put(id, model);
    }
}
