// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The baked item models by id (none are baked in the stand-in). */
public class ModelManager {
    public @Nullable ItemModel getItemModel(Identifier id) {
        return null;
    }
}
