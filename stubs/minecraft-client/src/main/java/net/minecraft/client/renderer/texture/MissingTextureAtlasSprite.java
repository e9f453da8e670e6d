// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The sprite shown when a texture is missing. */
public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static Identifier getLocation() {
        return LOCATION;
    }

    public static TextureAtlasSprite create(Identifier atlasLocation) {
        return new TextureAtlasSprite(atlasLocation, new SpriteContents(LOCATION, 16, 16), 0.0F, 1.0F, 0.0F, 1.0F);
    }
}
