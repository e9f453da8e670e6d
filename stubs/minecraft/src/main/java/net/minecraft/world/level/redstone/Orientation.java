// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The front and up directions of a redstone update, plus which side is preferred. */
public record Orientation(Direction front, Direction up, SideBias sideBias) {
    public static Orientation of(Direction front, Direction up, SideBias sideBias) {
        return new Orientation(front, up, sideBias);
    }

    public enum SideBias {
        LEFT, RIGHT
    }
}
