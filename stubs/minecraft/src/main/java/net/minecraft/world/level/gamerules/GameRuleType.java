// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.gamerules;

/** The value kind of a game rule. */
public enum GameRuleType {
    INT, BOOL
}
