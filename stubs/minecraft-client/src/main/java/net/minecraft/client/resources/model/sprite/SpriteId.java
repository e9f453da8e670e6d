// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A sprite in an atlas: the atlas texture and the sprite's own id. */
public record SpriteId(Identifier atlasLocation, Identifier texture) {
}
