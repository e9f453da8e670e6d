// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    /** The rotation that maps the facing onto its mirror image. */
    public Rotation getRotation(Direction direction) {
        boolean flips = switch (this) {
            case NONE -> false;
            case LEFT_RIGHT -> direction.getAxis() == Direction.Axis.Z;
            case FRONT_BACK -> direction.getAxis() == Direction.Axis.X;
        };
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        return getRotation(direction) == Rotation.CLOCKWISE_180 ? direction.getOpposite() : direction;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
