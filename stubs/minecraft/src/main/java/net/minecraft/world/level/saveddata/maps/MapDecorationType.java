// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

/** A kind of map marker: its sprite and how it shows. */
public record MapDecorationType(Identifier assetId, boolean showOnItemFrame, boolean explorationMapElement) {
}
