// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A shape made of a list of boxes (block-local for block shapes, world-positioned after move). */
public abstract class VoxelShape {
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            min = Math.min(min, box.min(axis));
        }
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, box.max(axis));
        }
        return max;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.getFirst();
        for (AABB box : boxes) {
            out = out.minmax(box);
        }
        return out;
    }

    /**
     * Returns the shape's stored list, which List.copyOf made unmodifiable, so adding to it
     * throws; the game builds and returns a fresh modifiable list on each call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    public VoxelShape move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    public VoxelShape move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) {
            moved.add(box.move(dx, dy, dz));
        }
        return Shapes.of(moved);
    }

    /** How far {@code moving} can travel along the axis (towards {@code desired}) before touching this shape. */
    public double collide(Direction.Axis axis, AABB moving, double desired) {
        for (AABB box : boxes) {
            if (Math.abs(desired) < Shapes.EPSILON) {
                return 0.0;
            }
            desired = Shapes.clamp(axis, moving, box, desired);
        }
        return desired;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
