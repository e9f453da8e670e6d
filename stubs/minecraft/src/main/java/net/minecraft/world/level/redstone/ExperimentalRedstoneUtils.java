// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Builds the orientation of a redstone update; the bias is chosen at random. */
public final class ExperimentalRedstoneUtils {
    private ExperimentalRedstoneUtils() {
    }

    public static @Nullable Orientation initialOrientation(Level level, @Nullable Direction front, @Nullable Direction up) {
        if (front == null) return null;
        Direction upward = up != null ? up : front.getAxis().isHorizontal() ? Direction.UP : Direction.NORTH;
        return Orientation.of(front, upward, level.getRandom().nextBoolean()
                ? Orientation.SideBias.LEFT : Orientation.SideBias.RIGHT);
    }
}
