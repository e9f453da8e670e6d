package de.synetra.propwash.race;

import de.synetra.propwash.core.ExtraCollider;
import de.synetra.propwash.core.OrientedBox;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The world side of gate collision: gathers the solid boxes of nearby gates for players and quads.
 *
 * <p>{@link GateEntity#collectColliders(net.minecraft.world.phys.AABB, List)} produces the boxes; this
 * class decides who asks and what they get.
 */
public final class GateCollisions {

    private GateCollisions() {}

    /**
     * Whether {@code entity} is stopped by solid race gear at all.
     *
     * <p>Players and quads only, and neither when spectating or without physics.
     */
    public static boolean blocks(Entity entity) {
        // Only players and quads collide with gates; spectators and entities with noPhysics pass
        // through.
        return (entity instanceof Player || entity instanceof QuadcopterEntity)
                && !entity.isSpectator()
                && !entity.noPhysics;
    }

    /**
     * Append every solid gate box near {@code area}.
     */
    public static void collect(Level level, AABB area, List<AABB> out) {
        collect(level, area, out, null);
    }

    /**
     * The live gates whose solids can touch {@code area}, with {@code ignore} excluded.
     *
     * <p>The search box is widened by {@link ExtraCollider#reach()}.
     */
    public static List<GateEntity> nearby(Level level, AABB area, @Nullable GateEntity ignore) {
        // Widen the search so gates anchored outside the area, whose geometry reaches into it, are
        // still found.
        List<GateEntity> gates = level.getEntitiesOfClass(GateEntity.class, area.inflate(ExtraCollider.reach()));
        // Removed gates and the ignored gate never contribute boxes.
        gates.removeIf(gate -> gate.isRemoved() || gate == ignore);
        return gates;
    }

    /**
     * {@link #collect(Level, AABB, List)} with one gate left out.
     */
    public static void collect(Level level, AABB area, List<AABB> out, @Nullable GateEntity ignore) {
        for (GateEntity gate : nearby(level, area, ignore)) {
            gate.collectColliders(area, out);
        }
    }

    /** {@link #collect(Level, AABB, List)} with each member's oriented boxes kept intact. */
    public static void collectOriented(Level level, AABB area, List<OrientedBox> out, @Nullable GateEntity ignore) {
        ArrayList<AABB> aligned = new ArrayList<>();
        for (GateEntity gate : nearby(level, area, ignore)) {
            // Clear the buffer per gate so earlier boxes are not converted again. Each gate's
            // axis-aligned boxes are then added to out as oriented boxes.
            aligned.clear();
            gate.collectOrientedColliders(area, aligned, out);
            for (AABB box : aligned) {
                out.add(OrientedBox.ofBounds(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
            }
        }
    }

    /**
     * Fold the gates' boxes into {@code shapes} for an entity whose movement solver deals in shapes.
     *
     * <p>Quads only get the axis-aligned part of each gate's colliders here; oriented boxes are dropped.
     * The caller's list is never modified: when gates add boxes, a new list is returned.
     */
    public static List<VoxelShape> append(Entity entity, Level level, AABB area, List<VoxelShape> shapes) {
        // Entities that are not blocked get the caller's list back unchanged.
        if (!blocks(entity)) {
            return shapes;
        }
        List<AABB> boxes = new ArrayList<>();
        // Quads keep only the axis-aligned boxes. The oriented list is discarded and cleared per
        // gate so it does not grow.
        if (entity instanceof QuadcopterEntity) {
            List<OrientedBox> ignored = new ArrayList<>();
            for (GateEntity gate : nearby(level, area, null)) {
                gate.collectOrientedColliders(area, boxes, ignored);
                ignored.clear();
            }
        } else {
            collect(level, area, boxes);
        }
        // No gate boxes means the original list is returned without copying.
        if (boxes.isEmpty()) {
            return shapes;
        }
        // Copy into a new list so the caller's list is never modified.
        List<VoxelShape> combined = new ArrayList<>(shapes.size() + boxes.size());
        combined.addAll(shapes);
        for (AABB box : boxes) {
            combined.add(Shapes.create(box));
        }
        return combined;
    }
}
