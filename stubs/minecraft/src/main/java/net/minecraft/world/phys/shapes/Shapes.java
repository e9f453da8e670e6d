// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;

/** Factories and sweep tests for {@link VoxelShape}s. */
public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    public static final VoxelShape NONE = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));
    public static final VoxelShape INFINITY = of(List.of(new AABB(
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {
    }

    static VoxelShape of(List<AABB> boxes) {
        return new VoxelShape(boxes) {
        };
    }

    public static VoxelShape empty() {
        return NONE;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(x1, y1, z1, x2, y2, z2);
    }

    /**
     * Any box thicker than EPSILON on every axis becomes a new one-box shape, even the full unit
     * cube, whereas the game returns the shared block() instance for that cube and fits other
     * boxes to a voxel grid, so identity checks against block() behave differently.
     */
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) {
            return NONE;
        }
        return of(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Concatenates the box lists as they are, without merging overlaps or dropping duplicates; the
     * game joins the shapes and optimizes the result, so there toAabbs and forAllBoxes can report
     * fewer, merged boxes.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) {
            boxes.addAll(other.toAabbs());
        }
        return of(boxes);
    }

    /** Sweeps {@code moving} along the axis against every shape and returns the allowed distance. */
    public static double collide(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double desired) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(desired) < EPSILON) {
                return 0.0;
            }
            desired = shape.collide(axis, moving, desired);
        }
        return desired;
    }

    /** Clamps a move of {@code moving} along the axis so it stops at {@code box}'s face. */
    static double clamp(Direction.Axis axis, AABB moving, AABB box, double desired) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && (moving.max(other) <= box.min(other) + EPSILON
                || moving.min(other) >= box.max(other) - EPSILON)) {
                return desired;
            }
        }
        if (desired > 0.0 && moving.max(axis) <= box.min(axis) + EPSILON) {
            return Math.min(desired, box.min(axis) - moving.max(axis));
        }
        if (desired < 0.0 && moving.min(axis) >= box.max(axis) - EPSILON) {
            return Math.max(desired, box.max(axis) - moving.min(axis));
        }
        return desired;
    }

    /**
     * Rotates a floor shape given for NORTH to every attach face and horizontal facing, turning
     * about the block centre.
     */
    public static Map<AttachFace, Map<Direction, VoxelShape>> rotateAttachFace(VoxelShape floor) {
        Map<AttachFace, Map<Direction, VoxelShape>> out = new EnumMap<>(AttachFace.class);
        for (AttachFace face : AttachFace.values()) {
            Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
            for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                List<AABB> boxes = new ArrayList<>();
                for (AABB b : floor.toAabbs()) {
                    boxes.add(rotateY(tilt(b, face), facing));
                }
                byFacing.put(facing, of(boxes));
            }
            out.put(face, byFacing);
        }
        return out;
    }

    private static AABB tilt(AABB b, AttachFace face) {
        return switch (face) {
            case FLOOR -> b;
            // The floor's bottom goes against the south wall.
            case WALL -> new AABB(b.minX, b.minZ, 1.0 - b.minY, b.maxX, b.maxZ, 1.0 - b.maxY);
            // Half a turn about the X axis.
            case CEILING -> new AABB(b.minX, 1.0 - b.minY, 1.0 - b.minZ, b.maxX, 1.0 - b.maxY, 1.0 - b.maxZ);
        };
    }

    private static AABB rotateY(AABB b, Direction facing) {
        return switch (facing) {
            case EAST -> new AABB(1.0 - b.minZ, b.minY, b.minX, 1.0 - b.maxZ, b.maxY, b.maxX);
            case SOUTH -> new AABB(1.0 - b.minX, b.minY, 1.0 - b.minZ, 1.0 - b.maxX, b.maxY, 1.0 - b.maxZ);
            case WEST -> new AABB(b.minZ, b.minY, 1.0 - b.minX, b.maxZ, b.maxY, 1.0 - b.maxX);
            default -> b;
        };
    }

    /** Receives the six corner coordinates of a box or edge. */
    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
