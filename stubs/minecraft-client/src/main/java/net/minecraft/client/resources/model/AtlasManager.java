// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

/** The texture atlases by id, made empty on first use. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }

    public TextureAtlasSprite get(SpriteId sprite) {
        return getAtlasOrThrow(sprite.atlasLocation()).getSprite(sprite.texture());
    }
}
