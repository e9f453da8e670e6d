// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none", 0),
    CLOCKWISE_90("clockwise_90", 1),
    CLOCKWISE_180("180", 2),
    COUNTERCLOCKWISE_90("counterclockwise_90", 3);

    private final String id;
    private final int quarters;

    Rotation(String id, int quarters) {
        this.id = id;
        this.quarters = quarters;
    }

    /** Turns a horizontal direction clockwise (seen from above); vertical ones stay. */
    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        Direction result = direction;
        for (int i = 0; i < quarters; i++) result = result.getClockWise();
        return result;
    }

    public int rotate(int rotation, int steps) {
        return (rotation + steps * quarters / 4) % steps;
    }

    public static Rotation getRandom(RandomSource random) {
        return values()[random.nextInt(4)];
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
