// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** An atlas of sprites by name; none are stitched in the stand-in, so every name gives the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private final Identifier location;
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(Identifier location) {
        this.location = location;
        this.missingSprite = MissingTextureAtlasSprite.create(location);
    }

    public Identifier location() {
        return location;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return missingSprite;
    }

    public TextureAtlasSprite missingSprite() {
        return missingSprite;
    }
}
