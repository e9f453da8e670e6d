// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.saveddata.maps;

/** The number of a saved map. */
public record MapId(int id) {
}
